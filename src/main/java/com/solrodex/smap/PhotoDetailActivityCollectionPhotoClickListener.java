/*
 * Handles taps on album stills, taking the row index from the view tag. A still with status 0
 * whose thumbnail can be read from the cache opens PhotoEnlargeActivity with its still, album and
 * character IDs and is marked read. If no thumbnail can be read, the album purchase starts
 * instead.
 */
package com.solrodex.smap;

import android.content.Intent;
import android.view.View;

import com.solrodex.smap.item.PhotoAlbumStillItem;
import com.solrodex.smap.utils.FileUtils;

class PhotoDetailActivityCollectionPhotoClickListener implements View.OnClickListener {
    final PhotoDetailActivity.CollectionPhotoAdapter adapter;

    PhotoDetailActivityCollectionPhotoClickListener(PhotoDetailActivity.CollectionPhotoAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // The tag holds the position as text; parseInt throws if it is not a number.
        int i = Integer.parseInt(view.getTag().toString());
        final PhotoAlbumStillItem item = (PhotoAlbumStillItem) this.adapter.items.get(i);
        if (item.getStatus() == 0) {
            // Thumbnails are read from <cacheDir>/stillCache/Thumbnail/ by the decoded title.
            if (FileUtils.readScaledBitmap(this.adapter.context, item.getDecodedTitle(), this.adapter.owner.getCacheDir().getAbsolutePath() + "/" + "stillCache" + "/" + "Thumbnail" + "/") != null) {
                Intent intent = new Intent(this.adapter.owner.getApplicationContext(), PhotoEnlargeActivity.class);
                intent.putExtra("still_type", "album");
                intent.putExtra("photo_still_id", item.getStillId());
                intent.putExtra("photo_product_id", item.getAlbumProductId());
                intent.putExtra("photo_character_id", this.adapter.owner.characterId);
                this.adapter.owner.startActivity(intent);
                item.setUnreadFlg(1);
            } else {
                // startPurchase asks for confirmation before the store purchase.
                adapter.owner.startPurchase(item.getAlbumProductId());

                adapter.owner.logInfo("ProductId: " + item.getAlbumProductId());
            }
        } else {
            item.getStatus();
        }
    }
}
