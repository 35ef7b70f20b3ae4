/*
 * Builds the JSON body of a user-data sync upload from the state held on the device. That state is
 * the user's name and prologue flag, the read and lock flags of every character's scenarios and
 * photo albums, the invitation page flags, the stored mails grouped by sender, and the news read
 * flags. The constructor does all the work in one pass. It calls each builder in turn and stores
 * the result under the top-level keys user, scenario, photo, invitation, mails and news.
 * getRequestJson only hands that object back. loadCharacterData must run before the scenario and
 * photo keys are set, because it fills the two fields those puts read.
 */
package com.solrodex.smap.api;

import com.solrodex.smap.common.DatabaseManager;
import com.solrodex.smap.common.LoadDataManager;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.InvitationBasicItem;
import com.solrodex.smap.item.InvitationBasicStillItem;
import com.solrodex.smap.item.MailItem;
import com.solrodex.smap.item.NewsItem;
import com.solrodex.smap.item.PhotoAlbumItem;
import com.solrodex.smap.item.PhotoAlbumStillItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.item.ScenarioStillItem;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーデータの同期戻り用リクエスト
 */
public final class UserDataSyncRequest {

    /**
     * JSONオブジェクト
     */
    private JSONObject requestJson;

    /**
     * シナリオデータ情報
     */
    private JSONObject scenarioData;

    /**
     * 写真データ情報
     */
    private JSONObject photoData;

    /**
     * コンストラクタ
     * @param authCode 認証コード
     */
    public UserDataSyncRequest(final String authCode) {
        // Each builder catches its own JSONException and falls back to an empty object or map. So
        // only a failing put made directly in this block reaches the catch below.
        try {
            // JsonObject生成
            requestJson = new JSONObject();

            // ユーザ情報設定
            requestJson.put("user", buildUserJson());

            // シナリオ・アルバム情報取得
            loadCharacterData();

            // シナリオ情報設定
            requestJson.put("scenario", scenarioData);

            // 写真アルバム情報設定
            requestJson.put("photo", photoData);

            // 招待状情報設定
            requestJson.put("invitation", buildInvitationJson());

            // メール情報設定
            requestJson.put("mails", buildMailsJson(authCode));

            // 新着情報設定
            requestJson.put("news", buildNewsJson());
        } catch (JSONException e) {
            // Drops whatever was already put, so a caller gets either the full body or an empty
            // object, never a half-built one.
            requestJson = new JSONObject();
            e.printStackTrace();
        }
    }

