/*
 * Applies a user-data sync response to the state held on the device and keeps the HTTP result
 * code. The constructor stores the code and, when a body is present, applyUserData works through
 * its sections. user sets the names and the prologue flag, and scenario and photo are merged into
 * each character's items. invitation goes into the stored invitation, mails are written as
 * database rows, and news goes into the news list. Each merge matches server entries to local
 * items by id, keeps local items the server does not mention, and ignores server ids with no local
 * item. Unread flags, the prologue flag and scenario lock flags are taken from the server only
 * while they are 0 locally, so a sync can raise them but never clear them. Purchase flags,
 * invitation lock flags and the invite value are always overwritten.
 */
package com.solrodex.smap.api;

import android.content.ContentValues;
import android.util.Log;

import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.InvitationBasicItem;
import com.solrodex.smap.item.InvitationBasicStillItem;
import com.solrodex.smap.item.NewsItem;
import com.solrodex.smap.item.PhotoAlbumItem;
import com.solrodex.smap.item.PhotoAlbumStillItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.item.ScenarioStillItem;
import com.solrodex.smap.utils.JsonParseUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * ユーザーデータの同期戻り結果
 */
public final class UserDataSyncResult {

    /**
     * レスポンスコード
     */
    private final int resultCode;

    /**
     * レスポンスコード取得
     * @return レスポンスコード
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * コンストラクタ
     * @param code リザルトコード
     * @param result 結果データ
     * @param authCode 認証コード
     */
    public UserDataSyncResult(final int code, final JSONObject result, final String authCode) {
        // The code is kept even when there is no body to apply.
        resultCode = code;

        if (result != null) {
            applyUserData(result, authCode);
        }
    }

    /**
     * ユーザデータ適用
     * @param result 結果データ
     * @param authCode 認証コード
     */
    private void applyUserData(final JSONObject result, final String authCode) {
        JSONObject user = JsonParseUtils.optJsonObject(result, "user");
        if (user != null) {
            // ユーザ情報の保存
            String firstName = JsonParseUtils.optString(user, "first_name");
            String lastName = JsonParseUtils.optString(user, "last_name");
            LoadDataManager.getInstance().saveOption(firstName, lastName);

            // 共通プロローグ
            if (LoadDataManager.getInstance().getCommonPrologue() == 0) {
                // Only replaced while the local value is 0, so a prologue already marked locally
                // is not reset by the server value.
                LoadDataManager.getInstance().setCommonPrologue(JsonParseUtils.optInt(user, "prologue_comp_flg"));
            }
        }

        // シナリオ・写真アルバムデータ適用
        List<CharacterItem> characterList = LoadDataManager.getInstance().getCharacters();
        // The same scenario and photo sections are passed for every character. Because matching is
        // by product id, each character only picks up the entries for its own scenarios and
        // albums.
        if (characterList != null) {
            List<CharacterItem> characters = new ArrayList<CharacterItem>();
            for (CharacterItem character : characterList) {
                // シナリオ適用
                List<ScenarioItem> scenarioList
                        = mergeScenarioItems(character.getScenarios(), JsonParseUtils.optJsonObject(result, "scenario"));
                character.setScenarios(scenarioList);

                // アルバム適用
                List<PhotoAlbumItem> photoAlbumList
                        = mergePhotoAlbums(character.getPhotoAlbums(), JsonParseUtils.optJsonObject(result, "photo"));
                character.setPhotoAlbums(photoAlbumList);

                characters.add(character);
            }
            // The rebuilt list holds the same character objects in the same order. It is stored
            // back through setCharacters so LoadDataManager keeps the merged state.
            LoadDataManager.getInstance().setCharacters(characters);
        }

        // 招待状情報更新
        applyInvitation(JsonParseUtils.optJsonObject(result, "invitation"));

        // メール情報更新
        saveMailRecords(JsonParseUtils.optJsonObject(result, "mails"), authCode);

        // ニュース情報更新
        applyNewsReadFlags(JsonParseUtils.optJsonObject(result, "news"));
    }

