/*
 * Serializable record for one scenario as a purchasable product, gathering its identity,
 * character, price, type, progress, status and read and purchase flags with metadata for several
 * downloadable resources. Each resource is described by a key name plus, depending on the
 * resource, a URL, an update time and a file size: the outline, the story synopsis, the full
 * scenario data file and a lighter data file for the unpaid case. The scenario's still images hang
 * off it as a list of ScenarioStillItem. Callers fill it through setters; isTypeOne and
 * isPurchased compare the int fields with 1, and getStills replaces a missing list with an empty
 * one.
 */
package com.solrodex.smap.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * シナリオデータ
 */
public final class ScenarioItem implements Serializable {

    private String scenarioId; // シナリオID
    private String scenarioProductId; // シナリオ課金商品ID
    private String characterId; // キャラクターID
    private String characterName; // キャラクター名
    /**
     * Held as a float, so a price such as 0.1 is stored only approximately; toString does not
     * print it.
     */
    private float price; // 価格
    private String title; // タイトル
    private String characterThumbnail; //キャラクターサムネイル
    /**
     * isTypeOne compares this with 1; any other value is kept as given with no range check.
     */
    private int type; // シナリオタイプ
    /**
     * No range is enforced: setProgressRate stores any float, including negative or NaN values,
     * and getProgressRate returns it unchanged.
     */
    private float progressRate; // 進捗率
    /**
     * Public or hidden status per its setter's doc; stored as given.
     */
    private int status;
    private String outlineKeyName; // 概要キーネーム
    private String outlineUrl; // 概要URL
    /**
     * Starts at 0L, so getOutlineUpdate returns 0 until the setter runs; every other time and size
     * field below starts the same way.
     */
    private long outlineUpdate = 0L; // 概要更新日時
    private long outlineSize = 0L; // 概要ファイルサイズ
    /**
     * The synopsis resource uses the same key name, URL, update time and size layout as the
     * outline fields above.
     */
    private String storyKeyName; // あらすじキーネーム
    private String storyUrl; // あらすじURL
    private long storyUpdate = 0L; // あらすじ更新日時
    private long storySize = 0L; // あらすじファイルサイズ
    private String published; // 公開年月
    /**
     * Key name of the full scenario data file, paired with scenarioSqliteUpdate and
     * scenarioSqliteSize; the light trio below describes the variant for unpaid use in the same
     * shape but without a URL.
     */
    private String scenarioSqliteKeyName; // シナリオデータキーネーム
    private long scenarioSqliteUpdate = 0L; // シナリオデータ更新日時
    private long scenarioSqliteSize = 0L; // シナリオデータファイルサイズ
    /**
     * The light variant has its own key name, update time and size, set independently of the full
     * data file above.
     */
    private String scenarioSqliteLightKeyName; // シナリオデータ(非課金用)キーネーム
    private long scenarioSqliteLightUpdate = 0L; // シナリオデータ(非課金用)更新日時
    private long scenarioSqliteLightSize = 0L; // シナリオデータ(非課金用)ファイルサイズ
    /**
     * isPurchased treats only 1 as purchased; 0, 2 or a negative value all count as not purchased.
     */
    private int purchaseFlg; // 課金フラグ
    /**
     * Stored and returned as given; unlike the still item classes, this class offers no boolean
     * reader for it.
     */
    private int unReadFlg; // 未読フラグ
    /**
     * May stay null until setStills runs; getStills hides that from callers by returning an empty
     * list.
     */
    private List<ScenarioStillItem> stills;

    /**
     * シナリオ課金商品IDを取得します。
     *
     * @return シナリオ課金商品ID
     */
    public String getScenarioProductId() {
        return scenarioProductId;
    }

    /**
     * 進捗率を設定します。
     *
     * @param progressRate
     *            進捗率
     */
    public void setProgressRate(final float progressRate) {
        this.progressRate = progressRate;
    }

