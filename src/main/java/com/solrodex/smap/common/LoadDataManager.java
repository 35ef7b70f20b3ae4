package com.solrodex.smap.common;

import android.util.Log;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.BaseActivity;
import com.solrodex.smap.InitialDataLoadActivity;
import com.solrodex.smap.MyPageActivity;
import com.solrodex.smap.api.CharaHomeImageDownloadTask;
import com.solrodex.smap.api.CharactersImageDownloadTask;
import com.solrodex.smap.api.DownloadRequest;
import com.solrodex.smap.api.FaqContentsApi;
import com.solrodex.smap.api.FaqImageDownloadTask;
import com.solrodex.smap.api.InvitationImageDownloadTask;
import com.solrodex.smap.api.MetadataInfoApi;
import com.solrodex.smap.api.MetadataInfoApiResult;
import com.solrodex.smap.api.NewsContentsApi;
import com.solrodex.smap.api.PhotoAlbumImageDownloadTask;
import com.solrodex.smap.api.ScenarioImageDownloadTask;
import com.solrodex.smap.api.StartupGuideContentsApi;
import com.solrodex.smap.api.StartupGuideImageDownloadTask;
import com.solrodex.smap.api.UserDataSyncApi;
import com.solrodex.smap.api.UserDataSyncResult;
import com.solrodex.smap.api.UserStatusRegistrationApi;
import com.solrodex.smap.item.CharaHomeItem;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.FrequentlyAskedQuestionsItem;
import com.solrodex.smap.item.InvitationBasicItem;
import com.solrodex.smap.item.InvitationBasicStillItem;
import com.solrodex.smap.item.NewsItem;
import com.solrodex.smap.item.PhotoAlbumItem;
import com.solrodex.smap.item.PhotoAlbumStillItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.item.ScenarioStillItem;
import com.solrodex.smap.item.StartupGuideItem;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.utils.FileUtils;
import com.solrodex.smap.utils.GlobalPreferences;
import com.solrodex.smap.utils.MigrationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * データのロードとそのキャッシュを管理するクラスです。
 */
public final class LoadDataManager {

    /** インスタンス. */
    private static LoadDataManager instance = null;

    /** 現在アクセス中のActivity. */
    BaseActivity activity;

    /** 再読み込み中かどうか */
    private boolean isReload = false;

    /** ロード済みデータが無い状態で起動したかどうか */
    boolean isOffline = false;

    /** ネットワークエラー時に表示するメッセージ */
    String networkErrorMessage;
    /** ネットワークエラー時に表示するボタン一覧 */
    String[] retryButtons;

    /**
     * Static rather than per-instance, so it survives clearInstance and a fresh getInstance; only
     * onLoadFinished sets it, and nothing in this class resets it to false.
     */
    private static boolean dataLoaded = false;

    /** メタデータのバージョン番号 */
    private String metaDataVersion;
    /** アプリ最低バージョン番号 */
    String minAppVersion;

    /** キャラクターリスト */
    private List<CharacterItem> characters;
    /** 招待状アイテム */
    private InvitationBasicItem invitation;
    /** ニュースリスト */
    private List<NewsItem> news;
    /** スタートアップガイドリスト */
    private List<StartupGuideItem> startupGuides;
    /** FAQリスト */
    private List<FrequentlyAskedQuestionsItem> faqs;

    /**
     * These two are set to null by initFields but are not touched by clearPending or applyPending.
     */
    String pendingDataKey;
    String pendingDataUrl;

    /**
     * Filled by applyMetaData from the result's getLastNames() and by applyPending; getNewsIds
     * hands out an empty list instead of null.
     */
    private List<String> newsIds;
    /**
     * Filled by applyMetaData from the result's getFirstNames() and by applyPending; getStillIds
     * hands out an empty list instead of null.
     */
    private List<String> stillIds;

    /**
     * Written by applyMetaData and applyPending; this class has no getter for it.
     */
    private List<CharaHomeItem> charaHomes;

    /**
     * Staged value copied into stillIds by applyPending and nulled by clearPending.
     */
    List<String> pendingStillIds;

    /**
     * Staged list handed to setNewsIds by applyPending and nulled by clearPending.
     */
    List<String> pendingFaqIds;

    /**
     * Staged chara home items; loadCharaHomeImages downloads them when non-empty, and applyPending
     * copies them into charaHomes.
     */
    List<CharaHomeItem> pendingCharaHomes;

    /**
     * インスタンスが生成されたときの処理です。
     * フィールド変数を初期化します。
     */
    private LoadDataManager() {
        // Starting with empty lists matters because loops such as markScenarioPlayed, hasNewItems
        // and findScenarioInAll iterate characters and invitation without a null guard.
        initFields();
    }

    /**
     * フィールドを初期化します。
     */
    public void initFields() {
        // Public, so the same instance can be reset; it leaves the flags, the Activity and most
        // pending fields untouched.
        metaDataVersion = null;
        minAppVersion = null;
        // Non-null empty lists keep the lookup loops working before any metadata has arrived.
        characters = new ArrayList<CharacterItem>();
        invitation = new InvitationBasicItem();
        news = new ArrayList<NewsItem>();
        startupGuides = new ArrayList<StartupGuideItem>();
        faqs = new ArrayList<FrequentlyAskedQuestionsItem>();

        pendingDataKey = null;
        pendingDataUrl = null;
        newsIds = new ArrayList<String>();
        stillIds = new ArrayList<String>();
        charaHomes = new ArrayList<CharaHomeItem>();
    }