    /**
     * シナリオ詳細情報を適用し直す。
     * @param origins 元データ
     * @param datas アップロードデータ
     * @return 適用後シナリオ一覧
     */
    private List<ScenarioItem> mergeScenarioItems(final List<ScenarioItem> origins, final JSONObject datas) {
        // JSONObject.names() returns null when an object has no keys. So a missing or empty
        // scenario section returns the original list unchanged. Otherwise the method builds a new
        // list holding every original item in its original order and updates the matched items in
        // place. A null origins list with a non-empty section gives null. Each item is compared
        // against every server id, so the cost is items times ids.
        if (datas == null || datas.names() == null) {
            return origins;
        }
        List<ScenarioItem> ret = null;

        if (origins != null) {
            ret = new ArrayList<ScenarioItem>();
            for (ScenarioItem ScenarioItem : origins) {
                boolean isExist = false;
                for (int i = 0; i < datas.names().length(); i++) {
                    String id = datas.names().optString(i);
                    if (ScenarioItem.getScenarioProductId().equals(id)) {
                        //購入済みフラグ復元
                        ScenarioItem.setPurchaseFlg(JsonParseUtils.optInt(datas.optJSONObject(id), "purchased_flg"));

                        // Sticky flag. A local value of 1 stays 1 even if the server sends 0,
                        // while a local 0 takes whatever the server sends.
                        if (ScenarioItem.getUnReadFlg() == 0) {
                            // 未読フラグ復元
                            ScenarioItem.setUnReadFlg(JsonParseUtils.optInt(datas.optJSONObject(id), "readend_flg"));
                        }

                        // シナリオコマ適用
                        ScenarioItem.setStills(mergeScenarioStills(ScenarioItem, JsonParseUtils.optJsonObject(datas.optJSONObject(id), "still")));

                        isExist = true;
                        ret.add(ScenarioItem);
                        // Stops at the first id that matches. The item is already added, so the
                        // isExist check below only adds items that had no match.
                        break;
                    }
                }
                if (!isExist) {
                    ret.add(ScenarioItem);
                }
            }
        }
        return ret;
    }

