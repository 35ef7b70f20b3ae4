/*
 * Shows a tall, full-width image built from vertical tiles that scrolls under a TouchManager
 * offset. Each tile loads its bitmap only while its band overlaps the visible range and recycles
 * it once it is out of range. Draw negates the touch offset to get the top of that range, clips
 * tile drawing, then paints the header, footer and buttons unclipped. The button manager holds one
 * close button, id 1, whose release triggers a CloseAction. init must run before update or draw,
 * because it creates the tile list, button manager and touch manager.
 */
package com.solrodex.smap.scenario.scene;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.TouchManager;
import com.solrodex.smap.scenario.novels.actions.CloseAction;
import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;
import com.solrodex.smap.scenario.novels.core.Scene;
import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.core.UIButtonManager;
import com.solrodex.smap.scenario.novels.ui.ImageButton;

import java.util.ArrayList;
import java.util.List;

public class TileImageRenderScene extends Scene {

    /**
     * One vertical band of the image. It covers tileY up to tileY + tileHeight and holds its
     * bitmap only while that band is in range.
     */
    protected class TileImageInfo {

        private String imagePath;

        private int tileHeight;

        private int tileY;

        private Bitmap image;

        /**
         * The image starts out null, so the release call here has nothing to recycle.
         */
        public TileImageInfo(int tileY, int tileHeight, String imagePath) {

            releaseImage();
            image = null;

            this.tileY = tileY;
            this.tileHeight = tileHeight;
            this.imagePath = imagePath;

        }

        /**
         * Both intervals are half-open. A tile covering 0–100 does not overlap a range that starts
         * at 100, but a range that starts at 99 does.
         */
        private boolean overlapsRange(int startY, int height) {

            int tileMinX = tileY;
            int tileMaxX = tileY + tileHeight;

            int rangeMaxY = startY + height;

            return (tileMinX < rangeMaxY && startY < tileMaxX);

        }

        /**
         * Recycles and nulls the bitmap, so the next in-range draw loads it again.
         */
        public void releaseImage() {

            if (null != image) {
                image.recycle();
                image = null;
                System.gc();
            }

        }

        /**
         * Preloads the bitmap only when the band overlaps the range and no bitmap is held.
         */
        public void loadIfVisible(int startY, int height) {
            if (overlapsRange(startY, height) && image == null) {
                image = NovelsBitmapFactory.getInstance().loadScaledToCoords(
                        imagePath);
            }
        }

        /**
         * Draws at x 0 and y = origin.y + tileY − startY, loading the bitmap on demand. Any tile
         * that is out of range is freed on each frame. Example: tileY 800 scrolled to 300 is drawn
         * at origin.y + 500.
         */
        public void draw(SceneArgs sceneArgs, int startY, int height,
                PointF originPoint) {

            int baseX = (int) originPoint.x;
            int addY = (int) originPoint.y;

            int tileY = this.tileY;

            if (overlapsRange(startY, height)) {

                if (image == null) {
                    image = NovelsBitmapFactory.getInstance()
                            .loadScaledToCoords(imagePath);
                }
                tileY -= startY;

                sceneArgs.drawBitmapAt(image, 0, addY + tileY, null);

            } else {
                releaseImage();
            }

        }

    }

    protected List<TileImageInfo> tileInfos;

    private Bitmap headerImage;

    private Bitmap footerImage;

    private int scrollLimit;

    private UIButtonManager buttonManager;

    private TouchManager touchManager;

    public TileImageRenderScene() {
        init();
    }

    /**
     * Preloads the tiles that overlap the first screen, from 0 to defaultIndex.
     */
    private void updateTiles() {

        TileImageInfo curInfo;
        int startY, yLimit;

        for (int i = 0; i < tileInfos.size(); i++) {

            curInfo = tileInfos.get(i);
            startY = 0;
            yLimit = ScenarioConstants.defaultIndex;
            curInfo.loadIfVisible(startY, yLimit);

        }

    }

    /**
     * Both image states of button 1 get the same close bitmap. This requires init to have
     * registered that button first.
     */
    protected void loadButtonImages() {

        NovelsBitmapFactory biz = NovelsBitmapFactory.getInstance();

        ImageButton curButton = (ImageButton) buttonManager
                .findButton(1);

        curButton.setImage(0,
                biz.loadScaledToCoords("commons/x00_01_close_android.png"));
        curButton.setImage(1,
                biz.loadScaledToCoords("commons/x00_01_close_android.png"));

    }

