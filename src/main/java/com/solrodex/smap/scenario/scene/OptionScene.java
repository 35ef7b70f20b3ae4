/*
 * Runs a settings screen whose buttons are laid out once in initButtons and held in a
 * UIButtonManager keyed by the integer IDs below. Each update frame polls the manager for the
 * released ID: speed and vibrate IDs write a value to the Option singleton and then re-run the
 * matching refresh, close sets a CloseAction, and help opens HowToPlayScene. Each refresh
 * deactivates the button that matches the current setting. After release the manager is null, and
 * draw and update skip all button work.
 */
package com.solrodex.smap.scenario.scene;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.Option;
import com.solrodex.smap.scenario.novels.actions.CloseAction;
import com.solrodex.smap.scenario.novels.core.Scene;
import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.core.UIButtonManager;
import com.solrodex.smap.scenario.novels.ui.ImageButton;

/**
 * オプションシーン：オプション一覧 
 */
public class OptionScene extends Scene
{
	//-----------------------------------------------------------------------
	// 定数
	
	//----------------------------------------------------------------------
	// ボタン のID
	
	final static int BUTTON_KEY_HELP		= 1;		// 操作説明
	/**
	 * The switch in update dispatches on these values, so each ID must stay distinct; SPEED_2 maps
	 * to no ScrollSpeed value.
	 */
	final static int BUTTON_KEY_SPEED_4		= 2;		// Fast
	final static int BUTTON_KEY_SPEED_3		= 3;		// Normal
	final static int BUTTON_KEY_SPEED_2		= 4;
	final static int BUTTON_KEY_VIBRATE_ON	= 5;		// ON
	final static int BUTTON_KEY_VIBRATE_OFF = 6;		// OFF
	final static int BUTTON_KEY_CLOSE 		= 9;		// 閉じる
	
	//-----------------------------------------------------------------------
	// メンバ変数

	//--- システム ---
	private UIButtonManager buttons = null;					// ボタン ID と座標の管理者
	
	
	// コンストラクタ。
	public OptionScene()
	{
		super();
		// initButtons must run before either refresh method, because those call findButton on the
		// manager it creates.
		this.initButtons();
	}
	
	//------------------------------------------------------------------------
	// 初期化
	
	// リフレッシュ
	private void refreshOptions()
	{
		
		this.updateScrollSpeedButtons();
		this.updateVibrateButtons();
		System.gc();
	}
	
	//-----------------------------------------------------------------------
	// 機能選択

	// 更新：画面速度
	private void updateScrollSpeedButtons()
	{
		
		// ボタンの更新
		ImageButton button2 = (ImageButton) buttons.findButton( BUTTON_KEY_SPEED_4 );
		// The casts hold because initButtons registers every ID as an ImageButton.
		ImageButton button3 = (ImageButton) buttons.findButton( BUTTON_KEY_SPEED_3 );
		
		// 情報
		Option.ScrollSpeed currScrollSpeed = Option.getInstance().getScrollSpeed();
		
		// 切り替え
		button2.setActive( currScrollSpeed != Option.ScrollSpeed.Fast ? true : false );
		// The button for the current speed is made inactive and the other one active; for example,
		// with Fast set, SPEED_4 goes inactive and SPEED_3 active. SPEED_2 is left unchanged.
		button3.setActive( currScrollSpeed != Option.ScrollSpeed.Normal ? true : false );
	}
	
	
	
	// 更新：振動のボタン
	private void updateVibrateButtons()
	{
		
		// ボタンの更新
		ImageButton button0 = (ImageButton) buttons.findButton( BUTTON_KEY_VIBRATE_ON );
		ImageButton button1 = (ImageButton) buttons.findButton( BUTTON_KEY_VIBRATE_OFF );
		
		// 設定情報
		Option.Vibrate currVibrate = Option.getInstance().getVibrate();
		
		// 切り替え
		button0.setActive( currVibrate != Option.Vibrate.On ? true : false );
		// Same rule as for speed: with vibration On, the ON button goes inactive and OFF active.
		button1.setActive( currVibrate != Option.Vibrate.Off ? true : false );
	}
	