    /**
     * シナリオタイプを設定します。
     *
     * @param type
     *            シナリオタイプ
     */
    public void setType(final int type) {
        this.type = type;
    }

    /**
     * 概要更新日時を設定します。
     *
     * @param updated
     *            概要更新日時
     */
    public void setOutlineUpdate(final long updated) {
        outlineUpdate = updated;
    }

    /**
     * シナリオIDを設定します。
     *
     * @param scenarioId
     *            シナリオID
     */
    public void setScenarioId(final String scenarioId) {
        this.scenarioId = scenarioId;
    }

    /**
     * 静止画一覧を設定します。
     *
     * @param stills
     *            静止画一覧
     */
    public void setStills(final List<ScenarioStillItem> stills) {
        // Keeps the caller's list reference itself, not a copy, so later changes made by the
        // caller to that list show through getStills.
        this.stills = stills;
    }

    /**
     * キャラクターIDを取得します。
     *
     * @return キャラクターID
     */
    public String getCharacterId() {
        return characterId;
    }

    /**
     * 公開・非公開ステータスを設定します。
     *
     * @param status
     *            公開・非公開ステータス
     */
    public void setStatus(final int status) {
        this.status = status;
    }

    /**
     * 概要ファイルサイズを設定します。
     *
     * @param size
     *            概要ファイルサイズ
     */
    public void setOutlineSize(final long size) {
        outlineSize = size;
    }

    /**
     * シナリオ課金商品IDを設定します。
     *
     * @param productId
     *            シナリオ課金商品ID
     */
    public void setScenarioProductId(final String productId) {
        scenarioProductId = productId;
    }

    /**
     * キャラクターサムネイルURLを取得します。
     *
     * @return キャラクターサムネイルURL
     */
    public String getCharacterThumbnail() {
        return characterThumbnail;
    }

    /**
     * 課金フラグを設定します。
     *
     * @param flag
     *            課金フラグ
     */
    public void setPurchaseFlg(final int flag) {
        purchaseFlg = flag;
    }

    /**
     * あらすじ更新日時を設定します。
     *
     * @param updated
     *            あらすじ更新日時
     */
    public void setStoryUpdate(final long updated) {
        storyUpdate = updated;
    }

    /**
     * キャラクターIDを設定します。
     *
     * @param characterId
     *            キャラクターID
     */
    public void setCharacterId(final String characterId) {
        this.characterId = characterId;
    }

    /**
     * タイトルを取得します。
     *
     * @return タイトル
     */
    public String getTitle() {
        return title;
    }

    /**
     * 未読フラグを設定します。
     *
     * @param unReadFlg
     *            未読フラグ
     */
    public void setUnReadFlg(final int unReadFlg) {
        this.unReadFlg = unReadFlg;
    }

    /**
     * あらすじファイルサイズを設定します。
     *
     * @param size
     *            あらすじファイルサイズ
     */
    public void setStorySize(final long size) {
        storySize = size;
    }

    /**
     * キャラクターサムネイルURLを設定します。
     *
     * @param url
     *            キャラクターサムネイルURL
     */
    public void setCharacterThumbnail(final String url) {
        characterThumbnail = url;
    }

    /**
     * シナリオタイプを取得します。
     *
     * @return シナリオタイプ
     */
    public int getType() {
        return type;
    }

    /**
     * シナリオデータ更新日時を設定します。
     *
     * @param updated
     *            シナリオデータ更新日時
     */
    public void setScenarioSqliteUpdate(final long updated) {
        scenarioSqliteUpdate = updated;
    }

    /**
     * タイトルを設定します。
     *
     * @param title
     *            タイトル
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * シナリオタイプが1か否かを返します。
     *
     * @return true:シナリオタイプが1の場合
     *         false:シナリオタイプが1以外の場合
     */
    public boolean isTypeOne() {
        // True only for a type of exactly 1; for example, type 0 or 2 gives false.
        return type == 1;
    }