    /**
     * シナリオ情報作成
     * @param character キャラクター
     * @return シナリオ情報
     */
    private Map<String, JSONObject> buildScenarios(final CharacterItem character) {
        // Returns a map of scenario product id to {readend_flg, still: {stillId to {lock_flg,
        // readend_flg}}}, with each flag converted by StringUtils.intToString. It never returns
        // null. A null character, a null or empty scenario list, or a JSON failure all give an
        // empty map, and loadCharacterData relies on this because it passes the result straight to
        // putAll. For example, scenario s1 with stills a and b gives s1 to {readend_flg, still:
        // {a: {...}, b: {...}}}.
        Map<String, JSONObject> ret = null;
        try {
            if (character != null) {
                List<ScenarioItem> scenarios = character.getScenarios();
                if ((scenarios != null) && (scenarios.size() != 0)) {
                    ret = new HashMap<String, JSONObject>();
                    for (ScenarioItem scenario : scenarios) {
                        List<ScenarioStillItem> stills = scenario.getStills();
                        // A scenario with no stills still gets an entry, with an empty still
                        // object.
                        Map<String, JSONObject> stillDatas = new HashMap<String, JSONObject>();
                        if ((stills != null) && (stills.size() != 0)) {
                            for (ScenarioStillItem still : stills) {
                                JSONObject stillInfo = new JSONObject();
                                stillInfo.put("lock_flg", StringUtils.intToString(still.getLockFlg()));
                                stillInfo.put("readend_flg", StringUtils.intToString(still.getUnReadFlg()));
                                // If two stills share an id, only the last one's flags are kept.
                                stillDatas.put(still.getStillId(), stillInfo);
                            }
                        }
                        JSONObject scenarioInfo = new JSONObject();
                        scenarioInfo.put("readend_flg", StringUtils.intToString(scenario.getUnReadFlg()));
                        scenarioInfo.put("still", new JSONObject(stillDatas));
                        // If two scenarios share a product id, the later one replaces the earlier
                        // one.
                        ret.put(scenario.getScenarioProductId(), scenarioInfo);
                    }
                }
            }
            // Normalises the not-found cases to an empty map so callers never see null.
            if ((ret == null) || (ret.size() == 0)) {
                ret = new HashMap<String, JSONObject>();
            }
        } catch (JSONException e) {
            ret = new HashMap<String, JSONObject>();
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 招待状情報１作成
     * @param stillList 招待状詳細アイテム（１ページ目）
     * @return 招待状情報
     * @throws JSONException
     */
    private Map<String, JSONObject> buildInvitationBasicsFirst(final List<InvitationBasicStillItem> stillList) throws JSONException {
        // Wraps the first-page stills as {"0": {stillId to {readend_flg}}}. The key "0" is the one
        // UserDataSyncResult.applyInvitation reads back for the primary stills. A null or empty
        // list returns null, and buildInvitationJson checks for null before merging.
        if ((stillList == null) || (stillList.size() == 0)) {
            return null;
        }

        Map<String, JSONObject> stillDatas = new HashMap<String, JSONObject>();
        for (InvitationBasicStillItem still : stillList) {
            JSONObject stillInfo = new JSONObject();
            stillInfo.put("readend_flg", StringUtils.intToString(still.getUnReadFlg()));
            stillDatas.put(still.getStillId(), stillInfo);
        }
        if ((stillDatas == null) || (stillDatas.size() == 0)) {
            return null;
        }

        Map<String, JSONObject> ret = new HashMap<String, JSONObject>();
        ret.put("0", new JSONObject(stillDatas));
        return ret;
    }

    /**
     * メール情報１件文を作成
     * @param mail メール情報アイテム
     * @return メール情報１件文
     */
    private JSONObject buildMailJson(final MailItem mail) throws JSONException {
        // Writes sid from getSubject, adv_sheet from getBody, sender_name from getDetailUrl,
        // readend_flg from getPriority and delete_flg from getMailType. The keys sid, title,
        // adv_sheet, receive_date, sender_name and readend_flg are the ones
        // UserDataSyncResult.buildMailValues reads when it turns a downloaded mail back into a
        // row.
        JSONObject mailInfo = new JSONObject();
        mailInfo.put("sid", mail.getSubject());
        mailInfo.put("title", mail.getTitle());
        mailInfo.put("adv_sheet", mail.getBody());
        mailInfo.put("receive_date", mail.getReceivedTime());
        mailInfo.put("sender_name", mail.getDetailUrl());
        mailInfo.put("readend_flg", StringUtils.intToString(mail.getPriority()));
        mailInfo.put("delete_flg", StringUtils.intToString(mail.getMailType()));

        return mailInfo;
    }


    /**
     * メール情報作成
     * @param authCode 認証コード
     * @return メール情報
     */
    private JSONObject buildMailsJson(final String authCode) {
        // Groups the mails stored for authCode into {sender to {imageKeyName to mail object}}.
        // Grouping works on runs: a mail joins the current group only when its sender equals the
        // previous mail's sender. The order of the list returned by
        // getAcquisitionMailListByUserSync therefore decides the grouping.
        try {
            ArrayList<MailItem> mailItems = DatabaseManager.getInstance().getAcquisitionMailListByUserSync(authCode, null);
            if ((mailItems != null) && (mailItems.size() != 0)) {
                Map<String, JSONObject> charaDatas = new HashMap<String, JSONObject>();
                String charName = null;
                Map<String, JSONObject> mailDatas = null;
                for (MailItem mail : mailItems) {
                    // Same sender as the previous mail, so the mail is added to the open group.
                    // Within a group, a repeated image key replaces the earlier mail.
                    if (mail.getSender().equals(charName)) {
                        mailDatas.put(mail.getImageKeyName(), buildMailJson(mail));
                    } else {
                        // The sender changed, so the finished group is stored before a new one is
                        // opened. The charName check skips this on the first mail, when no group
                        // exists yet.
                        if ((mailDatas != null) && (charName != null)) {
                            charaDatas.put(charName, new JSONObject(mailDatas));
                        }
                        mailDatas = new HashMap<String, JSONObject>();
                        mailDatas.put(mail.getImageKeyName(), buildMailJson(mail));
                    }
                    charName = mail.getSender();
                }
                // The last group is never flushed inside the loop, so it is stored here. If a
                // sender's mails came in two separate runs, this put or the one above replaces the
                // earlier run's group. For example, senders A, B, A leave only the second A group.
                charaDatas.put(charName, new JSONObject(mailDatas));
                if ((charaDatas != null) && (charaDatas.size() != 0)) {
                    return new JSONObject(charaDatas);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null or empty mail list, or a JSON failure, gives an empty mails object.
        return new JSONObject();
    }

    /**
     * 写真アルバム作成
     * @param character キャラクター
     * @return 写真アルバム
     */
    private Map<String, JSONObject> buildPhotoAlbums(final CharacterItem character) {
        // Same shape as buildScenarios, but keyed by each album's scenario product id. Each album
        // maps to {still: {stillId to {readend_flg}}}, with no album-level flag and no lock flag.
        // The result is never null, for the same putAll reason.
        Map<String, JSONObject> ret = null;
        try {
            if (character != null) {
                List<PhotoAlbumItem> photoAlbums = character.getPhotoAlbums();
                if ((photoAlbums != null) && (photoAlbums.size() != 0)) {
                    ret = new HashMap<String, JSONObject>();
                    for (PhotoAlbumItem photoAlbum : photoAlbums) {
                        List<PhotoAlbumStillItem> stills = photoAlbum.getStills();
                        Map<String, JSONObject> stillDatas = new HashMap<String, JSONObject>();
                        if ((stills != null) && (stills.size() != 0)) {
                            for (PhotoAlbumStillItem still : stills) {
                                JSONObject stillInfo = new JSONObject();
                                stillInfo.put("readend_flg", StringUtils.intToString(still.getUnreadFlg()));
                                stillDatas.put(still.getStillId(), stillInfo);
                            }
                        }
                        JSONObject photoAlbumInfo = new JSONObject();
                        photoAlbumInfo.put("still", new JSONObject(stillDatas));
                        ret.put(photoAlbum.getScenarioProductId(), photoAlbumInfo);
                    }
                }
            }
            if ((ret == null) || (ret.size() == 0)) {
                ret = new HashMap<String, JSONObject>();
            }
        } catch (JSONException e) {
            ret = new HashMap<String, JSONObject>();
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 招待状情報２作成
     * @param stillList 招待状詳細アイテム（２ページ目）
     * @return 招待状情報
     * @throws JSONException
     */
    private Map<String, JSONObject> buildInvitationBasicsSecond(final List<InvitationBasicStillItem> stillList) throws JSONException {
        // Same as the first-page builder, but under key "1". Together the two builders give basic
        // = {"0": ..., "1": ...}, which matches the two keys applyInvitation reads back for the
        // primary and secondary stills.
        if ((stillList == null) || (stillList.size() == 0)) {
            return null;
        }

        Map<String, JSONObject> stillDatas = new HashMap<String, JSONObject>();
        for (InvitationBasicStillItem still : stillList) {
            JSONObject stillInfo = new JSONObject();
            stillInfo.put("readend_flg", StringUtils.intToString(still.getUnReadFlg()));
            stillDatas.put(still.getStillId(), stillInfo);
        }
        if ((stillDatas == null) || (stillDatas.size() == 0)) {
            return null;
        }

        Map<String, JSONObject> ret = new HashMap<String, JSONObject>();
        ret.put("1", new JSONObject(stillDatas));
        return ret;
    }

    /**
     * ユーザ情報JSON作成
     * @return ユーザ情報JSON
     */
    private JSONObject buildUserJson() {
        // Takes the names from Option and the prologue flag from LoadDataManager. On a JSON
        // failure it returns an empty object, so the user key is still set.
        JSONObject ret;
        try {
            ret = new JSONObject();
            ret.put("first_name", Option.getInstance().getFirstName());
            ret.put("last_name", Option.getInstance().getLastName());
            ret.put(
                "prologue_comp_flg",
                StringUtils.intToString(LoadDataManager.getInstance().getCommonPrologue())
            );
        } catch (JSONException e) {
            ret = new JSONObject();
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * キャラクター情報読み込み
     */
    private void loadCharacterData() {
        // Flattens every character's scenario and album maps into one map each, keyed by product
        // id. If two characters share an id, the later character's entry wins.
        Map<String, JSONObject> scenarios = null;
        Map<String, JSONObject> photoAlbums = null;

        List<CharacterItem> characters = LoadDataManager.getInstance().getCharacters();
        if ((characters != null) && (characters.size() != 0)) {
            scenarios = new HashMap<String, JSONObject>();
            photoAlbums = new HashMap<String, JSONObject>();
            for (CharacterItem character : characters) {
                scenarios.putAll(buildScenarios(character));
                photoAlbums.putAll(buildPhotoAlbums(character));
            }
        }

        // Both fields are assigned on every path, with an empty object when nothing was found. So
        // the scenario and photo keys are always present in the request.
        if ((scenarios != null) && (scenarios.size() != 0)) {
            scenarioData = new JSONObject(scenarios);
        } else {
            scenarioData = new JSONObject();
        }
        if ((photoAlbums != null) && (photoAlbums.size() != 0)) {
            photoData = new JSONObject(photoAlbums);
        } else {
            photoData = new JSONObject();
        }
    }

    /**
     * 招待状情報JSON作成
     * @return 招待状情報JSON
     */
    private JSONObject buildInvitationJson() {
        // Always returns an object of the form {"basic": ...}. The basic value is an empty object
        // when there is no invitation or neither page has stills.
        Map<String, JSONObject> invitationBasics;
        Map<String, JSONObject> ret = new HashMap<String, JSONObject>();

        try {
            invitationBasics = null;
            InvitationBasicItem invitationBasic = LoadDataManager.getInstance().getInvitation();

            if (invitationBasic != null) {
                invitationBasics = new HashMap<String, JSONObject>();
                Map<String, JSONObject> data = buildInvitationBasicsFirst(invitationBasic.getPrimaryStills());
                if ((data != null) && (data.size() != 0)) {
                    // １ページ目詳細あり
                    invitationBasics.putAll(data);
                }
                // The second page is merged whether or not the first one had data. Its key "1"
                // never collides with the first page's "0".
                data = buildInvitationBasicsSecond(invitationBasic.getSecondaryStills());
                if ((data != null) && (data.size() != 0)) {
                    // ２ページ目詳細あり
                    invitationBasics.putAll(data);
                }
            }

            if ((invitationBasics != null) && (invitationBasics.size() != 0)) {
                ret.put("basic", new JSONObject(invitationBasics));
            } else {
                ret.put("basic", new JSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If either page builder throws before basic was put, ret is still empty and the result is
        // {}.
        return new JSONObject(ret);
    }

    /**
     * 新着情報作成
     * @return 新着情報
     */
    private JSONObject buildNewsJson() {
        // Maps each news id to {readend_flg}. A null or empty news list, or a JSON failure, gives
        // an empty object.
        try {
            List<NewsItem> newsList = LoadDataManager.getInstance().getNews();
            if ((newsList != null) && (newsList.size() != 0)) {
                Map<String, JSONObject> newsData = new HashMap<String, JSONObject>();
                for (NewsItem news : newsList) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("readend_flg", StringUtils.intToString(news.getUnReadFlg()));
                    newsData.put(news.getNewsId(), jsonObject);
                }
                if ((newsData != null) && (newsData.size() != 0)) {
                    return new JSONObject(newsData);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * リクエストJSON取得
     * @return リクエストJSON
     */
    public JSONObject getRequestJson() {
        // Never null once construction has finished, since the constructor assigns this field on
        // both its success and its failure path.
        return requestJson;
    }
}
