/*
 * Sets up the inherited tile renderer as a how-to page: a header, four tiles, and a scroll limit
 * of 1432.
 */
package com.solrodex.smap.scenario.scene;

public class HowToPlayScene extends TileImageRenderScene {
	@Override
	protected void loadButtonImages() {
		super.loadButtonImages();
        clearTiles();
        setHeaderImage("commons/howto_header.png");
        addTile(58, 350, "commons/howto_tile1.png");
        addTile(408, 330, "commons/howto_tile2.png");
        addTile(738, 334, "commons/howto_tile3.png");
        addTile(1072, 360, "commons/howto_tile4.png");
        setScrollLimit(1432);
	}
}