    /**
     * The tileX argument is stored as the tile's vertical position.
     */
    protected void addTile(int tileX, int tileHeight, String imagePath) {
        TileImageInfo curInfo;
        curInfo = new TileImageInfo(tileX, tileHeight, imagePath);
        tileInfos.add(curInfo);
    }

    /**
     * Tile drawing is clipped to the area from the origin to defaultPage and defaultIndex. The
     * header, footer and buttons are drawn after the canvas is restored, so they are not clipped.
     */
    @Override
    public void draw(SceneArgs sceneArgs, PointF originPoint) {

        TileImageInfo resource;

        int scrollX = (int) originPoint.x;
        int scrollY = (int) originPoint.y;

        Rect clipRect = new Rect(scrollX, scrollY, ScenarioConstants.defaultPage,
                ScenarioConstants.defaultIndex);

        sceneArgs.clipToRect(clipRect);

        for (int i = 0; i < tileInfos.size(); i++) {
            resource = tileInfos.get(i);
            // スクロール値が正数なので負数にして表示

            int curOffsetY = (int) (-1.0f * touchManager.getOffset().y);

            // Every tile receives the same visible range, starting at the negated scroll offset
            // and running defaultIndex tall.
            resource.draw(sceneArgs, curOffsetY, ScenarioConstants.defaultIndex,
                    originPoint);
        }

        sceneArgs.restoreCanvas();

        if (null != headerImage) {
            sceneArgs.drawBitmapAt(headerImage, 0, scrollY, null);
        }

        if (null != footerImage) {
            // The footer is placed 72 below the scroll origin.
            sceneArgs.drawBitmapAt(footerImage, 0, scrollY + 72, null);
        }

        if (buttonManager != null) {
            buttonManager.draw(sceneArgs, originPoint);
        }
    }

    /**
     * Replaces the header bitmap with one loaded from the given path.
     */
    protected void setHeaderImage(String imagePath) {

        headerImage = null;

        headerImage = NovelsBitmapFactory.getInstance().loadScaledToCoords(
                imagePath);

    }

    /**
     * Scrolls, updates the buttons, and closes the scene when button 1 is released. It always
     * returns false.
     */
    @Override
    public boolean update(SceneArgs sceneArgs) {

        if (touchManager != null) {
            touchManager.update(sceneArgs, null);
        }

        if (buttonManager != null) {
            buttonManager.onFrame(sceneArgs);
        }

        int releasedId = buttonManager.getReleasedId();

        switch (releasedId) {

        case 1:
            close();
            break;

        default:
            break;
        }

        return false;

    }

    protected void clearTiles() {

        for (int i = 0; i < tileInfos.size(); i++) {
            tileInfos.get(i).releaseImage();
        }

        tileInfos.clear();

    }

    /**
     * Values below one screen height are raised to defaultIndex, so the scroll size computed in
     * init is never negative. The limit is read only by init, so setting it takes effect at the
     * next init.
     */
    protected void setScrollLimit(int scrollLimit) {

        if (scrollLimit < ScenarioConstants.defaultIndex) {
            scrollLimit = ScenarioConstants.defaultIndex;
        }

        this.scrollLimit = scrollLimit;

    }

    /**
     * Recreates the tile list and clears the header and footer. The close button, a 132 by 72
     * image at 0,0, is created only the first time.
     */
    public void init() {

        tileInfos = new ArrayList<TileImageRenderScene.TileImageInfo>();

        if (buttonManager == null) {
            buttonManager = new UIButtonManager();
            buttonManager.setButtonId(1,
                    new ImageButton(0, 0, 132, 72));
        }

        headerImage = null;
        footerImage = null;

        loadButtonImages();

        updateTiles();

        touchManager = new TouchManager();
        // The scrollable distance is scrollLimit minus one screen height. Touches count only from
        // y 72 down to defaultIndex.
        touchManager.setSize(0, scrollLimit - ScenarioConstants.defaultIndex);
        touchManager.setBounds(new Rect(0, 72, ScenarioConstants.defaultPage,
                ScenarioConstants.defaultIndex));

    }

    /**
     * Clears the header, footer, buttons and tiles, recycling every tile bitmap that is held.
     */
    @Override
    public void release() {

        footerImage = null;
        headerImage = null;

        if (buttonManager != null) {
            buttonManager.clear();
            buttonManager = null;
        }

        clearTiles();

        System.gc();

    }

    /**
     * Closing is handed to a CloseAction set on this scene, not performed directly.
     */
    public void close() {

        CloseAction closeAction = new CloseAction(this);
        setAction(closeAction);

    }

}
