/*
 * Shows a full-screen black confirmation panel with a centered message and a single OK image
 * button, opened on behalf of the BookmarkScene passed in at construction. setup builds the button
 * manager once and registers an ImageButton under id 4, sized from the loaded OK bitmap.
 * refreshButtons then assigns that bitmap to the button's normal and pressed states. Each update
 * feeds the frame to the touch and button managers, and a release of button 4 closes this scene
 * and then the parent. release clears the button manager, so a later setup builds it again.
 */
package com.solrodex.smap.scenario.scene;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solrodex.smap.api.BookmarkApi;
import com.solrodex.smap.api.BookmarkApiResult;
import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.TouchManager;
import com.solrodex.smap.scenario.novels.actions.CloseAction;
import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;
import com.solrodex.smap.scenario.novels.core.Scene;
import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.core.ScenarioPreferences;
import com.solrodex.smap.scenario.novels.core.UIButtonManager;
import com.solrodex.smap.scenario.novels.ui.ImageButton;
import com.solrodex.smap.utils.GlobalPreferences;

public class BookmarkSaveScene extends Scene {

	private TouchManager touchManager;
	
	private UIButtonManager buttonManager;
	
	private BookmarkScene bookmarkScene = null;
		
    public BookmarkSaveScene(BookmarkScene pScene) {
    	// setup does not read bookmarkScene, so assigning it after setup does not affect setup.
    	setup();
    	this.bookmarkScene = pScene;
    }
    
    /**
     * シーンセットアップ
     */
    public void setup()
    {
        // =====================================================
        // 個別イベント処理

        // ボタン
        if ( buttonManager == null ) {
        	buttonManager = new UIButtonManager();
	        NovelsBitmapFactory factory = NovelsBitmapFactory.getInstance();
	        
	        Bitmap image = factory.loadBitmapFit("commons/x00_01_btn_ok.png",
	        		GlobalPreferences.getInstance().getEndScenarioCount()/3,
	        		GlobalPreferences.getInstance().getStillCount());
	        
			// Centers the button within the span reported by getEndScenarioCount; for example, 900
			// with a 300-pixel-wide image gives offset_x = 450 - 150 = 300.
			int offset_x = GlobalPreferences.getInstance().getEndScenarioCount() / 2
					- image.getWidth() / 2;
			int offset_y = GlobalPreferences.getInstance().getStillCount() / 2 - image.getHeight()
					/ 2;
			buttonManager.setButtonId(4, new ImageButton(offset_x,
					offset_y, image.getWidth(), image.getHeight()));
        }
        // This must run after button 4 is registered, because refreshButtons casts findButton(4)
        // to ImageButton.
        refreshButtons();
        
        // ==========================================================================================
        // タッチマネージャー登録
        // ==========================================================================================
        final float gs_width = ScenarioConstants.defaultPage;
        final float gs_height = ScenarioConstants.defaultIndex;
        // A new TouchManager is created on every setup call and replaces any previous one.
        touchManager = new TouchManager();
        touchManager.setSize(0, (int)(gs_height - ScenarioConstants.defaultIndex));
        touchManager.setBounds(new Rect(0, (int)( 72), (int)(gs_width), (int)(gs_height - 108)));
        touchManager.resetTo(new PointF(0, gs_height - ScenarioConstants.defaultIndex ));
    }
	
	@Override
	public void draw(SceneArgs asset, PointF offset)
	{
		int offset_x = (int)offset.x;
		int offset_y = (int)offset.y;
		
		Rect rect = new Rect(offset_x, offset_y, (int)ScenarioConstants.defaultPage
				+ offset_x, (int)ScenarioConstants.defaultIndex + offset_y);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAlpha(ALPHA_FULL);
		asset.drawRectArea(rect, paint);
		
		// The text size is one twenty-seventh of getStillCount, and the text sits a quarter of
		// that same value below the top offset.
		asset.drawTextCenteredSized("Data saved successfully!",(int)(ScenarioConstants.defaultPage / 2 + offset_x), (int)(GlobalPreferences.getInstance().getStillCount()/4 + offset_y), null, 0, 1.0f * GlobalPreferences.getInstance().getStillCount() / 27.0f);
		
		if (buttonManager != null) 
		{
			buttonManager.draw(asset, offset);
		}
		
	}
	
	
	
	protected void refreshButtons()
	{
		NovelsBitmapFactory factory = NovelsBitmapFactory.getInstance();
		
		// ok button
		{
			ImageButton button = (ImageButton)buttonManager.findButton(4);
			// The same bitmap is used for states 0 and 1, so pressing shows no visual change;
			// setImage drops any bitmap already held in those slots.
			button.setImage(0, factory.loadBitmapFit("commons/x00_01_btn_ok.png",
					GlobalPreferences.getInstance().getEndScenarioCount()/3,
			        GlobalPreferences.getInstance().getStillCount()));
			button.setImage(1, factory.loadBitmapFit("commons/x00_01_btn_ok.png",
					GlobalPreferences.getInstance().getEndScenarioCount()/3,
			        GlobalPreferences.getInstance().getStillCount()));
		}
	}
	
	/**
	 * Stores the bookmark list from a finished API load into the shared ScenarioPreferences.
	 */
	BookmarkApi.OnBookmarkLoadFinishedListener loadListener=new BookmarkApi.OnBookmarkLoadFinishedListener(){
		@Override
		public void onLoaded(BookmarkApiResult response) {
			ScenarioPreferences.getInstance().setBookmarkArray(response.getBookmarks());
		}
	};
	
	/**
     * close this scene.
     */
    public void close(){
    	setAction(new CloseAction(this));
    }
	
	@Override
	public boolean update(SceneArgs asset)
	{
		if (touchManager != null){
			touchManager.update(asset,null);
		}
		if(buttonManager != null) {
			buttonManager.onFrame(asset);
		}
		
		// The scene ends itself through a CloseAction and then asks the parent scene to close as
		// well; update returns false in every case.
		if(buttonManager.getReleasedId()==4)
		{
			close();
			bookmarkScene.close();
		} 
		return false;
	}
	
	@Override
	public void release()
	{
		if(buttonManager != null)
		{
			buttonManager.clear();
			buttonManager = null;
		}
		System.gc();
	}
	
	@Override
	public boolean isChildActive() {
		return true;
	}

}
