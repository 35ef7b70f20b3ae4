/*
 * Receives the parsed metadata, parks every part of it in the manager's pending fields, and starts
 * the chain of downloads with the character images. The file move step later saves the metadata
 * cache, then applies and clears these values. A failed load shows a retry dialog when offline, or
 * goes straight to the user data sync when online.
 */
package com.solrodex.smap.common;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.smap.api.MetadataInfoApi;
import com.solrodex.smap.item.CharaHomeItem;
import com.solrodex.smap.item.CharacterItem;
import com.solrodex.smap.item.FrequentlyAskedQuestionsItem;
import com.solrodex.smap.item.InvitationBasicItem;
import com.solrodex.smap.item.NewsItem;
import com.solrodex.smap.item.StartupGuideItem;

import java.util.List;

class LoadDataManagerMetadataLoadListener implements MetadataInfoApi.OnMetadataLoadFinishedListener {
    final LoadDataManager manager;

    LoadDataManagerMetadataLoadListener(LoadDataManager loadDataManager) {
        this.manager = loadDataManager;
    }

    @Override
    public void onLoadFinished(List<CharacterItem> characters, InvitationBasicItem invitation, List<NewsItem> news, List<StartupGuideItem> startups, List<FrequentlyAskedQuestionsItem> faqs, String metaDataVersion, String appVersion, List<String> invitationImages, String key, String url, List<String> storyImages, List<String> faqImages, List<CharaHomeItem> charaHomeItem) {
        this.manager.pendingMetaDataVersion = metaDataVersion;
        this.manager.pendingAppVersion = appVersion;
        this.manager.pendingCharacters = characters;
        this.manager.pendingInvitation = invitation;
        this.manager.pendingNews = news;
        this.manager.pendingStartupGuides = startups;
        this.manager.pendingFaqs = faqs;
        this.manager.pendingDataKey = key;
        // key and url later become the metadata cache item's value and auth code once files have
        // moved.
        this.manager.pendingDataUrl = url;
        this.manager.pendingFaqIds = storyImages;
        this.manager.pendingStillIds = faqImages;
        this.manager.pendingCharaHomes = charaHomeItem;
        // Called only after every field is set, so each later step in the chain can read the
        // pending data.
        this.manager.loadCharacterImages();
    }

    @Override
    public void onLoadFailed(int errorCode) {
        if (this.manager.isOffline) {
            SgpUtility.showDialogWithButtons(this.manager.activity, new RetryLoadDataListener(this), this.manager.networkErrorMessage, null, this.manager.retryButtons);
        } else {
            // Online, nothing is stored and no download starts; loading moves on to the user data
            // sync.
            this.manager.syncUserDataRequest();
        }
    }
}
