/*
 * Collects the user's progress from Option and LoadDataManager into one JSON document and saves it
 * through DatabaseManager as a sync record tagged with the given id. syncUserData is the only
 * public entry point: buildSyncJson assembles the user, scenario, photo, invitation and news
 * sections. The scenario and photo sections reach it through the scenarioData and photoData
 * fields, which loadScenarioAndPhotoData fills just before they are read. Each section builder
 * returns an empty object when its source is null or empty, or when it catches a JSONException, so
 * one missing section leaves the others intact.
 */
package com.solrodex.smap.common;

import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.InvitationBasicItem;
import com.solrodex.smap.item.InvitationBasicStillItem;
import com.solrodex.smap.item.NewsItem;
import com.solrodex.smap.item.PhotoAlbumItem;
import com.solrodex.smap.item.PhotoAlbumStillItem;
import com.solrodex.smap.item.ScenarioItem;
import com.solrodex.smap.item.ScenarioStillItem;
import com.solrodex.smap.item.UserDataSyncItem;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataManager {
    /**
     * Set by loadScenarioAndPhotoData and read by buildSyncJson straight afterwards; both fields
     * are replaced on every sync, not accumulated.
     */
    private JSONObject photoData;
    private JSONObject scenarioData;
    /**
     * Used as the auth code of each sync record exactly as given, including null.
     */
    private String userId = null;

    public UserDataManager(String id) {
        this.userId = id;
    }

    /**
     * Builds the payload and saves it in one call; the only state kept between calls is the two
     * section fields, which the next call overwrites.
     */
    public void syncUserData() {
        uploadSyncData(buildSyncJson());
    }

    /**
     * Wraps the JSON text in a record with the fixed key r2/user_data/sync/ and the user id as
     * auth code, then hands it to the DatabaseManager singleton for saving.
     */
    private void uploadSyncData(String jsonString) {
        UserDataSyncItem item = new UserDataSyncItem();
        item.setAuthCode(this.userId);
        item.setKey("r2/user_data/sync/");
        item.setValue(jsonString);
        DatabaseManager.getInstance().saveUserDataSync(item);
    }

    private String buildSyncJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("user", buildUserInfo());
            // Must run before the two puts below, because they read the fields it sets; without it
            // they would send data left over from an earlier call.
            loadScenarioAndPhotoData();
            json.put("scenario", this.scenarioData);
            json.put("photo", this.photoData);
            json.put("invitation", buildInvitationData());
            json.put("news", buildNewsData());
        } catch (JSONException e) {
            json = new JSONObject();
            e.printStackTrace();
        }
        return json.toString();
    }

    private JSONObject buildUserInfo() {
        JSONObject userJson;
        try {
            userJson = new JSONObject();
            userJson.put("first_name", Option.getInstance().getFirstName());
            userJson.put("last_name", Option.getInstance().getLastName());
            // The flag is sent as a string made by StringUtils.intToString, like every flag in the
            // other sections.
            userJson.put("prologue_comp_flg", StringUtils.intToString(LoadDataManager.getInstance().getCommonPrologue()));
        } catch (JSONException e) {
            e.printStackTrace();
            userJson = new JSONObject();
        }
        return userJson;
    }

    /**
     * Merges every character's scenario and photo entries into two flat maps keyed by product id;
     * when two characters share an id, the later character in the list overwrites the earlier one.
     * A null or empty character list, or characters with no entries, give empty objects rather
     * than null.
     */
    private void loadScenarioAndPhotoData() {
        Map<String, JSONObject> scenarioMap = null;
        Map<String, JSONObject> photoMap = null;
        List<CharacterItem> characters = LoadDataManager.getInstance().getCharacters();
        if (characters != null && characters.size() != 0) {
            scenarioMap = new HashMap();
            photoMap = new HashMap();
            for (CharacterItem character : characters) {
                scenarioMap.putAll(buildScenarioMap(character));
                photoMap.putAll(buildPhotoMap(character));
            }
        }
        if (scenarioMap == null || scenarioMap.size() == 0) {
            this.scenarioData = new JSONObject();
        } else {
            this.scenarioData = new JSONObject((Map) scenarioMap);
        }
        if (photoMap == null || photoMap.size() == 0) {
            this.photoData = new JSONObject();
        } else {
            this.photoData = new JSONObject((Map) photoMap);
        }
    }

    /**
     * Builds {productId: {purchased_flg, readend_flg, still: {stillId: {lock_flg, readend_flg}}}}
     * for one character. For example, scenario A with stills s1 and s2 yields one key A whose
     * still object holds keys s1 and s2. A JSONException anywhere drops all of this character's
     * entries and returns an empty map.
     */
    private Map<String, JSONObject> buildScenarioMap(CharacterItem character) {
        Map<String, JSONObject> jsonMap;
        try {
            jsonMap = null;
            if (character != null) {
                List<ScenarioItem> scenarios = character.getScenarios();
                if (scenarios != null && scenarios.size() != 0) {
                    jsonMap = new HashMap();
                    for (ScenarioItem scenario : scenarios) {
                        JSONObject jObj;
                        List<ScenarioStillItem> stills = scenario.getStills();
                        // Created for every scenario even when it has no stills, so the still key
                        // is then an empty object rather than missing; if a still id repeats, the
                        // last still wins.
                        Map<String, JSONObject> stillsJson = new HashMap();
                        if (stills != null && stills.size() != 0) {
                            for (ScenarioStillItem still : stills) {
                                jObj = new JSONObject();
                                jObj.put("lock_flg", StringUtils.intToString(still.getLockFlg()));
                                jObj.put("readend_flg", StringUtils.intToString(still.getUnReadFlg()));
                                stillsJson.put(still.getStillId(), jObj);
                            }
                        }
                        jObj = new JSONObject();
                        jObj.put("purchased_flg", StringUtils.intToString(scenario.getPurchaseFlg()));
                        jObj.put("readend_flg", StringUtils.intToString(scenario.getUnReadFlg()));
                        jObj.put("still", new JSONObject(stillsJson));
                        jsonMap.put(scenario.getScenarioProductId(), jObj);
                    }
                }
            }
            if (jsonMap == null || jsonMap.size() == 0) {
                jsonMap = new HashMap();
            }
        } catch (JSONException e) {
            jsonMap = new HashMap();
            e.printStackTrace();
        }
        return jsonMap;
    }

    /**
     * Same shape as the scenario map, except that photo stills carry only readend_flg and albums
     * have no album-level readend_flg; each album is keyed by getScenarioProductId.
     */
    private Map<String, JSONObject> buildPhotoMap(CharacterItem character) {
        Map<String, JSONObject> jsonMap;
        try {
            jsonMap = null;
            if (character != null) {
                List<PhotoAlbumItem> albums = character.getPhotoAlbums();
                if (albums != null && albums.size() != 0) {
                    jsonMap = new HashMap();
                    for (PhotoAlbumItem album : albums) {
                        JSONObject jObj;
                        List<PhotoAlbumStillItem> stills = album.getStills();
                        Map<String, JSONObject> stillsJson = new HashMap();
                        if (stills != null && stills.size() != 0) {
                            for (PhotoAlbumStillItem still : stills) {
                                jObj = new JSONObject();
                                jObj.put("readend_flg", StringUtils.intToString(still.getUnreadFlg()));
                                stillsJson.put(still.getStillId(), jObj);
                            }
                        }
                        jObj = new JSONObject();
                        jObj.put("purchased_flg", StringUtils.intToString(album.getPurchaseFlg()));
                        jObj.put("still", new JSONObject(stillsJson));
                        jsonMap.put(album.getScenarioProductId(), jObj);
                    }
                }
            }
            if (jsonMap == null || jsonMap.size() == 0) {
                jsonMap = new HashMap();
            }
        } catch (JSONException e) {
            jsonMap = new HashMap();
            e.printStackTrace();
        }
        return jsonMap;
    }

    /**
     * Produces {"basic": {"0": {...}, "1": {...}}}, with primary stills under 0 and secondary
     * stills under 1. A slot is left out when its list is null or empty, and basic is an empty
     * object when both are. If a JSONException is caught, the result is {} with no basic key at
     * all.
     */
    private JSONObject buildInvitationData() {
        Map<String, JSONObject> stillsJson;
        Map<String, JSONObject> invitation = new HashMap();
        try {
            InvitationBasicItem item = LoadDataManager.getInstance().getInvitation();
            stillsJson = null;
            if (item != null) {
                stillsJson = new HashMap();
                Map<String, JSONObject> stillsJson0 = buildInvitationStillsSlot0(item.getPrimaryStills());
                if (!(stillsJson0 == null || stillsJson0.size() == 0)) {
                    stillsJson.putAll(stillsJson0);
                }
                Map<String, JSONObject> stillsJson1 = buildInvitationStillsSlot1(item.getSecondaryStills());
                if (!(stillsJson1 == null || stillsJson1.size() == 0)) {
                    stillsJson.putAll(stillsJson1);
                }
            }
            if (stillsJson == null || stillsJson.size() == 0) {
                invitation.put("basic", new JSONObject());
            } else {
                invitation.put("basic", new JSONObject(stillsJson));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject(invitation);
    }

    /**
     * Returns null rather than an empty map for a null or empty list so the caller can skip the
     * slot; otherwise it wraps the stills, keyed by still id, under the single key 0.
     */
    private Map<String, JSONObject> buildInvitationStillsSlot0(List<InvitationBasicStillItem> stills) throws JSONException {
        if (stills == null || stills.size() == 0) {
            return null;
        }
        Map<String, JSONObject> stillsJson = new HashMap();
        for (InvitationBasicStillItem still : stills) {
            JSONObject jObj = new JSONObject();
            jObj.put("lock_flg", StringUtils.intToString(still.getLockFlg()));
            jObj.put("readend_flg", StringUtils.intToString(still.getUnReadFlg()));
            stillsJson.put(still.getStillId(), jObj);
        }
        if (stillsJson == null || stillsJson.size() == 0) {
            return null;
        }
        Map<String, JSONObject> ret = new HashMap();
        ret.put("0", new JSONObject(stillsJson));
        return ret;
    }

    /**
     * Same as slot 0 except that the stills go under key 1; the caller merges both maps, and their
     * distinct keys keep both slots.
     */
    private Map<String, JSONObject> buildInvitationStillsSlot1(List<InvitationBasicStillItem> stills) throws JSONException {
        if (stills == null || stills.size() == 0) {
            return null;
        }
        Map<String, JSONObject> stillsJson = new HashMap();
        for (InvitationBasicStillItem still : stills) {
            JSONObject jObj = new JSONObject();
            jObj.put("lock_flg", StringUtils.intToString(still.getLockFlg()));
            jObj.put("readend_flg", StringUtils.intToString(still.getUnReadFlg()));
            stillsJson.put(still.getStillId(), jObj);
        }
        if (stillsJson == null || stillsJson.size() == 0) {
            return null;
        }
        Map<String, JSONObject> ret = new HashMap();
        ret.put("1", new JSONObject(stillsJson));
        return ret;
    }

    /**
     * Maps each news id to its readend_flg. A null or empty list gives an empty object, and so
     * does a JSONException part-way through, which loses all news entries rather than just one.
     */
    private JSONObject buildNewsData() {
        try {
            List<NewsItem> news = LoadDataManager.getInstance().getNews();
            if (news != null && news.size() != 0) {
                Map<String, JSONObject> newsJson = new HashMap();
                for (NewsItem item : news) {
                    JSONObject jObj = new JSONObject();
                    jObj.put("readend_flg", StringUtils.intToString(item.getUnReadFlg()));
                    newsJson.put(item.getNewsId(), jObj);
                }
                if (!(newsJson == null || newsJson.size() == 0)) {
                    return new JSONObject(newsJson);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
}
