/*
 * Describes one character and the assets tied to it. Each asset group (prologue, photo story,
 * character image, character info, story info, mail box, my page, not-yet image, character intro)
 * has a key name, public URL, update time and size. The class also holds the character's scenario
 * and photo album lists. Setters store values without validation or conversion, so long fields
 * read 0 and strings read null until set. The two list getters never return null, so callers can
 * iterate without checks.
 */
package com.solrodex.smap.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Warnings about serialVersionUID are suppressed, so the default computed serial ID applies.
 * Adding, removing or retyping fields changes that ID and can stop earlier serialized instances
 * from being read.
 */
@SuppressWarnings("serial")
public final class CharacterItem implements Serializable {

    /** キャラクタID */
    private String characterId;

    /** キャラクター表示名 */
    private String characterName;

    /** 主人公の表示名 */
    private String firstName;

    /** シナリオ区分 */
    private String scenarioKbn;

    /* ***********************************************************
     Prologue
     *********************************************************** */
    /** キー情報(プロローグ用画像) */
    private String prologueKeyName;

    /** 公開URL(プロローグ用画像) */
    private String prologueUrl;

    /** 更新時間(プロローグ用画像) */
    private long prologueUpdate;

    /** サイズ(プロローグ用画像) */
    private long prologueSize;

    /* ***********************************************************
     Photo Story
     *********************************************************** */
    /** キー情報(フォトストーリー) */
    private String photoStoryKeyName;

    /** 公開URL(フォトストーリー) */
    private String photoStoryUrl;

    /** 更新時間(フォトストーリー) */
    private long photoStoryUpdate;

    /** サイズ(フォトストーリー) */
    private long photoStorySize;

    /* ***********************************************************
     Character
     *********************************************************** */
    /** キー情報(キャラクター画像) */
    private String characterKeyName;

    /** 公開URL(キャラクター画像) */
    private String characterUrl;

    /** 更新時間(キャラクター画像) */
    private long characterUpdate;

    /** サイズ(キャラクター画像) */
    private long characterSize;

    /* ***********************************************************
     Character Info
     *********************************************************** */
    /** キー情報(キャラクター情報データ) */
    private String characterInfoKeyName;

    /** 公開URL(キャラクター情報データ) */
    private String characterInfoUrl;

    /** 更新時間(キャラクター情報データ) */
    private long characterInfoUpdate;

    /** サイズ(キャラクター情報データ) */
    private long characterInfoSize;

    /* ***********************************************************
     Story Info
     *********************************************************** */
    /** キー情報(ストーリー情報データ) */
    private String storyInfoKeyName;

    /** 公開URL(ストーリー情報データ) */
    private String storyInfoUrl;

    /** 更新時間(ストーリー情報データ) */
    private long storyInfoUpdate;

    /** サイズ(ストーリー情報データ) */
    private long storyInfoSize;

    /* ***********************************************************
     Mail Box
     *********************************************************** */
    /** メールボックス画像(キー) */
    private String mailBoxKeyName;

    /** メールボックス画像(URL) */
    private String mailBoxUrl;

    /** メールボックス画像(更新日) */
    private long mailBoxUpdate;

    /** メールボックス画像(サイズ) */
    private long mailBoxSize;

    /* ***********************************************************
     My Page
     *********************************************************** */
    /** マイページ画像(キー) */
    private String mypageKeyName;

    /** マイページ画像(URL) */
    private String mypageUrl;

    /** マイページ画像(更新日) */
    private long mypageUpdate;

    /** マイページ画像(サイズ) */
    private long mypageSize;

    /* ***********************************************************
     Not yet
     *********************************************************** */
    /** 未購入時の画像(キー) */
    private String notyetKeyName;

    /** 未購入時の画像(URL) */
    private String notyetUrl;

    /** 未購入時の画像(更新日) */
    private long notyetUpdate;

    /** 未購入時の画像(サイズ) */
    private long notyetSize;

    /* ***********************************************************
     Character Intro
     *********************************************************** */
    /** キャラクタ紹介(キー) */
    private String characterIntroKeyName;

    /** キャラクタ紹介(URL) */
    private String characterIntroUrl;

    /** キャラクタ紹介(更新日) */
    private long characterIntroUpdate;

    /** キャラクタ紹介(サイズ) */
    private long characterIntroSize;

    /** シナリオリスト */
    private List<ScenarioItem> scenarios;