    /**
     * 保存済みのメタデータとユーザーデータを読み込み、ロードを開始します。
     *
     * @param activity  現在のActivity
     */
    public static synchronized void initWithCachedData(BaseActivity activity) {
        // Restores the last saved state without the network: cached metadata first, then cached
        // user data, then the normal load sequence. If the cached JSON fails to parse, the trace
        // is printed and neither the user-data sync nor startLoad runs.
        try {
            String userId = SgpAppBean.getInstance(activity).getAuthCode();
            // The cache is keyed by the user's auth code plus the API path string, so each user
            // gets separate stored metadata.
            String metaData = DatabaseManager.getInstance().getMetadataValue(userId, "r2/meta_data/get/");
            if (metaData != null) {
                // A null value means nothing is cached; the current fields are then left as they
                // are.
                applyMetaData(new JSONObject(metaData));
            }
            // Runs whether or not metadata was cached.
            syncUserData(userId);
            instance.startLoad(activity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存済みのユーザーデータを読み込みます。
     *
     * @param userId  ユーザーID
     */
    public static void syncUserData(String userId) {
        try {
            // Read with the same user-id plus API-path key scheme as the metadata cache.
            String userData = DatabaseManager.getInstance().getUserDataValue(userId, "r2/user_data/sync/");
            Log.d("LoadDataManager", "userData : " + userData);
            // isNotEmpty rejects both null and "", so an empty cache entry skips parsing entirely.
            if (StringUtils.isNotEmpty(userData)) {
                JSONObject object = new JSONObject(userData);
                // The object is built and discarded, so whatever this step does happens inside the
                // UserDataSyncResult constructor, fed the saved JSON as if it were a status-200
                // response.
                new UserDataSyncResult(200, object, userId);
            }
        } catch (JSONException e) {}
    }

    /**
     * メタデータの内容をインスタンスに設定します。
     *
     * @param metadata  メタデータ
     */
    public static void applyMetaData(JSONObject metadata) {
        // Reuses the API response parser by wrapping the JSON as a status-200 result with null for
        // the last two arguments, so cached and freshly passed metadata are parsed the same way.
        MetadataInfoApiResult result = new MetadataInfoApiResult(200, metadata, null, null);
        // getInstance creates the singleton if needed, so this method also works before
        // initWithMetaData.
        LoadDataManager instance = getInstance();
        // Every setter below replaces the current reference outright; nothing is merged with the
        // previous metadata.
        instance.setMetaDataVersion(result.getAppId());
        instance.setMinAppVersion(result.getVersion());
        instance.setCharacters(result.getCharacters());
        instance.setInvitation(result.getInvitation());
        instance.setNews(result.getNews());
        instance.setStartupGuides(result.getStartupGuides());
        instance.setFaqs(result.getFaqs());
        instance.setNewsIds(result.getLastNames());
        instance.setStillIds(result.getFirstNames());
        instance.setCharaHomes(result.getCharaHomes());
    }

    /**
     *  インスタンスを生成します。
     *
     * @param metadata  メタデータ
     * @param activity  生成時に保持する現在のActivity
     */
    public static synchronized void initWithMetaData(JSONObject metadata, BaseActivity activity) {
        // Static synchronized, so it shares the class lock with getInstance and
        // initWithCachedData; instance creation cannot race between them.
        if (instance == null) {
            instance = new LoadDataManager();
        }

        applyMetaData(metadata);

        // The Activity is marked before either branch runs, so both the first-start and
        // later-start paths see it as unpacked.
        activity.markDataUnpacked();
        // On a first start the Activity must be a MyPageActivity, because it is cast without a
        // check; the load sequence is not started from this branch.
        if (!activity.isFirstStarting()) {
            // ********************* 初回 以外の処理 ***********************

            activity.getConfig().debugLog("LoadDataManager", "LoadDataManager.createInstance()：Tar_初回以外");

            // Cached user data is applied before startLoad, so the load sequence begins with it
            // already in place.
            syncUserData(activity.getAppBean().getAuthCode());
            instance.startLoad(activity);
        } else {
            // ********************* 初回の処理 ***********************
            activity.getConfig().debugLog("LoadDataManager", "LoadDataManager.createInstance()：Tar_初回");

            ((MyPageActivity)activity).setupHeader();
        }
    }

    public void clearInstance() {
        // Nulls the static reference only; callers that still hold the old object can keep using
        // it, and the next getInstance builds a fresh one with empty lists. dataLoaded is not
        // reset.
        instance = null;
    }

    /**
     * インスタンスを取得します。
     * @return  LoadDataManagerのインスタンス
     */
    public static synchronized LoadDataManager getInstance() {
        // Lazy creation under the class lock; each caller sees the same object until clearInstance
        // runs.
        if (instance == null) {
            instance = new LoadDataManager();
        }
        return instance;
    }

    /**
     * 共通プロローグの有効/無効を設定します。
     * @param isCommonPrologue  1の時有効、１以外の時無効
     */
    public void setCommonPrologue(int isCommonPrologue) {
        // Stored as text; for example, 1 becomes "true", while 0 or 2 becomes "false".
        GlobalPreferences.getInstance().putDefaultString("isCommonPrologue", toBoolString(isCommonPrologue));
    }

    /**
     * 共通プロローグの有効/無効を取得します。
     * @return  有効時は1、無効時は0
     */
    public int getCommonPrologue() {
        int ret;
        // With no saved value the default "false" gives 0; parseBoolean accepts "true" in any
        // letter case and treats any other text as false.
        String isCommonPrologue = GlobalPreferences.getInstance().getDefaultStringOr("isCommonPrologue", "false");
        if(Boolean.parseBoolean(isCommonPrologue)) {
            ret = 1;
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * 招待状残数を取得します。
     * @return  招待状残数
     */
    public int getInvitationCount() {
        // Reads the count from whatever invitation item is current, which after initFields is an
        // empty InvitationBasicItem.
        return getInvitation().getInvite();
    }

    /**
     * キャラクターIDから名前を取得します。
     * @param characterId  名前を取得したいキャラクターのID
     * @return  キャラクター名
     */
    public String getCharacterName(String characterId) {
        // findCharacter returns a new empty CharacterItem for an unknown id, so in that case the
        // name comes from that empty item.
        CharacterItem characterItem = findCharacter(characterId);
        return characterItem != null ? characterItem.getCharacterName() : null;
    }

    /**
     * キャラクター１番目の名前を取得します。
     * @return  キャラクター１番目の名前
     */
    public String getFirstCharacterName() {
        // Returns the first character's mypage key name, not getCharacterName, and null when the
        // list is null or empty.
        if (getCharacters() != null && getCharacters().size() != 0) {
            return getCharacters().get(0).getMypageKeyName();
        }
        return null;
    }


    /**
     * ロードが完了しているか確認します。
     * @return  完了していればtrue、完了していなければfalseを返します。
     */
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * 最小アプリバージョンを取得します。
     * @return  最小アプリバージョン
     */
    public String getMinAppVersion() {
        return minAppVersion;
    }

    /**
     * 指定したニュースIDのバリューを取得します。
     * @param newsId       ニュースID
     * @return             バリュー
     */
    public int getNewsValue(String newsId) {
        // Linear scan; the first item with an equal id wins. Both a missing id and an empty list
        // give 0.
        if (getNews() != null && getNews().size() != 0) {
            for (NewsItem block : getNews()) {
                if (block.getNewsId().equals(newsId)) {
                    return block.getUnReadFlg();
                }
            }
            return 0;
        }
        else {
            return 0;
        }
    }

    /**
     * 指定したキャラクターIDとシナリオIDからシナリオアイテムを検索します。
     * @param characterId  検索するキャラクターのID
     * @param scenarioId   検索するシナリオのID
     * @return  入力されたIDと一致するシナリオアイテムを返します。
     *          見つからない場合nullが返されます。
     */
    public ScenarioItem findScenarioItem(String characterId, String scenarioId) {
        // getScenarios returns an empty list for an unknown character, so a missing character and
        // a missing scenario both end in null here.
        List<ScenarioItem> scenarios = getScenarios(characterId);

        if (scenarios != null) {
            for (ScenarioItem scenario : scenarios) {
                // Matching is by scenario product id, the same key used by findScenarioInAll and
                // markScenarioPlayed.
                if (scenario.getScenarioProductId().equals(scenarioId)) {
                    return scenario;
                }
            }
            return null;
        }
        else {
            return null;
        }
    }

    /**
     * 指定したシナリオスチルをリストから検索します。
     * @param characterId  検索するキャラクターのID
     * @param scenarioId   検索するシナリオのID
     * @param scenarioStillId   検索する写真ID
     * @return  入力されたIDと一致する写真アイテムを返します。
     *          見つからない場合nullが返されます。
     */
    public ScenarioStillItem findScenarioStillItem(String characterId, String scenarioId, String scenarioStillId) {
        // getScenarioStills gives an empty list when the character or scenario is missing, so the
        // loop simply finds nothing.
        List<ScenarioStillItem> scenarioStills = getScenarioStills(characterId, scenarioId);

        for (ScenarioStillItem block : scenarioStills) {
            if (block.getStillId().equals(scenarioStillId)) {
                return block;
            }
        }
        return null;
    }

    /**
     * 指定したアルバムアイテムをリストから検索します。
     * @param characterId  検索するキャラクターのID
     * @param albumId         検索するアルバムのID
     * @return  入力されたIDと一致するアルバムアイテムを返します。
     *          見つからない場合nullが返されます。
     */
    public PhotoAlbumItem findPhotoAlbum(String characterId, String albumId) {
        // Albums are identified by their scenario product id, the same field name that scenarios
        // use.
        List<PhotoAlbumItem> photoAlbums = getPhotoAlbums(characterId);

        if (photoAlbums != null) {
            for (PhotoAlbumItem album : photoAlbums) {
                if (album.getScenarioProductId().equals(albumId)) {
                    return album;
                }
            }
            return null;
        }
        else {
            return null;
        }
    }

    /**
     * 指定した写真アイテムを写真リストから検索します。
     * @param characterId  検索するキャラクターのID
     * @param albumId      検索するアルバムのID
     * @param albumStillId    検索する写真ID
     * @return  入力されたIDと一致する写真アイテムを返します。
     *          見つからない場合nullが返されます。
     */
    public PhotoAlbumStillItem findPhotoAlbumStillItem(String characterId, String albumId, String albumStillId) {
        // getPhotoAlbumStills returns an empty list when the character or album is missing, so the
        // result is then null.
        List<PhotoAlbumStillItem> photoAlbumStills = getPhotoAlbumStills(characterId, albumId);

        for (PhotoAlbumStillItem block : photoAlbumStills) {
            if (block.getStillId().equals(albumStillId)) {
                return block;
            }
        }
        return null;
    }

    /**
     * 招待状の写真リストから指定した写真アイテムを検索します。
     * @param stillId   検索する写真ID
     * @return  入力されたIDと一致する写真アイテムを返します。
     *          見つからない場合nullが返されます。
     */
    public InvitationBasicStillItem findInvitationBasicStill(String stillId) {
        // Searches only the invitation's primary stills; findInvitationExtraStill covers the
        // secondary list.
        List<InvitationBasicStillItem> photoAlbumStills = getInvitation().getPrimaryStills();

        for (InvitationBasicStillItem block : photoAlbumStills) {
            if (block.getStillId().equals(stillId)) {
                return block;
            }
        }
        return null;
    }

    /**
     * 招待状の追加写真リストから指定した写真アイテムを検索します。
     * @param stillId   検索する写真ID
     * @return  入力されたIDと一致する写真アイテムを返します。
     *          見つからない場合nullが返されます。
     */
    public InvitationBasicStillItem findInvitationExtraStill(String stillId) {
        // Same search as findInvitationBasicStill, but over the secondary stills.
        List<InvitationBasicStillItem> photoAlbumStills = getInvitation().getSecondaryStills();

        for (InvitationBasicStillItem block : photoAlbumStills) {
            if (block.getStillId().equals(stillId)) {
                return block;
            }
        }
        return null;
    }

    /**
     * 全てのキャラクターからシナリオアイテムを検索します。（キャラクターIDは関係なく、）
     * @param scenarioId   検索するシナリオのID
     * @return  入力されたIDと一致するシナリオアイテムを返します。
     *          見つからない場合nullが返されます。
     */
    public ScenarioItem findScenarioInAll(String scenarioId) {
        // Searches characters in list order and, inside each, scenarios in order; the first
        // scenario with the id is returned even if another character also has it.
        if (characters == null || characters.size() == 0) {
            return null;
        }
        else {
            for (int i = 0; i < characters.size(); i++) {
                for (int j = 0; j < characters.get(i).getScenarios().size(); j++) {
                    ScenarioItem scenario = characters.get(i).getScenarios().get(j);
                    if (scenario.getScenarioProductId().equals(scenarioId)) {
                        return scenario;
                    }
                }
            }
            return null;
        }
    }

    /**
     * 全てのキャラクターからアルバムアイテムを検索します。（キャラクターIDは関係なく、）
     * @param albumId         検索するアルバムのID
     * @return  入力されたIDと一致するアルバムアイテムを返します。
     *          見つからない場合nullが返されます。
     */
    public PhotoAlbumItem findPhotoAlbumInAll(String albumId) {
        // Same order as findScenarioInAll: the first album with the id across all characters wins.
        if (characters == null || characters.size() == 0) {
            return null;
        }
        else {
            for (int i = 0; i < characters.size(); i++) {
                for (int j = 0; j < characters.get(i).getPhotoAlbums().size(); j++) {
                    PhotoAlbumItem block = characters.get(i).getPhotoAlbums().get(j);
                    if (block.getScenarioProductId().equals(albumId)) {
                        return block;
                    }
                }
            }
            return null;
        }
    }

    /**
     * 全てのキャラクターのシナリオから指定した写真を探し、既読にします。
     * @param photoId     検索する写真のID
     * @return  見つかった場合true、見つからなかった場合falseを返します。
     */
    public boolean markStillReadById(String photoId) {
        // Sets the lock flag to 1 on the first still whose id matches, searched across all
        // characters and scenarios; later stills with the same id are left unchanged.
        for (CharacterItem character : characters) {
            for (ScenarioItem scenario : character.getScenarios()) {
                for (ScenarioStillItem still : scenario.getStills()) {
                    if (still.getStillId().equals(photoId)) {
                        still.setLockFlg(1);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * キャラクターIDをキーにして該当するキャラクターのシナリオを全て取得します。
     * @param characterId  取得されるシナリオのキャラクターのID
     * @return   該当するキャラクターのシナリオを全て返します。
     */
    public List<ScenarioItem> getScenarios(String characterId) {
        // When a character matches, its own list object is returned, so changes made through it
        // alter the cached data; otherwise a new empty list is returned.
        List<ScenarioItem> scenarios = new ArrayList<ScenarioItem>();
        if (characters == null || characters.size() == 0) {
            return scenarios;
        }
        for (CharacterItem character : characters) {
            if (character.getCharacterId().equals(characterId)) {
                // The first character with the id wins.
                scenarios = character.getScenarios();
                break;
            }
        }
        return scenarios;
    }

    /**
     * 新着フラグを返します。
     * @return   ニュースのうちのいずれかにNEWがついたらtrueに、全てNEWがついていなかったらfalseを返します。
     */
    public boolean hasNewNews() {
        // An unread flag of 0 counts as new; for example, flags [1, 0, 1] give true and [1, 1]
        // give false.
        for (NewsItem newsItem : news) {
            if (newsItem.getUnReadFlg() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * キャラクターIDをキーにして該当するキャラクターのシナリオ写真を全て取得します。
     * @param characterId  取得されるシナリオのキャラクターのID
     * @param scenarioId       取得するシナリオのID
     * @return   該当するキャラクターのシナリオ写真を全て返します。
     */
    public List<ScenarioStillItem> getScenarioStills(String characterId, String scenarioId) {
        // getScenarios never gives null here, so an unknown character falls through to the empty
        // list at the end.
        List<ScenarioItem> scenarios = getScenarios(characterId);

        if (scenarios != null) {
            for (ScenarioItem scenario : scenarios) {
                if (scenario.getScenarioProductId().equals(scenarioId)) {
                    return scenario.getStills();
                }
            }
            // The empty list is a new object each time, so additions to it are not stored
            // anywhere.
            return new ArrayList<ScenarioStillItem>();
        }
        else {
            return new ArrayList<ScenarioStillItem>();
        }
    }

    /**
     * キャラクターIDをキーにして該当するキャラクターの写真アルバムを全て取得します。
     * @param characterId  取得したい写真のキャラクターのID
     * @return   該当するキャラクターの写真アルバムを全て返します。
     */
    public List<PhotoAlbumItem> getPhotoAlbums(String characterId) {
        // Same first-match rule as getScenarios, but it returns from inside the loop instead of
        // using break.
        if (characters == null || characters.size() == 0) {
            return new ArrayList<PhotoAlbumItem>();
        }
        for (CharacterItem character : characters) {
            if (character.getCharacterId().equals(characterId)) {
                return character.getPhotoAlbums();
            }
        }
        return new ArrayList<PhotoAlbumItem>();
    }

    /**
     * キャラクターIDをキーにして該当する写真アルバムの写真を全て取得します。
     * @param characterId  取得したい写真のキャラクターのID
     * @param albumId         取得する写真アルバムのID
     * @return   該当する写真アルバムの写真を全て返します。
     */
    public List<PhotoAlbumStillItem> getPhotoAlbumStills(String characterId, String albumId) {
        // Two-level lookup: getPhotoAlbums picks the character, then this loop picks the album by
        // product id.
        List<PhotoAlbumItem> photoAlbums = getPhotoAlbums(characterId);

        if (photoAlbums != null) {
            for (PhotoAlbumItem album : photoAlbums) {
                if (album.getScenarioProductId().equals(albumId)) {
                    return album.getStills();
                }
            }
            return new ArrayList<PhotoAlbumStillItem>();
        }
        else {
            return new ArrayList<PhotoAlbumStillItem>();
        }
    }

    /**
     * アルバムのバリュー値を返します。
     * @param characterId  取得したい写真のキャラクターのID
     * @param albumId         取得する写真アルバムのID
     * @return   アルバムが見つかった場合はバリュー値を、見つからなかった場合0を返します。
     */
    public int getPhotoAlbumValue(String characterId, String albumId) {
        // Returns the album's purchase flag, or 0 for an unknown character or album, so "missing"
        // and a flag of 0 look the same to callers.
        PhotoAlbumItem item = findPhotoAlbum(characterId, albumId);
        return item != null ? item.getPurchaseFlg() : 0;
    }

    /**
     * アルバム内の写真のバリュー値を返します。
     * @param characterId  取得したい写真のキャラクターのID
     * @param albumId         取得する写真アルバムのID
     * @param albumStillId    取得する写真のID
     * @return  写真アイテムが見つかった場合は写真のバリュー値を、見つからなかった場合0を返します。
     */
    public int getPhotoAlbumStillValue(String characterId, String albumId, String albumStillId) {
        // Returns the still's unread flag, or 0 when any of the three ids does not match, which
        // also looks like "unread" to hasNewContents-style checks.
        PhotoAlbumStillItem item = findPhotoAlbumStillItem(characterId, albumId, albumStillId);
        return item != null ? item.getUnreadFlg() : 0;
    }
    /**
     * 組み込まれている招待状を取得します。
     * @return  組み込まれている招待状を返します。
     */
    public InvitationBasicItem getInvitation() {
        return invitation;
    }

    /**
     * 組み込まれているニュースを取得します。
     * @return  組み込まれているニュースを返します。
     *          存在しない場合空のリストを返します。
     */
    public List<NewsItem> getNews() {
        // The null fallback is a fresh list, so callers can iterate safely, but anything added to
        // it is lost.
        if (news == null) {
            return new ArrayList<NewsItem>();
        }
        else {
            return news;
        }
    }

    /**
     * 組み込まれているキャラクターを取得します。
     * @return  組み込まれているキャラクターを返します。
     */
    public List<CharacterItem> getCharacters() {
        // Unlike getNews, there is no empty-list fallback: if a null list was set, null is
        // returned and findCharacter's loop would fail.
        return characters;
    }

    /**
     * 組み込まれているFAQsを取得します。
     * @return  組み込まれているFAQsを返します。
     *          存在しない場合空のリストを返します。
     */
    public List<FrequentlyAskedQuestionsItem> getFaqs() {
        // Same null-to-empty rule as getNews.
        if (faqs == null) {
            return new ArrayList<FrequentlyAskedQuestionsItem>();
        }
        else {
            return faqs;
        }
    }

    /**
     * 組み込まれているスタートアップガイドを取得します。
     * @return  組み込まれているスタートアップガイドを返します。
     *          存在しない場合空のリストを返します。
     */
    public List<StartupGuideItem> getStartupGuides() {
        // Same null-to-empty rule as getNews.
        if (startupGuides == null) {
            return new ArrayList<StartupGuideItem>();
        }
        else {
            return startupGuides;
        }
    }

    /**
     * 組み込まれている招待状を設定します。
     */
    public void setInvitation(InvitationBasicItem invitation) {
        this.invitation = invitation;
    }

    /**
     * メタデータのバージョンを設定します。
     */
    public void setMetaDataVersion(String metaDataVersion) {
        this.metaDataVersion = metaDataVersion;
    }

    /**
     * 組み込まれているニュースを設定します。
     */
    public void setNews(List<NewsItem> items) {
        news = items;
    }

    /**
     * 組み込まれているスタートアップガイドを設定します。
     */
    public void setStartupGuides(List<StartupGuideItem> startupGuides) {
        this.startupGuides = startupGuides;
    }

    /**
     * 組み込まれているFAQsを設定します。
     */
    public void setFaqs(List<FrequentlyAskedQuestionsItem> faqs) {
        this.faqs = faqs;
    }

    /**
     * 最小アプリバージョンを設定します。
     */
    public void setMinAppVersion(String minAppVersion) {
        this.minAppVersion = minAppVersion;
    }

    /**
     * 組み込まれているキャラクターを設定します。
     */
    public void setCharacters(List<CharacterItem> characters) {
        // Stores the caller's reference as-is; later changes to that list show up in every lookup.
        this.characters = characters;
    }

    /**
     * ニュースIDのリストを設定します。
     */
    public void setNewsIds(List<String> newsIds) {
        this.newsIds = newsIds;
    }

    /**
     * スチルIDのリストを設定します。
     */
    public void setStillIds(List<String> stillIds) {
        this.stillIds = stillIds;
    }

    /**
     * キャラホーム画像を設定します。
     */
    public void setCharaHomes(List<CharaHomeItem> charaHomes) {
        this.charaHomes = charaHomes;
    }

    /**
     * ニュースIDのリストを取得します。
     */
    public List<String> getNewsIds() {
        // Null becomes a new empty list, for example after applyPending copies a null staged
        // value.
        if (newsIds == null) {
            return new ArrayList<String>();
        }
        else {
            return newsIds;
        }
    }

    /**
     * スチルIDのリストを取得します。
     */
    public List<String> getStillIds() {
        // Same null-to-empty rule as getNewsIds.
        if (stillIds == null) {
            return new ArrayList<String>();
        }
        else {
            return stillIds;
        }
    }

    /**
     * 指定したシナリオを再生済みにします。
     * @param scenarioId   検索するシナリオのID
     * @return  見つかった場合true、見つからなかった場合falseを返します。
     */
    public boolean markScenarioPlayed(String scenarioId) {
        // Sets the unread flag of the first scenario with the id to 1 and stops; it returns false
        // when no character has it.
        for (CharacterItem character : characters) {
            for (ScenarioItem scenario : character.getScenarios()) {
                if (scenario.getScenarioProductId().equals(scenarioId)) {
                    scenario.setUnReadFlg(1);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * 指定した写真のチェックボックスをOnにします。
     * @param scenarioId   検索するシナリオのID
     * @param stillId     検索する写真のID
     */
    public void markScenarioStillRead(String scenarioId, String stillId) {
        // The scenario id must exist in some character, because the result is used without a null
        // check; stillId must be non-null, because equals is called on it.
        ScenarioItem scenario = findScenarioInAll(scenarioId);

        if (scenario.getStills() == null || scenario.getStills().size() == 0) {
            return;
        }
        // Unlike markStillReadById, this does not stop at the first hit: every still in the
        // scenario with the id gets lock flag 1.
        for (ScenarioStillItem still : scenario.getStills()) {
            if (stillId.equals(still.getStillId())) {
                still.setLockFlg(1);
            }
        }
    }

    /**
     * 指定したキャラクターに写真アルバムがあるか確認します。
     * @param characterId  調べるキャラクタのID
     * @return  アルバムがあればtrueを、なければfalseを返します。
     */
    public boolean hasPhotoAlbum(String characterId) {
        // findCharacter never returns null, so for an unknown id the answer depends on the album
        // list of an empty CharacterItem.
        CharacterItem character = findCharacter(characterId);

        if (character != null) {
            if (character.getPhotoAlbums().size() > 0)
                return true;
        }
        return false;
    }

    /**
     * 指定したキャラクターIDから該当するキャラクターアイテムを取得します
     */
    public CharacterItem findCharacter(String characterId) {
        // Uses getCharacters(), which has no null fallback, so a null characters list is not
        // handled here.
        for (CharacterItem character : getCharacters()) {
            if (character.getCharacterId().equals(characterId)) {
                return character;
            }
        }
        // A new empty item is returned instead of null, so callers can chain getters; it is not
        // added to the list.
        return new CharacterItem();
    }

    /**
     * 指定したキャラクターに新しいコンテンツがあるか確認します。
     * @param characterId  調べるキャラクタのID
     * @return  新しいシナリオ写真またはアルバム写真があればtrueを返します。
     */
    public boolean hasNewContents(String characterId) {
        // Only the character with the given id is examined, but the loop keeps going after it in
        // case the id appears again.
        for (CharacterItem character : characters) {
            if (character.getCharacterId().equals(characterId)) {
                for (ScenarioItem scenario : character.getScenarios()) {
                    for (ScenarioStillItem still : scenario.getStills()) {
                        // A scenario still counts as new only when its unread flag is 0 and its
                        // lock flag is non-zero; for example, unread 0 and lock 1 is new, while
                        // unread 0 and lock 0 is not.
                        if (still.getUnReadFlg() == 0 && still.getLockFlg() != 0) {
                            return true;
                        }
                    }
                }
                for (PhotoAlbumItem album : character.getPhotoAlbums()) {
                    // Album stills count only in purchased albums, and there an unread flag of 0
                    // alone is enough; the lock flag is ignored.
                    if (album.isPurchased()) {
                        for (PhotoAlbumStillItem still : album.getStills()) {
                            if (still.getUnreadFlg() == 0) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 全てのキャラクターと招待状に新しいコンテンツがあるか確認します。
     * @return  新しいコンテンツがあればtrueを返します。
     */
    public boolean hasNewItems() {
        // Gives the same answer as hasNewContentsInAll() || hasNewInvitationStills(), checked in
        // that order and stopping at the first hit.
        for (CharacterItem character : characters) {
            for (ScenarioItem scenario : character.getScenarios()) {
                for (ScenarioStillItem still : scenario.getStills()) {
                    if (still.getUnReadFlg() == 0 && still.getLockFlg() != 0) {
                        return true;
                    }
                }
            }
            for (PhotoAlbumItem album : character.getPhotoAlbums()) {
                if (album.isPurchased()) {
                    for (PhotoAlbumStillItem still : album.getStills()) {
                        if (still.getUnreadFlg() == 0) {
                            return true;
                        }
                    }
                }
            }
        }
        // Invitation stills use the same rule as scenario stills: unread 0 with a non-zero lock
        // flag.
        for (InvitationBasicStillItem still : invitation.getPrimaryStills()) {
            if (still.getUnReadFlg() == 0 && still.getLockFlg() != 0) {
                return true;
            }
        }
        for (InvitationBasicStillItem still : invitation.getSecondaryStills()) {
            if (still.getUnReadFlg() == 0 && still.getLockFlg() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 全てのキャラクターに新しいコンテンツがあるか確認します。
     * @return  新しいシナリオ写真またはアルバム写真があればtrueを返します。
     */
    public boolean hasNewContentsInAll() {
        // Same rules as hasNewContents, applied to every character instead of one id.
        for (CharacterItem character : characters) {
            for (ScenarioItem scenario : character.getScenarios()) {
                for (ScenarioStillItem still : scenario.getStills()) {
                    if (still.getUnReadFlg() == 0 && still.getLockFlg() != 0) {
                        return true;
                    }
                }
            }
            for (PhotoAlbumItem album : character.getPhotoAlbums()) {
                if (album.isPurchased()) {
                    for (PhotoAlbumStillItem still : album.getStills()) {
                        if (still.getUnreadFlg() == 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 招待状に新しい写真があるか確認します。
     * @return  新しい写真があればtrueを返します。
     */
    public boolean hasNewInvitationStills() {
        // Primary stills are checked before secondary ones; either list can make the result true.
        for (InvitationBasicStillItem still : invitation.getPrimaryStills()) {
            if (still.getUnReadFlg() == 0 && still.getLockFlg() != 0) {
                return true;
            }
        }
        for (InvitationBasicStillItem still : invitation.getSecondaryStills()) {
            if (still.getUnReadFlg() == 0 && still.getLockFlg() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * ロード完了時の処理です。
     * オブジェクトにActivityがセットされていること。
     */
    public void onLoadFinished() {

        // Set before navigating, so screens opened below already see isDataLoaded() as true.
        dataLoaded = true;

        // Requires activity to be set, because it is dereferenced here before being cleared at the
        // end.
        if (activity.isFirstStarting()) {
            // ****************** 初回起動の時用処理 *******************

            // 再読み込みではなく画面遷移する
            activity.getConfig().debugLog("LoadDataManager", "初回起動の時：画面遷移「初回起動データ読込画面」");
            // The downloaded preference is written only in the two navigating branches; a reload
            // after the first start writes nothing and does not navigate.
            GlobalPreferences.getInstance().putDefaultString("pref_key_loading_data_downloaded", "true");

            // The cast is used as a type test: an InitialDataLoadActivity gets the mypage button,
            // and on ClassCastException the Activity is treated as a MyPageActivity instead.
            try {
                ((InitialDataLoadActivity)activity).setupMypageButton();
            } catch (ClassCastException cce) {
                cce.printStackTrace();

                ((MyPageActivity)activity).setupBackButton();
            }
        }
        else if (!isReload) {
            // ****************** 初回以外で再読込以外の処理 *******************

            // 再読み込みで無ければ画面遷移する
            activity.getConfig().debugLog("LoadDataManager", "初回以外で再読込以外の時：画面遷移「マイページ」");
            // On a normal, non-reload start the Activity must be a MyPageActivity to get its back
            // button; any other type only prints the cast trace.
            GlobalPreferences.getInstance().putDefaultString("pref_key_loading_data_downloaded", "true");

            try {
                ((MyPageActivity)activity).setupBackButton();
            } catch (ClassCastException cce) {
                cce.printStackTrace();
            }
        }

        // Dropping the reference keeps the manager from holding a finished Activity; any later
        // load step needs startLoad or restartLoad to set it again.
        activity = null;
    }

    /** 通信状況に応じてメタデータの取得、または未接続時の処理を行う */
    final void loadData() {
        // The access time and the connect total are updated on every loadData call, whether or not
        // the network is up.
        GlobalPreferences pref = GlobalPreferences.getInstance();
        pref.touchLastAccessTime();
        pref.incrementConnectTotal();

        // 通信状況取得
        if (!SgpUtility.isNetworkConnected(activity)) {
            // Offline, the version gate comes first; a null or unparsable minimum version never
            // blocks, because isVersionBelow then returns false.
            if (isVersionBelow(minAppVersion, activity.getConfig().getVersionCode())) {
                // バージョンが足りなければアプリの更新を行ってもらう
                showNewVersionDialog(activity);
            } else{
                // An offline reload only bumps the offline counter; no dialog is shown and the
                // load sequence stops here.
                if (isReload) {
                    // 再読み込み
                    pref.incrementOfflineCount();
                }
                else {

                    // isOffline means no data was ever downloaded, so the user is offered a retry
                    // instead of proceeding without data.
                    if (isOffline) {
                        SgpUtility.showDialogWithButtons(activity, new LoadDataManagerOfflineRetryListener(this),
                                networkErrorMessage, null, retryButtons);
                    }
                    else {
                        // オフライン
                        pref.incrementOfflineCount();

                        // そのまま遷移
                        MigrationManager mm = new MigrationManager();
                        // With earlier data available, an offline start goes on to migration and
                        // leaves the network steps out.
                        mm.runMigration(activity);
                    }
                }
            }
        }
        else {
            // The second argument is true for a normal start and false for a reload; each download
            // step below passes the same !isReload value.
            new MetadataInfoApi(activity)
                .load(metadataListener, !isReload);
        }
    }

    /** メタデータロードリスナ */
    MetadataInfoApi.OnMetadataLoadFinishedListener metadataListener = new LoadDataManagerMetadataLoadListener(this);

    // 以下の各ロード処理は、対象が無ければ次の処理へ進み、あればダウンロード完了後のリスナから次へ進む

    /** キャラクター画像をロードします */
    final void loadCharacterImages() {
        // When no characters are pending, the three character-based steps fall through one after
        // another to loadNewsContents.
        if (pendingCharacters == null || pendingCharacters.size() == 0) {
            loadScenarioImages();
            return;
        }

        // The list is copied into a CharacterItem array sized to the pending count for the task's
        // execute call.
        new CharactersImageDownloadTask(activity, !isReload, new LoadDataManagerCharacterImageListener(this))
            .execute(Arrays.asList(pendingCharacters.toArray()).toArray(new CharacterItem[pendingCharacters.size()]));
    }

    /** シナリオ画像をロードします */
    final void loadScenarioImages() {
        // Uses the same pending characters as the character image step, but wrapped in a single
        // DownloadRequest.
        if (pendingCharacters == null || pendingCharacters.size() == 0) {
            loadPhotoAlbumImages();
            return;
        }

        new ScenarioImageDownloadTask(activity,
                                      !isReload,
                                      new LoadDataManagerScenarioImageListener(this))
            .execute(new DownloadRequest[] { new DownloadRequest(pendingCharacters) });
    }

    /** アルバム画像をロードします */
    final void loadPhotoAlbumImages() {
        // Last of the steps driven by pendingCharacters; news follows.
        if (pendingCharacters == null || pendingCharacters.size() == 0) {
            loadNewsContents();
            return;
        }

        new PhotoAlbumImageDownloadTask(activity,
                                        !isReload,
                                        new LoadDataManagerPhotoAlbumImageListener(this))
            .execute(new DownloadRequest[] { new DownloadRequest(pendingCharacters) });
    }

    /** ニュースコンテンツをロードします */
    final void loadNewsContents() {
        if (pendingNews == null || pendingNews.size() == 0) {
            loadFaqImages();
            return;
        }

        // The pending news list itself is passed to the API together with the listener that moves
        // the sequence on.
        new NewsContentsApi(activity).loadNews(new LoadDataManagerNewsContentsListener(this), pendingNews, !isReload);
    }

    /** FAQ画像をロードします */
    final void loadFaqImages() {
        // After FAQ images the sequence goes to startup guide images; nothing in this class calls
        // loadFaqContents.
        if (pendingFaqs == null || pendingFaqs.size() == 0) {
            loadStartupGuideImages();
            return;
        }

        // The list is copied into a typed array sized to the pending count.
        FrequentlyAskedQuestionsItem[] faqs =
            Arrays.asList(pendingFaqs.toArray()).toArray(new FrequentlyAskedQuestionsItem[pendingFaqs.size()]);
        new FaqImageDownloadTask(activity,
                                 !isReload,
                                 new LoadDataManagerFaqImageListener(this)).execute(faqs);
    }

    /** FAQコンテンツをロードします */
    final void loadFaqContents() {
        // Skips to the same next step as loadFaqImages, so both FAQ steps lead on to startup guide
        // images.
        if (pendingFaqs == null || pendingFaqs.size() == 0) {
            loadStartupGuideImages();
            return;
        }

        new FaqContentsApi(activity).fetchFaqsFromServer(new LoadDataManagerFaqContentsListener(this), pendingFaqs, !isReload);
    }

    /** スタートアップガイド画像をロードします */
    final void loadStartupGuideImages() {
        // The startup guide steps lead to the invitation step when nothing is pending.
        if (pendingStartupGuides == null || pendingStartupGuides.size() == 0) {
            loadInvitationImage();
            return;
        }

        StartupGuideItem[] guides =
            Arrays.asList(pendingStartupGuides.toArray()).toArray(new StartupGuideItem[pendingStartupGuides.size()]);
        new StartupGuideImageDownloadTask(activity,
                                          !isReload,
                                          new LoadDataManagerStartupGuideImageListener(this)).execute(guides);
    }

    /** スタートアップガイドコンテンツをロードします */
    final void loadStartupGuideContents() {
        // Same skip target as loadStartupGuideImages.
        if (pendingStartupGuides == null || pendingStartupGuides.size() == 0) {
            loadInvitationImage();
            return;
        }

        new StartupGuideContentsApi(activity).fetchStartupGuidesFromServer(new LoadDataManagerStartupGuideContentsListener(this),
                pendingStartupGuides, !isReload);
    }

    /** 招待状画像をロードします */
    final void loadInvitationImage() {
        // The invitation is a single item, so only null counts as nothing pending.
        if (pendingInvitation == null) {
            loadCharaHomeImages();
            return;
        }

        new InvitationImageDownloadTask(activity,
                                        !isReload,
                                        new LoadDataManagerInvitationImageListener(this))
            .execute(new InvitationBasicItem[] { pendingInvitation });

    }

    /** キャラクターホーム画像をロードします */
    final void loadCharaHomeImages() {
        // Chara homes are the last download step before local files.
        if (pendingCharaHomes == null || pendingCharaHomes.size() == 0) {
            loadLocalFiles();
            return;
        }

        // The list is copied into a typed array sized to the pending count.
        CharaHomeItem[] charaHomes =
            Arrays.asList(pendingCharaHomes.toArray()).toArray(new CharaHomeItem[pendingCharaHomes.size()]);
        new CharaHomeImageDownloadTask(activity,
                                       !isReload,
                                       new LoadDataManagerCharaHomeImageListener(this)).execute(charaHomes);
    }

    /** 必要ならファイルをアンパックし、バージョンを確認してユーザーデータの同期へ進みます */
    final void loadLocalFiles() {
        // With enough storage the files are moved in the background, and the version check and
        // sync are left to the move listener; without enough storage the move is skipped and the
        // check runs here.
        if (FileUtils.hasEnoughStorage(activity)) {
            FileUtils.moveFilesInBackground(activity, new LoadDataManagerFileMoveListener(this));
        }
        else {
            // An app version below the minimum stops the sequence at the update dialog, so user
            // data is not synced.
            if (isVersionBelow(minAppVersion, activity.getConfig().getVersionCode())) {
                showNewVersionDialog(activity);
            }
            else {
                syncUserDataRequest();
            }
        }
    }

    /** ユーザーデータの同期をユーザーデータ同期APIにリクエストします */
    final void syncUserDataRequest() {
        // The final network request of the sequence; its listener receives this manager.
        new UserDataSyncApi(activity).requestSync(new LoadDataManagerUserDataSyncListener(this), !isReload);
    }

    /**
     * 接続回数をユーザーステータスとして登録します。
     */
    final void incrementConnectCount() {
        // Sends the preference's connect status text as the "connectCnt" user status.
        GlobalPreferences pref = GlobalPreferences.getInstance();
        String statusText = pref.getConnectStatusText();

        // Uses the application context rather than the Activity itself.
        UserStatusRegistrationApi api = new UserStatusRegistrationApi(activity.getApplicationContext());
        api.registerStatus("connectCnt", statusText);
    }

    /**
     * オプションを保存します。
     * @param option       保存するオプション
     * @param ids          保存する値
     */
    public void saveOption(String option, String ids) {
        // Delegates to the Option singleton; this manager keeps no copy of the value.
        Option optionClass = Option.getInstance();
        optionClass.setFullName(option, ids);
    }

    //文字列「true」と「false」へ変換
    private String toBoolString(int flg) {
        // Only exactly 1 maps to "true"; every other value, including negatives, maps to "false".
        String ret = "true";
        if(1 != flg){
            ret = "false";
        }
        return ret;
    }

    /** 保留中のデータを反映します */
    final void applyPending() {
        // メタデータ
        setMetaDataVersion(pendingMetaDataVersion);
        // アプリアップデート
        setMinAppVersion(pendingAppVersion);

        // キャラクター
        setCharacters(pendingCharacters);

        // 招待状
        setInvitation(pendingInvitation);

        // ニュース
        setNews(pendingNews);

        // スタートアップガイド
        setStartupGuides(pendingStartupGuides);

        // FAQ
        setFaqs(pendingFaqs);

        // Like the setters above, these copy references only; a null staged value replaces the
        // current one with null, and getters such as getNewsIds and getStillIds then fall back to
        // empty lists.
        setNewsIds(pendingFaqIds);
        setStillIds(pendingStillIds);
        setCharaHomes(pendingCharaHomes);
    }

    /** 保留中のデータを破棄します */
    final void clearPending() {
        // Clears only the staged fields; data already copied by applyPending keeps its references,
        // so calling applyPending and then clearPending keeps the new data.
        pendingMetaDataVersion = null;
        pendingAppVersion = null;
        pendingCharacters = null;
        pendingInvitation = null;
        pendingNews = null;
        pendingStartupGuides = null;
        pendingFaqs = null;
        pendingFaqIds = null;
        pendingStillIds = null;
        pendingCharaHomes = null;
    }

    /**
     * Staging fields that the download steps read and applyPending publishes; they sit apart from
     * the current data until applyPending runs.
     */
    String pendingMetaDataVersion;
    String pendingAppVersion;
    List<CharacterItem> pendingCharacters;
    InvitationBasicItem pendingInvitation;
    List<NewsItem> pendingNews;
    List<StartupGuideItem> pendingStartupGuides;
    List<FrequentlyAskedQuestionsItem> pendingFaqs;

    /**
     * Entry point for a normal start: it sets the Activity, the flags and the dialog texts, then
     * begins with loadData.
     */
    public void startLoad(BaseActivity eActivity) {
        activity = eActivity;

        // オフラインチェック
        if (!activity.isLoadingDataDownloaded()) {
            // isOffline is only ever set to true here, never back to false; only restartLoad
            // clears it.
            isOffline = true;
        }

        // 通常起動なので再ロードではない
        isReload = false;

        // ネットワークエラー用のダイアログの生成
        networkErrorMessage = activity.getConfig().getString("SGP_MSG_ERR_NETWORK");
        // A single retry caption, used as the button list of the offline retry dialog in loadData.
        retryButtons = new String[] {
            activity.getConfig().getString("SGP_CAPTION_RERTY")
        };

        // loadData reads activity, isReload and isOffline, so all three must be assigned before
        // this call.
        loadData();
    }

    /**
     * Reload entry point: it uses the same sequence but with isReload true, so an offline reload
     * only counts and stops, and onLoadFinished does not navigate.
     */
    public void restartLoad(BaseActivity eActivity) {
        activity = eActivity;
        isOffline = false;
        isReload = true;

        // The texts can be null here because loadData shows the retry dialog only when isReload is
        // false.
        networkErrorMessage = null;
        retryButtons = null;

        loadData();
    }

    /**
     * バージョン番号の比較を行います
     * @param minAppVerStr   最小のバージョン
     * @param nCurVer        比較対象のバージョン
     * @return  minAppVerStrがnCurVerより大きければtrue、違えばfalseを返します。
     */
    public boolean isVersionBelow(String minAppVerStr, int nCurVer) {
        // Compares whole numbers only; for example, min "120" with current 110 gives true, min
        // "100" with 110 gives false, and "1.2" fails to parse, prints the trace and gives false.
        boolean result = false;

        // A null minimum, such as before any metadata is applied, never asks for an update.
        if (minAppVerStr != null) {
            try {
                int nMinAppVer = Integer.parseInt(minAppVerStr);

                if (nCurVer < nMinAppVer) {
                    result = true;
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }

        return result;
    }

    /**
     * アプリ更新を促すダイアログを表示します。
     * @param eActivity 受け取るActivity
     */
    public void showNewVersionDialog(BaseActivity eActivity) {
        // Reads its texts from the config for the given Activity, not the stored field, so it
        // works even when activity has been cleared.
        SgpConfig config = SgpConfig.getInstance(eActivity);
        String message = config.getString("SGP_MSG_INFO_USE_NEW_VERSION");
        String caption = config.getNewVersionCaption();
        // The listener receives both this manager and the Activity.
        SgpUtility.showDialogWithTitle(eActivity, new LoadDataManagerNewVersionDialogListener(this, eActivity), message, caption);
    }
}