    /**
     * シナリオデータファイルサイズを設定します。
     *
     * @param size
     *            シナリオデータファイルサイズ
     */
    public void setScenarioSqliteSize(final long size) {
        scenarioSqliteSize = size;
    }

    /**
     * 概要キーネームを設定します。
     *
     * @param keyName
     *            概要キーネーム
     */
    public void setOutlineKeyName(final String keyName) {
        outlineKeyName = keyName;
    }

    /**
     * 進捗率を返します。
     *
     * @return 進捗率
     */
    public float getProgressRate() {
        return progressRate;
    }

    /**
     * シナリオデータ(非課金用)更新日時を設定します。
     *
     * @param updated
     *            シナリオデータ(非課金用)更新日時
     */
    public void setScenarioSqliteLightUpdate(final long updated) {
        scenarioSqliteLightUpdate= updated;
    }

    /**
     * 概要URLを設定します。
     *
     * @param url
     *            概要URL
     */
    public void setOutlineUrl(final String url) {
        outlineUrl = url;
    }

    /**
     * 概要キーネームを返します。
     *
     * @return 概要キーネーム
     */
    public String getOutlineKeyName() {
        return outlineKeyName;
    }

    /**
     * シナリオデータ(非課金用)のファイルサイズを設定します。
     *
     * @param size
     *            シナリオデータ(非課金用)のファイルサイズ
     */
    public void setScenarioSqliteLightSize(final long size) {
        scenarioSqliteLightSize = size;
    }

    /**
     * あらすじキーネームを設定します。
     *
     * @param keyName
     *            あらすじキーネーム
     */
    public void setStoryKeyName(final String keyName) {
        storyKeyName = keyName;
    }

    /**
     * 概要URLを取得します。
     *
     * @return 概要URL
     */
    public String getOutlineUrl() {
        return outlineUrl;
    }

    /**
     * あらすじURLを設定します。
     *
     * @param url
     *            あらすじURL
     */
    public void setStoryUrl(final String url) {
        storyUrl = url;
    }

    /**
     * 概要更新日時を取得します。
     *
     * @return 概要更新日時
     */
    public long getOutlineUpdate() {
        return outlineUpdate;
    }

    /**
     * 公開年月を設定します。
     *
     * @param published
     *            公開年月
     */
    public void setPublished(final String published) {
        this.published = published;
    }

    /**
     * 概要ファイルサイズを取得します。
     *
     * @return 概要ファイルサイズ
     */
    public long getOutlineSize() {
        return outlineSize;
    }

    /**
     * シナリオデータキーネームを設定します。
     *
     * @param keyName
     *            シナリオデータキーネーム
     */
    public void setScenarioSqliteKeyName(final String keyName) {
        scenarioSqliteKeyName = keyName;
    }

    /**
     * あらすじキーネームを取得します。
     *
     * @return あらすじキーネーム
     */
    public String getStoryKeyName() {
        return storyKeyName;
    }

    /**
     * シナリオデータ(非課金用)キーネームを設定します。
     *
     * @param keyName
     *            シナリオデータ(非課金用)キーネーム
     */
    public void setScenarioSqliteLightKeyName(final String keyName) {
        scenarioSqliteLightKeyName = keyName;
    }

    /**
     * あらすじURLを取得します。
     *
     * @return あらすじURL
     */
    public String getStoryUrl() {
        return storyUrl;
    }

    /**
     * あらすじ更新日時を取得します。
     *
     * @return あらすじ更新日時
     */
    public long getStoryUpdate() {
        return storyUpdate;
    }

    /**
     * あらすじファイルサイズを取得します。
     *
     * @return あらすじファイルサイズ
     */
    public long getStorySize() {
        return storySize;
    }

    /**
     * 公開・非公開ステータスを取得します。
     *
     * @return 公開・非公開ステータス
     */
    public int getStatus() {
        return status;
    }

    /**
     * シナリオデータ更新日時を取得します。
     *
     * @return シナリオデータ更新日時
     */
    public long getScenarioSqliteUpdate() {
        return scenarioSqliteUpdate;
    }

