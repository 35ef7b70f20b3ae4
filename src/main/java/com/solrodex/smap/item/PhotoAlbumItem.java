/*
 * Describes one photo album tied to a scenario and a character. It holds a product ID, title,
 * sample image key, URL, update, size and scale, publish date and status, the album's SQLite file
 * key, update and size, a purchase flag, a price and its still items. Accessors pass values
 * through unchanged. isPurchased interprets the flag, and getStills always hands back a non-null
 * list.
 */
package com.solrodex.smap.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public final class PhotoAlbumItem implements Serializable
{

    /** シナリオID */
    private String scenarioId;

    /** 商品ID(シナリオ用) */
    private String scenarioProductId;

    /** キャラクタID */
    private String characterId;

    /** タイトル */
    private String title;

    /** サンプル画像(キー) */
    private String sampleKeyName;

    /** サンプル画像(URL) */
    private String sampleUrl;

    /** サンプル画像(更新日) */
    private long sampleUpdate;

    /** サンプル画像(サイズ) */
    private long sampleSize;

    /** 公開日 */
    private String published;

    /** 公開ステータス */
    private int status;

    /** シナリオのSqlite(キー) */
    private String albumSqliteKeyName;

    /** シナリオのSqlite(更新日) */
    private long albumSqliteUpdate;

    /** シナリオのSqlite(サイズ) */
    private long albumSqliteSize;

    /** 購入フラグ */
    private int purchaseFlg;

    /** 価格 */
    private float price;

    /** サンプル倍率 */
    private float sampleScale;

    /** Stillアイテムリスト */
    private List<PhotoAlbumStillItem> stills;
    
    public String getScenarioProductId() {
        return scenarioProductId;
    }

    /**
     * Stores sampleScale as a float exactly as given, with no range enforced.
     */
    public void setSampleScale(float sampleScale) {
        this.sampleScale = sampleScale;
    }

    /**
     * Stores status as a raw int; the class gives no meaning to its values.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setSampleUpdate(long sampleUpdate) {
        this.sampleUpdate = sampleUpdate;
    }

    public void setScenarioId(String scenarioId) {
        this.scenarioId = scenarioId;
    }

    /**
     * Keeps the caller's list reference, so later edits to that list show through getStills.
     * Passing null brings back the empty fallback.
     */
    public void setStills(List<PhotoAlbumStillItem> stills) {
        this.stills = stills;
    }

    public String getCharacterId() {
        return characterId;
    }

    public void setPurchaseFlg(int purchaseFlg) {
        this.purchaseFlg = purchaseFlg;
    }

    public void setSampleSize(long sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void setScenarioProductId(String scenarioProductId) {
        this.scenarioProductId = scenarioProductId;
    }

    public String getTitle() {
        return title;
    }

    public void setAlbumSqliteUpdate(long albumSqliteUpdate) {
        this.albumSqliteUpdate = albumSqliteUpdate;
    }

    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    public String getSampleKeyName() {
        return sampleKeyName;
    }

    public void setAlbumSqliteSize(long albumSqliteSize) {
        this.albumSqliteSize = albumSqliteSize;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }

    public void setSampleKeyName(String sampleKeyName) {
        this.sampleKeyName = sampleKeyName;
    }

    public long getSampleUpdate() {
        return sampleUpdate;
    }

    public void setSampleUrl(String sampleUrl) {
        this.sampleUrl = sampleUrl;
    }

    public long getSampleSize() {
        return sampleSize;
    }

    /**
     * Keeps published as a string without parsing it.
     */
    public void setPublished(String published) {
        this.published = published;
    }

    public int getStatus() {
        return status;
    }

    public void setAlbumSqliteKeyName(String albumSqliteKeyName) {
        this.albumSqliteKeyName = albumSqliteKeyName;
    }

    public float getSampleScale() {
        return sampleScale;
    }

    public long getAlbumSqliteUpdate() {
        return albumSqliteUpdate;
    }

    public long getAlbumSqliteSize() {
        return albumSqliteSize;
    }

    public int getPurchaseFlg() {
        return purchaseFlg;
    }

    /**
     * Returns purchased only when the flag is exactly 1. The default 0, and any other value such
     * as 2 or -1, counts as not purchased.
     */
    public boolean isPurchased() {
        return (purchaseFlg == 1);
    }

    /**
     * A null field yields a fresh empty list on each call that is not stored back, so items added
     * to it are lost.
     */
    public List<PhotoAlbumStillItem> getStills() {
        return (stills == null ? new ArrayList<PhotoAlbumStillItem>() : stills);
    }

    @Override
    public String toString() {
        // Prints every field except price, sampleScale and stills, so neither the price nor the
        // still items show in the output.
        return new StringBuilder().append("PhotoAlbumItem ").append("[mScenarioId=")
                .append(scenarioId).append(", mScenarioProductId = ").append(scenarioProductId)
                .append(", mCharacterId=").append(characterId).append(", mTitle=").append(title)
                .append(", mSampleKeyName=").append(sampleKeyName).append(", mSampleUrl=")
                .append(sampleUrl).append(", mSampleUpdate=").append(sampleUpdate)
                .append(", mSampleSize=").append(sampleSize).append(", mPublished=")
                .append(published).append(", mStatus=").append(status)
                .append(", mAlbumSqliteKeyName=").append(albumSqliteKeyName)
                .append(", mAlbumSqliteUpdate=").append(albumSqliteUpdate)
                .append(", mAlbumSqliteSize=").append(albumSqliteSize)
                .append(", mPurchaseFlg=").append(purchaseFlg).append("]").toString();
    }

    /**
     * Stores price as a float exactly as given.
     */
    public void setPrice(float price) {
        this.price = price;
    }
}