	//-----------------------------------------------------------------------
	// ボタン
	
	
	/**
	 * ボタン配置
	 */
	public void initButtons()
	{
	
		// Repeated calls keep the existing layout but still fall through to the refresh below.
		if ( buttons == null ) {	
			// 機能ボタン。
			int margin = ( ScenarioConstants.defaultIndex - 680 - 180 ) / 2;
			int offset = 72;		// 上の余白分
			
			buttons = new UIButtonManager();
			final int x = 256;
			int y = 255 + margin + offset;
			buttons.setButtonId( BUTTON_KEY_HELP, 		new ImageButton( x, y,  318, 70 ) );	y += 85;		// 操作説明
			// Speed row: three buttons side by side at x 256, 395 and 531 (widths 139 + 136 +
			// 139), with rows 85 apart for a height of 70 plus a 15 gap.
			buttons.setButtonId( BUTTON_KEY_SPEED_2, 	new ImageButton( x, y,  139, 70 ) );
			buttons.setButtonId( BUTTON_KEY_SPEED_3,	new ImageButton( x + 139 + 0, y, 136, 70 ) );
			buttons.setButtonId( BUTTON_KEY_SPEED_4,	new ImageButton( x + 139 + 136, y, 139, 70 ) );
			y += 85;
			buttons.setButtonId( BUTTON_KEY_VIBRATE_ON, new ImageButton( x, y,  208, 70 ) );
			buttons.setButtonId( BUTTON_KEY_VIBRATE_OFF, new ImageButton( x + 208, y,  208, 70 ) );
			// The close button sits at the origin and ignores the margin and offset used by the
			// other rows.
			buttons.setButtonId( BUTTON_KEY_CLOSE, 		new ImageButton( 0, 0,  240, 60 ) );
		}
		
		// Runs on every call so the active states match the current Option values.
		this.refreshOptions();
	}
		
	//-----------------------------------------------------------------------
	// 更新
	
	// 画面の描画
	@Override
	public void draw( SceneArgs args, PointF offset )
	{
		final int ofsx = (int) offset.x;
		final int ofsy = (int) offset.y;
		// The panel is defaultPage - 134 wide and shifted by the scroll offset, and the title is
		// centred on half that width.
		final Rect drawRect = new Rect( ofsx, ofsy, ScenarioConstants.defaultPage + ofsx - 134, ScenarioConstants.defaultIndex + ofsy );
		final String DRAW_TEXT = "OPTIONS";
		final int designW = ScenarioConstants.defaultPage  - 134;
		final float textSize = 30.0f;
		final int y = 50;
		final float textSize2 = 25.0f;
		final String string2Text = "文字速度";
		final String string3Text = "バイブレーション";
		final float FONT_SIZE2 = 25.0f;
		Paint paint;
		paint = new Paint();
		paint.setColor( Color.rgb( 0x33, 0x33, 0x33 ) );
		args.drawRectArea( drawRect, paint );
		
		// タイトルの描画
		int genX = designW / 2;
		args.drawTextCenteredSized( DRAW_TEXT, ofsx + genX, ofsy + y, null, 0, textSize );
		
		// 文字速度
		args.drawTextSized( string2Text, 30, 269, null, 0, textSize2 );
		
		// バイブレーション
		args.drawTextSized( string3Text, 30, 352, null, 0, FONT_SIZE2 );
		
		// ボタンの描画
		if ( buttons != null ) {
			// Only the panel, the title and the buttons take the offset; the two labels above use
			// fixed coordinates.
			buttons.draw( args, offset );
		}
	}
	
	//-----------------------------------------------------------------------
	// 更新
	
	// 更新
	@Override
	public boolean update( SceneArgs args )
	{	
		//--------------------------
		// ボタン更新
		
		if ( buttons != null ) 
		{
			buttons.onFrame( args );
		
			// onFrame is given this frame's args before the released ID is read.
			int releasedId = buttons.getReleasedId();
			switch ( releasedId ) 
			{
				case BUTTON_KEY_CLOSE: 
					this.close();
					break;
				case BUTTON_KEY_HELP:		// 遊び方画面を開く
					this.open( new HowToPlayScene() );
					break;
					
				case BUTTON_KEY_SPEED_4:
					Option.getInstance().setScrollSpeed( Option.ScrollSpeed.Fast );					
					this.updateScrollSpeedButtons();
					break;
				case BUTTON_KEY_SPEED_3:
					Option.getInstance().setScrollSpeed( Option.ScrollSpeed.Normal );					
					this.updateScrollSpeedButtons();
					break;	
				// Changes no setting and only re-applies the active states.
				case BUTTON_KEY_SPEED_2:		// 設定の変更なし
					this.updateScrollSpeedButtons();
					break;
					
				case BUTTON_KEY_VIBRATE_ON:
					Option.getInstance().setVibrate( Option.Vibrate.On );
					this.updateVibrateButtons();
					break;
				
					
				case BUTTON_KEY_VIBRATE_OFF:
					Option.getInstance().setVibrate( Option.Vibrate.Off );
					this.updateVibrateButtons();
					break;
					
				default:
					break;
			}
		}
		
		return false;
	}
	
	public void close()
	{
		// Closing is left to the CloseAction rather than done here.
		this.setAction( new CloseAction( this ) );
	}
	
	//---------------------------------------------------------------
	// 解放
	
	// 解放
	@Override
	public void release()
	{
		
		//--- ボタンのdispose ---
		if ( buttons != null )
		{
			buttons.clear();
			// Nulling the manager makes the null checks in draw and update skip the buttons.
			buttons = null;
		}
		
		System.gc();
	}
	
	@Override
	public boolean isChildActive()
	{
		return true;
	}
}