    /**
     * シナリオデータファイルサイズを取得します。
     *
     * @return シナリオデータファイルサイズ
     */
    public long getScenarioSqliteSize() {
        return scenarioSqliteSize;
    }

    /**
     * 課金フラグを返します。
     *
     * @return 課金フラグ
     */
    public int getPurchaseFlg() {
        return purchaseFlg;
    }

    /**
     * 課金されているか否かを取得します。
     *
     * @return true:課金されている
     * false:課金されていない
     */
    public boolean isPurchased() {
        // Exactly 1 means purchased; a flag of 0, or any value other than 1, returns false.
        return purchaseFlg == 1;
    }

    /**
     * Prints most fields in declaration order but leaves out characterName, price,
     * characterThumbnail, progressRate and stills; null strings appear as the text null.
     */
    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();
        builder.append("ScenarioItem [mScenarioId=");
        builder.append(scenarioId);
        builder.append(", mScenarioProductId = ");
        builder.append(scenarioProductId);
        builder.append(", mCharacterId=");
        builder.append(characterId);
        builder.append(", mTitle=");
        builder.append(title);
        builder.append(", mType=");
        builder.append(type);
        builder.append(", mOutlineKeyName=");
        builder.append(outlineKeyName);
        builder.append(", mOutlineUrl=");
        builder.append(outlineUrl);
        builder.append(", mOutlineUpdate=");
        builder.append(outlineUpdate);
        builder.append(", mOutlineSize=");
        builder.append(outlineSize);
        builder.append(", mStoryKeyName=");
        builder.append(storyKeyName);
        builder.append(", mStoryUrl=");
        builder.append(storyUrl);
        builder.append(", mStoryUpdate=");
        builder.append(storyUpdate);
        builder.append(", mStorySize=");
        builder.append(storySize);
        builder.append(", mPublished=");
        builder.append(published);
        builder.append(", mStatus=");
        builder.append(status);
        builder.append(", mScenarioSqliteKeyName=");
        builder.append(scenarioSqliteKeyName);
        builder.append(", mScenarioSqliteUpdate=");
        builder.append(scenarioSqliteUpdate);
        builder.append(", mScenarioSqliteSize=");
        builder.append(scenarioSqliteSize);
        builder.append(", mScenarioSqliteLightKeyName=");
        builder.append(scenarioSqliteLightKeyName);
        builder.append(", mScenarioSqliteLightUpdate=");
        builder.append(scenarioSqliteLightUpdate);
        builder.append(", mScenarioSqliteLightSize=");
        builder.append(scenarioSqliteLightSize);
        builder.append(", mPurchaseFlg=");
        builder.append(purchaseFlg);
        builder.append(", mUnReadFlg=");
        builder.append(unReadFlg);
        builder.append("]");

        return builder.toString();
    }

    /**
     * 静止画一覧を取得します。静止画が無い場合、空のリストを取得します。
     *
     * @return 静止画一覧
     */
    public List<ScenarioStillItem> getStills() {
        // When no list was set, a new empty ArrayList is built on each call, so items added to it
        // are not kept on this object; once a list is set, the stored list itself is returned and
        // changes to it persist.
        return (null == stills) ? new ArrayList<ScenarioStillItem>() : stills;
    }

    /**
     * 未読フラグを取得します。
     *
     * @return 未読フラグ
     */
    public int getUnReadFlg() {
        return unReadFlg;
    }

    /**
     * キャラクター名を取得します。
     *
     * @return キャラクター名
     */
    public String getCharacterName() {
        return characterName;
    }

    /**
     * キャラクター名を設定します。
     *
     * @param characterName
     *            キャラクター名
     */
    public void setCharacterName(final String characterName) {
        this.characterName = characterName;
    }

    /**
     * 価格を設定します。
     *
     * @param price
     *            価格
     */
    public void setPrice(final float price) {
        this.price = price;
    }
}
