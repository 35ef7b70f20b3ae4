/*
 * Handles taps on scenario stills; only stills with a nonzero lock flag that isLocked reports as
 * unlocked react. A readable cached thumbnail opens PhotoEnlargeActivity with the still's title,
 * lines and file name. Otherwise the still's scenario is downloaded, and the story list is
 * refreshed and rebuilt at the same scroll position.
 */
package com.solrodex.smap;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.solrodex.smap.api.ScenarioDownloadApi;
import com.solrodex.smap.item.ScenarioStillItem;
import com.solrodex.smap.utils.FileUtils;

class PhotoDetailActivityStoryPhotoClickListener implements View.OnClickListener {
    final PhotoDetailActivity.StoryPhotoAdapter adapter;

    PhotoDetailActivityStoryPhotoClickListener(PhotoDetailActivity.StoryPhotoAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // The tag holds the row position as text; parseInt throws if it is not a number.
        int i = Integer.parseInt(view.getTag().toString());
        ScenarioStillItem item = (ScenarioStillItem) this.adapter.items.get(i);
        if (item.getLockFlg() != 0 && !item.isLocked()) {
            if (FileUtils.readScaledBitmap(this.adapter.context, item.getDecodedImageName(), this.adapter.owner.getCacheDir().getAbsolutePath() + "/" + "stillCache" + "/" + "Thumbnail" + "/") != null) {
                Intent intent = new Intent(this.adapter.owner.getApplicationContext(), PhotoEnlargeActivity.class);
                intent.putExtra("still_type", "story");
                intent.putExtra("photo_still_id", item.getStillId());
                intent.putExtra("photo_character_id", this.adapter.owner.characterId);
                intent.putExtra("photo_title", item.getStillTitle());
                intent.putExtra("photo_message", item.getLines());
                intent.putExtra("photo_file_name", item.getDecodedImageName());
                this.adapter.owner.startActivity(intent);
                item.setUnReadFlg(1);
            } else if (!PhotoDetailActivity.pendingDownload) {
                // The static flag makes taps during a running download do nothing until the
                // callback clears it.
                PhotoDetailActivity.pendingDownload = true;
                final ScenarioDownloadApi download = new ScenarioDownloadApi(adapter.owner.activity,
                        new ScenarioDownloadApi.OnScenarioDownloadFinishedListener() {
                    @Override
                    public void onDownloadFinished(int responseCode, String productId, String errorMessage) {
                        // The flag is cleared first, so any result, even a failed one, allows the
                        // next download.
                        PhotoDetailActivity.pendingDownload = false;
                        // A null productId skips both the refresh and the list rebuild.
                        if (productId != null) {
                            // Code 200 refreshes the story, and 803 also refreshes after a short
                            // toast (duration 0 is Toast.LENGTH_SHORT). Any other code refreshes
                            // nothing, but the list is still rebuilt.
                            if (responseCode == 200) {
                                adapter.owner.refreshStory(productId);
                            } else if (responseCode == 803) {
                                Toast.makeText(
                                        adapter.owner.activity,
                                        adapter.owner.resourceHelper.getStringResource("dialog_msg_photo_detail_thmbnails"),
                                        0).show();
                                adapter.owner.refreshStory(productId);
                            }

                            // 一覧を作り直し、スクロール位置を保持します
                            if (adapter.owner.photoListView.getChildAt(0) != null) {
                                // The first visible position and its top offset are saved before
                                // the adapter changes and restored after. For example, row 5
                                // scrolled 40 pixels up gives (5, -40).
                                int firstVisiblePosition = adapter.owner.photoListView.getFirstVisiblePosition();
                                int offset = adapter.owner.photoListView.getChildAt(0).getTop();
                                adapter.owner.photoListView.setAdapter(adapter.owner.createStoryPhotoAdapter());
                                adapter.owner.photoListView.setSelectionFromTop(firstVisiblePosition, offset);
                            }
                        }
                    }
                }
                );
                download.download(item.getScenarioProductId());
            }
        }
    }
}