    /** フォトアルバムアイテムリスト */
    private List<PhotoAlbumItem> photoAlbums;

    /** 更新日 */
    private String updated;

    /**
     * Returns the mail-box size, which is 0 until setMailBoxSize runs. The other mail-box getters
     * sit after toString.
     */
    public long getMailBoxSize() {
        return mailBoxSize;
    }

    /**
     * The four my-page getters return what the matching setters stored, with no copying or checks.
     */
    public String getMypageKeyName() {
        return mypageKeyName;
    }

    public String getMypageUrl() {
        return mypageUrl;
    }

    public long getMypageUpdate() {
        return mypageUpdate;
    }

    public long getMypageSize() {
        return mypageSize;
    }

    /**
     * The not-yet image fields follow the same key, URL, update and size pattern as every other
     * asset group.
     */
    public String getNotyetKeyName() {
        return notyetKeyName;
    }

    public String getNotyetUrl() {
        return notyetUrl;
    }

    public long getNotyetUpdate() {
        return notyetUpdate;
    }

    public long getNotyetSize() {
        return notyetSize;
    }

    /**
     * These are the character-intro getters. Their setters are declared near the end of the class.
     */
    public String getCharacterIntroKeyName() {
        return characterIntroKeyName;
    }

    public String getCharacterIntroUrl() {
        return characterIntroUrl;
    }

    public long getCharacterIntroUpdate() {
        return characterIntroUpdate;
    }

    public long getCharacterIntroSize() {
        return characterIntroSize;
    }

    /**
     * When no list was set, this returns a fresh empty ArrayList on each call, so anything added
     * to that result is not kept in the item. Once setScenarios has stored a list, that same list
     * is returned, and changes to it are visible to every caller.
     */
    public List<ScenarioItem> getScenarios() {
        return (scenarios == null ? new ArrayList<ScenarioItem>() : scenarios);
    }

    /**
     * This uses the same fallback as getScenarios: a null photoAlbums field yields a new empty
     * list that is not stored back.
     */
    public List<PhotoAlbumItem> getPhotoAlbums() {
        return (photoAlbums == null ? new ArrayList<PhotoAlbumItem>() : photoAlbums);
    }

    /**
     * Returns the identifier exactly as setCharacterId stored it, with no normalization.
     */
    public String getCharacterId() {
        return characterId;
    }

    public void setPrologueUpdate(long prologueUpdate) {
        this.prologueUpdate = prologueUpdate;
    }

    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    /**
     * Stores the caller's list reference as is, so later changes the caller makes to that list
     * show through getScenarios. Passing null brings back the empty-list fallback.
     */
    public void setScenarios(List<ScenarioItem> scenarios) {
        this.scenarios = scenarios;
    }

    public String getCharacterName() {
        return characterName;
    }

    public void setPrologueSize(long prologueSize) {
        this.prologueSize = prologueSize;
    }

    public void setCharacterName(String characterName) {
        this.characterName = characterName;
    }

    /**
     * Stores the reference as given, like setScenarios. Null restores the empty-list behavior of
     * getPhotoAlbums.
     */
    public void setPhotoAlbums(List<PhotoAlbumItem> photoAlbums) {
        this.photoAlbums = photoAlbums;
    }

    /**
     * firstName is stored separately from characterName, and each is set and read through its own
     * pair of accessors.
     */
    public String getFirstName() {
        return firstName;
    }