    /**
     * シナリオ詳細情報を適用し直す。
     * @param scenarioItem シナリオ
     * @param datas アップロードデータ
     * @return 適用後コマ一覧
     */
    private List<ScenarioStillItem> mergeScenarioStills(final ScenarioItem scenarioItem, final JSONObject datas) {
        // Same merge pattern, applied to one scenario's stills. Lock and unread flags are each
        // taken from the server only while the local value is 0. A missing or empty still section
        // returns the scenario's current stills.
        if (datas == null || datas.names() == null) {
            return scenarioItem.getStills();
        }
        List<ScenarioStillItem> ret = null;

        if (scenarioItem.getStills() != null) {
            ret = new ArrayList<ScenarioStillItem>();
            for (ScenarioStillItem still : scenarioItem.getStills()) {
                boolean isExist = false;
                for (int i = 0; i < datas.names().length(); i++) {
                    String id = datas.names().optString(i);
                    if (still.getStillId().equals(id)) {

                        // 施錠フラグ
                        if (still.getLockFlg() == 0) {
                            still.setLockFlg(JsonParseUtils.optInt(datas.optJSONObject(id), "lock_flg"));
                        }

                        // 未読フラグ
                        if (still.getUnReadFlg() == 0) {
                            still.setUnReadFlg(JsonParseUtils.optInt(datas.optJSONObject(id), "readend_flg"));
                        }

                        ret.add(still);
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    ret.add(still);
                }
            }
        }
        return ret;
    }

    /**
     * アルバムデータ適用
     * @param origins 元データ
     * @param datas アップロードデータ
     * @return 適用後アルバム一覧
     */
    private List<PhotoAlbumItem> mergePhotoAlbums(final List<PhotoAlbumItem> origins, final JSONObject datas) {
        // Album version of the scenario merge. The album purchase flag is always overwritten, and
        // the stills are then merged by mergePhotoAlbumStills. A missing or empty section returns
        // origins, and a null origins list gives null.
        if (datas == null || datas.names() == null) {
            return origins;
        }
        List<PhotoAlbumItem> ret = null;

        if (origins != null) {
            ret = new ArrayList<PhotoAlbumItem>();
            for (PhotoAlbumItem photoAlbum : origins) {
                boolean isExist = false;
                for (int i = 0; i < datas.names().length(); i++) {
                    String id = datas.names().optString(i);
                    if (photoAlbum.getScenarioProductId().equals(id)) {
                        // 購入済みフラグ
                        photoAlbum.setPurchaseFlg(JsonParseUtils.optInt(datas.optJSONObject(id), "purchased_flg"));

                        // 写真データ適用
                        List<PhotoAlbumStillItem> stills = mergePhotoAlbumStills(photoAlbum, JsonParseUtils.optJsonObject(datas.optJSONObject(id), "still"));
                        photoAlbum.setStills(stills);
                        isExist = true;
                        ret.add(photoAlbum);
                        break;
                    }
                }
                if (!isExist) {
                    ret.add(photoAlbum);
                }
            }
        }
        return ret;
    }

    /**
     * アルバムデータ適用
     * @param photoAlbum アルバムデータ
     * @param datas アップロードデータ
     * @return 更新後アルバム情報
     */
    private List<PhotoAlbumStillItem> mergePhotoAlbumStills(final PhotoAlbumItem photoAlbum, final JSONObject datas) {
        // Only the unread flag is merged, and only from a local 0, because album stills carry no
        // lock flag in either direction of the sync.
        if (datas == null || datas.names() == null) {
            return photoAlbum.getStills();
        }
        List<PhotoAlbumStillItem> ret = null;
        if (photoAlbum.getStills() != null) {
            ret = new ArrayList<PhotoAlbumStillItem>();
            for (PhotoAlbumStillItem still : photoAlbum.getStills()) {
                boolean isExist = false;
                for (int i = 0; i < datas.names().length(); i++) {
                    String id = datas.names().optString(i);
                    if (still.getStillId().equals(id)) {
                        if (still.getUnreadFlg() == 0) {
                            still.setUnreadFlg(JsonParseUtils.optInt(datas.optJSONObject(id), "readend_flg"));
                        }

                        ret.add(still);
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    ret.add(still);
                }
            }
        }
        return ret;
    }

    /**
     * 招待状更新
     * @param infoData 招待状データ
     */
    private void applyInvitation(final JSONObject infoData) {
        // Needs both a response section and a stored invitation, otherwise nothing changes. The
        // invite value is always overwritten. Page "0" is merged into the primary stills and page
        // "1" into the secondary stills, which are the keys the request side writes.
        if (infoData != null) {
            InvitationBasicItem invitationBasic = LoadDataManager.getInstance().getInvitation();
            if (invitationBasic != null) {
                // 招待状閲覧状態更新
                invitationBasic.setInvite(JsonParseUtils.optInt(infoData, "invite"));

                // 招待状詳細情報更新
                JSONObject stillsData = JsonParseUtils.optJsonObject(infoData, "basic");
                invitationBasic.setPrimaryStills(mergeInvitationStills(JsonParseUtils.optJsonObject(stillsData, "0"), invitationBasic.getPrimaryStills()));
                invitationBasic.setSecondaryStills(mergeInvitationStillList(JsonParseUtils.optJsonObject(stillsData, "1"), invitationBasic.getSecondaryStills()));
                // Stores the mutated invitation back so LoadDataManager keeps the merged state.
                LoadDataManager.getInstance().setInvitation(invitationBasic);
            }
        }
    }

    /**
     * 招待状アイテム（１ページ目）更新
     * @param datas コマ情報対象データ
     * @param origins 更新後コマ詳細情報一覧
     * @return 適用後コマ詳細情報一覧
     */
    private List<InvitationBasicStillItem> mergeInvitationStills(final JSONObject datas, final List<InvitationBasicStillItem> origins) {
        // Unlike the scenario still merge, the lock flag here is always overwritten by the server
        // value. The unread flag is set only while it is 0 locally.
        if (datas == null || datas.names() == null) {
            return origins;
        }

        List<InvitationBasicStillItem> ret = null;
        if (origins != null) {
            ret = new ArrayList<InvitationBasicStillItem>();
            for (InvitationBasicStillItem still : origins) {
                boolean isExist = false;
                for (int i = 0; i < datas.names().length(); i++) {
                    String id = datas.names().optString(i);
                    if (still.getStillId().equals(id)) {

                        // 施錠フラグ
                        still.setLockFlg(JsonParseUtils.optInt(datas.optJSONObject(id), "lock_flg"));

                        // 未読フラグ
                        if (still.getUnReadFlg() == 0) {
                            still.setUnReadFlg(JsonParseUtils.optInt(datas.optJSONObject(id), "readend_flg"));
                        }

                        ret.add(still);
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    ret.add(still);
                }
            }
        }
        return ret;
    }

    /**
     * 招待状アイテム（２ページ目）更新
     * @param datas コマ情報対象データ
     * @param origins 更新後コマ詳細情報一覧
     * @return 適用後コマ詳細情報一覧
     */
    private List<InvitationBasicStillItem> mergeInvitationStillList(final JSONObject datas, final List<InvitationBasicStillItem> origins) {
        // Applies the same rules as the first-page merge to the second-page stills: the lock flag
        // is always overwritten, and the unread flag only from 0.
        if (datas == null || datas.names() == null) {
            return origins;
        }

        List<InvitationBasicStillItem> ret = null;
        if (origins != null) {
            ret = new ArrayList<InvitationBasicStillItem>();
            for (InvitationBasicStillItem still : origins) {
                boolean isExist = false;
                for (int i = 0; i < datas.names().length(); i++) {
                    String id = datas.names().optString(i);
                    if (still.getStillId().equals(id)) {

                        // 施錠フラグ
                        still.setLockFlg(JsonParseUtils.optInt(datas.optJSONObject(id), "lock_flg"));

                        // 未読フラグ
                        if (still.getUnReadFlg() == 0) {
                            still.setUnReadFlg(JsonParseUtils.optInt(datas.optJSONObject(id), "readend_flg"));
                        }

                        ret.add(still);
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    ret.add(still);
                }
            }
        }
        return ret;
    }

    /**
     * 指定キャラクターID、シナリオIDのメールをmailTBLに保存
     * @param mailData 適用メールデータ
     * @param authCode 認証コード
     */
    private void saveMailRecords(final JSONObject mailData, final String authCode) {
        // Turns {characterId to {imageId to mail}} into one ContentValues row per valid mail. All
        // rows go to DatabaseManager.replaceMailboxValues in a single call. Nothing is written
        // when no mail passes isValidMail.
        List<ContentValues> values = null;
        if (mailData != null && mailData.names() != null) {
            for (int i = 0; i < mailData.names().length(); i++) {
                String characterId = mailData.names().optString(i);
                if (!StringUtils.isEmpty(characterId)) {
                    JSONObject mails = mailData.optJSONObject(characterId);
                    if (mails != null && mails.names() != null) {
                        for (int j = 0; j < mails.names().length(); j++) {
                            String imageId = mails.names().optString(j);
                            // Uses break, not continue, so an empty image id also skips every
                            // later mail of the same character.
                            if (StringUtils.isEmpty(imageId)) {
                                break;
                            }
                            JSONObject mail = mails.optJSONObject(imageId);
                            if (mail != null) {
                                // The list is created for any mail object, valid or not. The size
                                // check before the database call keeps a batch with no valid mails
                                // from being written.
                                if (values == null) {
                                    values = new ArrayList<ContentValues>();
                                }
                                if (isValidMail(authCode, characterId, imageId, mail)) {
                                    values.add(buildMailValues(authCode, characterId, imageId, mail));
                                }
                            }
                        }
                    }
                }
            }
        }
        if ((values != null) && (values.size() != 0)) {
            DatabaseManager.getInstance().replaceMailboxValues(values);
        }
    }

    /**
     * 有効なメールなら true, 無効なら false を返す。
     * @param mail メール情報オブジェクト
     * @return true 有効な情報保有, false 無効な情報保有
     */
    private boolean isValidMail(final String authCode, final String characterId, final String imageId, final JSONObject mail) {
        // Requires authCode, imageId, characterId, sid and adv_sheet to be non-empty. commons-lang
        // isNotEmpty is false for both null and the empty string. title, receive_date, sender_name
        // and readend_flg are optional and are stored as JsonParseUtils returns them.
        boolean ret = true;
        if (!StringUtils.isNotEmpty(authCode)
            || !StringUtils.isNotEmpty(imageId)
            || !StringUtils.isNotEmpty(characterId)
            || !StringUtils.isNotEmpty(JsonParseUtils.optString(mail, "sid"))
            || !StringUtils.isNotEmpty(JsonParseUtils.optString(mail, "adv_sheet"))) {

            // 必要な情報無し
            ret = false;
            // Logs once for each rejected mail. The mail is then left out of the batch.
            Log.d("UserDataSyncResult", "There was incomplete information in the mail tags.");
        }
        return ret;
    }

    /**
     * メール保存用データ作成
     * @param mail メール情報その１件
     * @return メール保存用データ
     */
    private ContentValues buildMailValues(final String authCode, final String characterId, final String imageId, final JSONObject mail) {
        // Maps the response keys onto mailbox columns: the image id becomes mail_id, sid becomes
        // scenario_id, adv_sheet becomes adv_name, sender_name becomes send_name and readend_flg
        // becomes read_flg. acquisition_flg is fixed at 1 for every synced mail. updated_time is
        // the device clock in milliseconds when the row is built.
        ContentValues ret = new ContentValues();
        ret.put("auth_code", authCode);
        ret.put("mail_id", imageId);
        ret.put("character_id", characterId);
        ret.put("scenario_id", JsonParseUtils.optString(mail, "sid"));
        ret.put("adv_name", JsonParseUtils.optString(mail, "adv_sheet"));
        ret.put("mail_title", JsonParseUtils.optString(mail, "title"));
        ret.put("receiver_time", Long.valueOf(JsonParseUtils.optLong(mail, "receive_date")));
        ret.put("send_name", JsonParseUtils.optString(mail, "sender_name"));
        ret.put("acquisition_flg", Integer.valueOf(1));
        ret.put("read_flg", Integer.valueOf(JsonParseUtils.optInt(mail, "readend_flg")));
        ret.put("updated_time", Long.valueOf(System.currentTimeMillis()));
        return ret;
    }

    /**
     * 新着情報フラグ適用
     * @param newsData 新着情報データ
     */
    private void applyNewsReadFlags(final JSONObject newsData) {
        // Same id-matching merge for news. The unread flag is taken from the server only while it
        // is 0 locally. The rebuilt list keeps every item in order and is stored back with
        // setNews.
        if (newsData != null && newsData.names() != null) {
            List<NewsItem> newsList = LoadDataManager.getInstance().getNews();
            if (newsList != null) {
                List<NewsItem> stillList = new ArrayList<NewsItem>();
                for (NewsItem news : newsList) {
                    boolean isExist = false;
                    for (int i = 0; i < newsData.names().length(); i++) {
                        String id = newsData.names().optString(i);
                        if (news.getNewsId().equals(id)) {
                            if (news.getUnReadFlg() == 0) {
                                news.setUnReadFlg(JsonParseUtils.optInt(newsData.optJSONObject(id), "readend_flg"));
                            }

                            stillList.add(news);
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        stillList.add(news);
                    }
                }
                LoadDataManager.getInstance().setNews(stillList);
            }
        }
    }
}