    public void setPhotoStoryUpdate(long photoStoryUpdate) {
        this.photoStoryUpdate = photoStoryUpdate;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * These are the prologue accessors. prologueUpdate and prologueSize are longs, so they read 0
     * rather than null when never set.
     */
    public String getPrologueKeyName() {
        return prologueKeyName;
    }

    public void setPhotoStorySize(long photoStorySize) {
        this.photoStorySize = photoStorySize;
    }

    public void setPrologueKeyName(String prologueKeyName) {
        this.prologueKeyName = prologueKeyName;
    }

    public String getPrologueUrl() {
        return prologueUrl;
    }

    public void setCharacterUpdate(long characterUpdate) {
        this.characterUpdate = characterUpdate;
    }

    public void setPrologueUrl(String prologueUrl) {
        this.prologueUrl = prologueUrl;
    }

    public long getPrologueUpdate() {
        return prologueUpdate;
    }

    public void setCharacterSize(long characterSize) {
        this.characterSize = characterSize;
    }

    /**
     * The photo-story setters and getters keep the same four-part shape as the prologue group.
     */
    public void setPhotoStoryKeyName(String photoStoryKeyName) {
        this.photoStoryKeyName = photoStoryKeyName;
    }

    public long getPrologueSize() {
        return prologueSize;
    }

    public void setCharacterInfoUpdate(long characterInfoUpdate) {
        this.characterInfoUpdate = characterInfoUpdate;
    }

    public void setPhotoStoryUrl(String photoStoryUrl) {
        this.photoStoryUrl = photoStoryUrl;
    }

    public String getPhotoStoryKeyName() {
        return photoStoryKeyName;
    }

    public void setCharacterInfoSize(long characterInfoSize) {
        this.characterInfoSize = characterInfoSize;
    }

    /**
     * These are the character-image key and URL setters. The update and size counterparts are set
     * through setCharacterUpdate and setCharacterSize.
     */
    public void setCharacterKeyName(String characterKeyName) {
        this.characterKeyName = characterKeyName;
    }

    public String getPhotoStoryUrl() {
        return photoStoryUrl;
    }

    public void setStoryInfoUpdate(long storyInfoUpdate) {
        this.storyInfoUpdate = storyInfoUpdate;
    }

    public void setCharacterUrl(String characterUrl) {
        this.characterUrl = characterUrl;
    }

    public long getPhotoStoryUpdate() {
        return photoStoryUpdate;
    }

    public void setStoryInfoSize(long storyInfoSize) {
        this.storyInfoSize = storyInfoSize;
    }

    /**
     * These are the character-info accessors. Nothing checks that the size or update value matches
     * the URL.
     */
    public void setCharacterInfoKeyName(String characterInfoKeyName) {
        this.characterInfoKeyName = characterInfoKeyName;
    }

    public long getPhotoStorySize() {
        return photoStorySize;
    }

    public void setMailBoxUpdate(long mailBoxUpdate) {
        this.mailBoxUpdate = mailBoxUpdate;
    }

    public void setCharacterInfoUrl(String characterInfoUrl) {
        this.characterInfoUrl = characterInfoUrl;
    }

    public String getCharacterKeyName() {
        return characterKeyName;
    }

    public void setMailBoxSize(long mailBoxSize) {
        this.mailBoxSize = mailBoxSize;
    }

    /**
     * These are the story-info key and URL setters. The matching getters follow toString.
     */
    public void setStoryInfoKeyName(String storyInfoKeyName) {
        this.storyInfoKeyName = storyInfoKeyName;
    }

    public String getCharacterUrl() {
        return characterUrl;
    }

    public void setMypageUpdate(long mypageUpdate) {
        this.mypageUpdate = mypageUpdate;
    }

    public void setStoryInfoUrl(String storyInfoUrl) {
        this.storyInfoUrl = storyInfoUrl;
    }

    public long getCharacterUpdate() {
        return characterUpdate;
    }

    public void setMypageSize(long mypageSize) {
        this.mypageSize = mypageSize;
    }

    /**
     * The mail-box setters store values unchanged.
     */
    public void setMailBoxKeyName(String mailBoxKeyName) {
        this.mailBoxKeyName = mailBoxKeyName;
    }

    public long getCharacterSize() {
        return characterSize;
    }

    public void setNotyetUpdate(long notyetUpdate) {
        this.notyetUpdate = notyetUpdate;
    }

    public void setMailBoxUrl(String mailBoxUrl) {
        this.mailBoxUrl = mailBoxUrl;
    }

    public String getCharacterInfoKeyName() {
        return characterInfoKeyName;
    }

    public void setNotyetSize(long notyetSize) {
        this.notyetSize = notyetSize;
    }

    public void setMypageKeyName(String mypageKeyName) {
        this.mypageKeyName = mypageKeyName;
    }

    public String getCharacterInfoUrl() {
        return characterInfoUrl;
    }

    public void setCharacterIntroUpdate(long characterIntroUpdate) {
        this.characterIntroUpdate = characterIntroUpdate;
    }

    public void setMypageUrl(String mypageUrl) {
        this.mypageUrl = mypageUrl;
    }

    public long getCharacterInfoUpdate() {
        return characterInfoUpdate;
    }

    public void setCharacterIntroSize(long characterIntroSize) {
        this.characterIntroSize = characterIntroSize;
    }

    public void setNotyetKeyName(String notyetKeyName) {
        this.notyetKeyName = notyetKeyName;
    }

    public long getCharacterInfoSize() {
        return characterInfoSize;
    }

    public void setNotyetUrl(String notyetUrl) {
        this.notyetUrl = notyetUrl;
    }

    public String getStoryInfoKeyName() {
        return storyInfoKeyName;
    }

    /**
     * These character-intro setters complete the pairs for the intro getters declared near the
     * top.
     */
    public void setCharacterIntroKeyName(String characterIntroKeyName) {
        this.characterIntroKeyName = characterIntroKeyName;
    }

    public String getStoryInfoUrl() {
        return storyInfoUrl;
    }

    public void setCharacterIntroUrl(String characterIntroUrl) {
        this.characterIntroUrl = characterIntroUrl;
    }

    @Override
    public String toString() {
        // Builds a one-line dump of the scalar fields in declaration order with m-prefixed labels.
        // It leaves out scenarioKbn and both lists, so list contents never appear here.
        return new StringBuilder().append("CharacterItem ").append("[mCharacterId=")
                .append(characterId).append(", mCharacterName=").append(characterName)
                .append(", mFirstName=").append(firstName).append(", mPrologueKeyName=")
                .append(prologueKeyName).append(", mPrologueUrl=").append(prologueUrl)
                .append(", mPrologueUpdate=").append(prologueUpdate).append(", mPrologueSize=")
                .append(prologueSize).append(", mPhotoStoryKeyName=").append(photoStoryKeyName)
                .append(", mPhotoStoryUrl=").append(photoStoryUrl).append(", mPhotoStoryUpdate=")
                .append(photoStoryUpdate).append(", mPhotoStorySize=").append(photoStorySize)
                .append(", mCharacterKeyName=").append(characterKeyName)
                .append(", mCharacterUrl=").append(characterUrl).append(", mCharacterUpdate=")
                .append(characterUpdate).append(", mCharacterSize=").append(characterSize)
                .append(", mCharacterInfoKeyName=").append(characterInfoKeyName)
                .append(", mCharacterInfoUrl=").append(characterInfoUrl)
                .append(", mCharacterInfoUpdate=").append(characterInfoUpdate)
                .append(", mCharacterInfoSize=").append(characterInfoSize)
                .append(", mStoryInfoKeyName=").append(storyInfoKeyName)
                .append(", mStoryInfoUrl=").append(storyInfoUrl).append(", mStoryInfoUpdate=")
                .append(storyInfoUpdate).append(", mStoryInfoSize=").append(storyInfoSize)
                .append(", mMailBoxKeyName=").append(mailBoxKeyName).append(", mMailBoxUrl=")
                .append(mailBoxUrl).append(", mMailBoxUpdate=").append(mailBoxUpdate)
                .append(", mMailBoxSize=").append(mailBoxSize).append(", mMypageKeyName=")
                .append(mypageKeyName).append(", mMypageUrl=").append(mypageUrl)
                .append(", mMypageUpdate=").append(mypageUpdate).append(", mMypageSize=")
                .append(mypageSize).append(", mNotyetKeyName=").append(notyetKeyName)
                .append(", mNotyetUrl=").append(notyetUrl).append(", mNotyetUpdate=")
                .append(notyetUpdate).append(", mNotyetSize=").append(notyetSize)
                .append(", mCharacterIntroKeyName=").append(characterIntroKeyName)
                .append(", mCharacterIntroUrl=").append(characterIntroUrl)
                .append(", mCharacterIntroUpdate=").append(characterIntroUpdate)
                .append(", mCharacterIntroSize=").append(characterIntroSize).append(", mUpdated=")
                .append(updated).append("]").toString();
    }

    /**
     * Returns the story-info update time; like the size below, it is 0 until set.
     */
    public long getStoryInfoUpdate() {
        return storyInfoUpdate;
    }

    public long getStoryInfoSize() {
        return storyInfoSize;
    }

    /**
     * Returns the mail-box key name; like the URL below, it is null until set.
     */
    public String getMailBoxKeyName() {
        return mailBoxKeyName;
    }

    public String getMailBoxUrl() {
        return mailBoxUrl;
    }

    public long getMailBoxUpdate() {
        return mailBoxUpdate;
    }

    /**
     * Returns scenarioKbn unchanged. The class attaches no meaning to its values.
     */
    public String getScenarioKbn() {
        return scenarioKbn;
    }

    public void setScenarioKbn(String scenarioKbn) {
        this.scenarioKbn = scenarioKbn;
    }
}
