/*
 * Shows a list of choices from an insertion-ordered map of label to value, one bitmap button per
 * row, sliding the list in over 10 frames. update and draw compute the same starting y, so the
 * touch areas line up with the drawn rows. Once the slide is done, update follows touch
 * transitions: a press picks a row, dragging off clears it, and a release on a row records its
 * value and text and starts a 180-frame blink. After the blink, finished2 lets getSelectedIndex
 * report the row. draw shows only the background until update has created slideTimer.
 */
package com.solrodex.smap.scenario.scene;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.TimeManager;
import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;
import com.solrodex.smap.scenario.novels.core.Scene;
import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.utils.GlobalPreferences;

import java.util.LinkedHashMap;

/**
 * 選択肢シーン：選択肢一覧 
 */
public class SelectScene extends Scene
{
	//-----------------------------------------------------------------------
	// 定数
	
	// 画面全体の Rect
	private static final Rect screenRect = new Rect(
			0,0,
			ScenarioConstants.defaultPage,
			ScenarioConstants.defaultIndex );
				
	// ボタン全体の Rect
	private static final Rect buttonRect = new Rect(
			0,0,
			ScenarioConstants.defaultPage,
			NovelsBitmapFactory.getInstance().loadScreenFitted( "commons/x00_01_btn_select_off_android.png" ).getHeight() );
	
	//-----------------------------------------------------------------------
	// メンバ変数

	private float fontSize = 0;
	/**
	 * The off bitmap's height also sets the static buttonRect height, which is used as the row
	 * height for both drawing and hit tests.
	 */
	private Bitmap offBitmap = null;		// OFF ボタン
	private Bitmap onBitmap = null;		// ON ボタン
	/**
	 * Iteration order defines the row index. A key is the label text, and a literal backslash-n
	 * inside it splits the label into lines; the value is what getSelectedValue returns.
	 */
	private LinkedHashMap<String,Integer> options = new LinkedHashMap<String,Integer>();
	/**
	 * -1 means no row; otherwise it is in the range 0 to options.size() - 1.
	 */
	private int selectedIndex = -1;		// 選択したインデックス
	private int selectedValue = -1;
	private String selectedText = "";
	/**
	 * Becomes true once the blink timer is done, and gates getSelectedIndex.
	 */
	private boolean finished2 = false;
	/**
	 * Set once on release over a row; from then on touches are ignored and only the chosen row is
	 * drawn.
	 */
	private boolean blinking = false;

	// タッチ周りの処理
	private PointF touchPoint = new PointF();
	private boolean touched = false;
	/**
	 * Together with touched, it gives press, hold and release edges from one frame to the next.
	 */
	private boolean wasTouched = false;
	
	// 画面内スライドのための時間管理
	private TimeManager slideTimer = null;
	/**
	 * When true, update calls remove2 once the slide is done instead of reading touches.
	 */
	private boolean restart = false;

	// 点滅のタイミング
	private TimeManager blinkTimer = null;
	
	// 背景
	private Bitmap backgroundBitmap = null;
	
	// ボタン周りの微調整
	private int topMargin = 0;
	/**
	 * topMargin, itemSpacing and bottomMargin are computed in init and feed the vertical centring
	 * in draw and update.
	 */
	private int itemSpacing = 0;
	private int bottomMargin = 0;

	
	// コンストラクタ。
	public SelectScene()
	{
		super();
		init();
	}
	
	//--------------------------------------------------------------------------------------
	private float measureTextHeight( float fontSize )
	{
		
		// フォントサイズと画面解像度の比率を出す。
		final float sh_w_ad_ip = ( (float)ScenarioConstants.defaultPage / 480.0f );
		Paint paint;
		final float textSize = sh_w_ad_ip * fontSize;

		paint = new Paint();
		paint.setTextSize( textSize );
		
		final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Scales fontSize by defaultPage/480 and returns the font's bottom minus top. For example,
		// with defaultPage 640 and fontSize 24 the text size is 32. draw uses a quarter of the
		// result to raise the row bitmaps.
		return fontMetrics.bottom - fontMetrics.top;
	}

	//------------------------------------------------------------------------
	// 初期化
	
	/**
	 * 最初に行う
	 */
	public void init()
	{
		restart = false;
		offBitmap = NovelsBitmapFactory.getInstance().loadScreenFitted( "commons/x00_01_btn_select_off_android.png" );
		onBitmap = NovelsBitmapFactory.getInstance().loadScreenFitted( "commons/x00_01_btn_select_on_android.png" );
		
		// For example, an EndScenarioCount of 540 gives fontSize 20.
		fontSize = (float)GlobalPreferences.getInstance().getEndScenarioCount() * 1.0f / 27.0f;
		
		int ofsTopValue = GlobalPreferences.getInstance().getStillCount();
		// Rounded to the nearest integer: a StillCount of 960 gives a topMargin of 50 and an
		// itemSpacing of 40. bottomMargin scales EndScenarioCount by 98/640, so 640 gives 98.
		topMargin = (int)((50.0f * ofsTopValue / 960) + 0.5);
		itemSpacing = (int)((40.0f * ofsTopValue / 960) + 0.5);
		bottomMargin = (int)(GlobalPreferences.getInstance().getEndScenarioCount() * 1.0f / 640.0f * 98.0f);
	}
	
	/**
	 * 描画
	 */
	@Override
	public void draw( SceneArgs args, PointF offset )
	{
		
		int y = topMargin;
		
		// 項目が画面に収まる場合は中央に寄せる
		final int count = options.size();
		final int screenSpace = (ScenarioConstants.defaultIndex - bottomMargin) - topMargin;
		final int totalHeight = count * ( itemSpacing + buttonRect.bottom );
		final long FRAME_TIME = args.getTime();
		
		// Centring example: defaultIndex 960, bottomMargin 98 and topMargin 50 give a space of
		// 812. Three rows of height 100 with spacing 40 take 420, so y = 50 + 196 = 246. If the
		// rows do not fit, y stays at topMargin and the list runs past the bottom.
		if ( screenSpace > totalHeight )
		{
			y += ( screenSpace - totalHeight ) / 2;
		}
		
		Paint paint;
		
		paint = new Paint();
		args.drawBitmapAt( backgroundBitmap, 720, 120, null );
		
		if ( slideTimer != null )
		{					
			//----------------------------------------------------------------------
			// スライド中の領域
			
			//--- 色 ---
			paint.setColor(0);
			paint.setAlpha(0);
			paint.setAntiAlias(true);
			
			// update creates this timer with a start rect one screen below and an end rect
			// covering the screen. The top of the returned rect is added to every drawn y.
			RectF slideRect = slideTimer.getRect( FRAME_TIME );
			args.getCanvas().drawRect( slideRect, paint );
			
			//----------------------------------------------------------------------
			//--- テキスト用ペイントの設定 ---
			
			paint = new Paint();
			
			//--- 色 ---
			paint.setColor( GlobalPreferences.getInstance().getChapterIndex() );
			paint.setAlpha( Scene.ALPHA_FULL ); 
			paint.setAntiAlias( true );
			
			//----------------------------------------------------------------------
			//--- テキストの配置
			
			//--- テキスト ---
			final float textSize =	30.0f;	
			
			paint.setTextSize( textSize );
			paint.setTypeface( Typeface.SERIF );
			
			//--- テキストを描画 --- 
			final String str = "";
			int fontheight_ofs = (int)measureTextHeight( fontSize ) / 4;
			
			//--- タイトルの座標 ---
			int drawX = SelectScene.screenRect.right / 2 - (int) paint.measureText( str ) / 2;
			int drawY = (int) paint.getTextSize() + SelectScene.screenRect.top + (int)slideRect.top; // + フォントのサイズ分。
			
			args.drawTextCentered( str, drawX, drawY, paint );
		
			int index = 0;
			for( Object key : options.keySet() )
			{
			
				// While blinking, only the selected row is drawn.
				if ( !this.blinking || ( this.blinking && index == selectedIndex ) )
				{
				
					drawY = 0;
					boolean show = true;
					
					if ( offBitmap != null ) 
					{
						// Before blinking, the selected row uses onBitmap and every other row uses
						// offBitmap.
						if ( ( this.blinking == false ) && ( index == selectedIndex ) )
						{
							drawY = y - fontheight_ofs + ( itemSpacing + SelectScene.buttonRect.bottom ) * index + ((int)slideRect.top);
							args.drawBitmapAt( onBitmap, SelectScene.buttonRect.left, drawY, paint );
						}
						else
						{
							drawY = y - fontheight_ofs + ( itemSpacing + SelectScene.buttonRect.bottom ) * index + ((int)slideRect.top);
							args.drawBitmapAt( offBitmap, SelectScene.buttonRect.left, drawY, paint );
						}
					}
			
					paint = new Paint();
			
					//--- 色 ---
					paint.setColor( GlobalPreferences.getInstance().getChapterIndex() );
					paint.setAlpha( Scene.ALPHA_FULL ); 
					paint.setAntiAlias( true );
					paint.setTypeface( Typeface.SERIF );
					
					if ( this.blinking )
					{
						if ( blinkTimer != null )
						{
							
							// The text is shown while the timer value / 30 is even and hidden
							// while it is odd: 0–29 shown, 30–59 hidden, and so on. The on bitmap
							// is drawn in every frame.
							int ff = blinkTimer.getIntX( FRAME_TIME ) / 30;
							show = ff % 2 == 0 ? true : false;
								
							args.drawBitmapAt( this.onBitmap, SelectScene.buttonRect.left,
									y - fontheight_ofs + ( itemSpacing + SelectScene.buttonRect.bottom ) * index + ((int)slideRect.top), paint );
						}
					}
					
					if ( show )
					{
					
						//--- テキストを描画 --- 
						paint.setTextSize( fontSize );
					
						final String textStr = key.toString();
						// The regex matches a literal backslash followed by n, not a newline
						// character.
						String[] lines = textStr.split( "\\\\n" );						
					
						float offs = 0.0f;
						float typeOffs = 0.0f;
						GlobalPreferences globalPref = GlobalPreferences.getInstance();
						for( int i = 0; i < lines.length; ++i )
						{
							final String line = lines[i];
						
							if ( i == 0 )
							{
								
								// A one-line label gets a larger drop (EndScenarioCount / 9.4)
								// than the first line of a multi-line label (/ 13).
								if ( lines.length == 1 )
								{
									typeOffs = ( 1.0f * globalPref.getEndScenarioCount() ) / 9.4f;
								}
								else
								{
									typeOffs = ( 1.0f * globalPref.getEndScenarioCount() ) / 13.0f;
								}
								
								offs = 0.0f;
							}
							else if ( i == 1 )
							{
								// The second line resets offs to EndScenarioCount / 20; from the
								// third line on, offs keeps growing by 1.25 times the text size
								// per line.
								offs = ( 1.0f * globalPref.getEndScenarioCount() ) / 20.0f;
							}
							
							int offsetX = (GlobalPreferences.getInstance().getEndScenarioCount() / 16  );
							args.drawTextSized( line, offsetX, (int) ( drawY + typeOffs + offs ), paint, 0, fontSize );
						
							offs += (int)paint.getTextSize() + (int)paint.getTextSize() / 4;
						}
					}
				}
				
				index += 1;
			}
		}
	}
	

	
	//-----------------------------------------------------------------------
	// オプション一覧
	
	public void setOptions( LinkedHashMap<String,Integer> options )
	{
		this.options = options;
	}
	
	//-----------------------------------------------------------------------
	// ボタン
	
	public boolean isTouchingRect(Rect checkRect, PointF point, int ofsx, int ofsy)
	{
		// Edges are inclusive, and the offsets move the rect before the test.
		return checkRect.left + ofsx <= (int)point.x && checkRect.right + ofsx >= (int)point.x
				&& checkRect.top + ofsy <= (int)point.y && checkRect.bottom + ofsy >= (int)point.y;
	}
		
	//-----------------------------------------------------------------------
	// 更新
	
	// 更新
	@Override
	public boolean update( SceneArgs args )
	{	
		
		int y = topMargin;
		
		// 項目が画面に収まる場合は中央に寄せる
		final int count = options.size();
		final int screenSpace = (ScenarioConstants.defaultIndex - bottomMargin) - topMargin;
		final int totalHeight = count * ( itemSpacing + buttonRect.bottom );
		
		if ( screenSpace > totalHeight )
		{
			y += ( screenSpace - totalHeight ) / 2;
		}
		
		//--------------------------
		// スライド開始 スライド終了を検知
		
		final long FRAME_TIME = args.getTime();
		
		wasTouched = touched; // 前回の保存
		
		final int screenWidth = args.getCanvas().getWidth();
		final int screenHeight = args.getCanvas().getHeight();
			
		if ( slideTimer == null )
		{
			// Created on the first update only. The slide spans 10 frames, using the canvas size
			// rather than defaultPage.
			slideTimer = new TimeManager();
			final long slideRange = 10L;
			slideTimer.setTiming( FRAME_TIME, TimeManager.framesToMillis( slideRange ) );
			slideTimer.setFromRects( new RectF( 0, screenHeight, screenWidth, screenHeight * 2),
						new RectF( 0, 0, screenWidth, screenHeight ) );
		}
			
		// Touches are read only after the slide is done; until then touched keeps its previous
		// value.
		if ( slideTimer.isDone( FRAME_TIME  ) )
		{
			if ( restart )
			{
				this.remove2();
			}
			else
			{
				// A touch counts as held only if the same frame has no release point.
				if ( args.hasTouchPoint() )
				{
					touched = true;
					if ( args.hasReleasePoint() )
					{
						touched = false;
					}
				}
				else
				{
					if ( args.hasReleasePoint() )
					{
						touched = false;
					}
				}
			}
		}
		
		touchPoint = args.getDragPoint();
		
		if ( this.blinking )
		{
			
			if ( blinkTimer == null )
			{
				// Created on the first blinking frame. The 0–180 span drives the blink phase read
				// in draw.
				blinkTimer = new TimeManager();
				final long blinkRange = 180L;
				blinkTimer.setTiming( FRAME_TIME, TimeManager.framesToMillis( blinkRange ) );
				blinkTimer.setSpan( 0, 180 );
			}
			
			if ( blinkTimer.isDone( FRAME_TIME  ) )
			{
				finished2 = true;
			}
		}
		else
		{
			// On a press, the first row under the point is selected. If no row is hit,
			// selectedIndex keeps its previous value.
			if ( wasTouched == false && touched )
			{
				
				// 選択したとき
				final int count2 = options.size();
				for ( int i = 0; i < count2; ++i )
				{
					if ( this.isTouchingRect( SelectScene.buttonRect, touchPoint, 0, y + ( SelectScene.buttonRect.bottom + itemSpacing) * i ) )
					{
						this.selectedIndex = i;
						break;
					}
				}
			}
			else if ( wasTouched && touched )
			{	
				// タッチ、タッチの移動したとき
				final int index = selectedIndex;
				// While held, the selection survives only if the point stays on the same row. Once
				// cleared it stays -1 until the next press, because any later hit differs from -1
				// and is reset.
				this.selectedIndex = -1;
				final int count2 = options.size();
				for ( int i = 0; i < count2; ++i )
				{
					if ( this.isTouchingRect( SelectScene.buttonRect, touchPoint, 0, y + ( SelectScene.buttonRect.bottom + itemSpacing) * i ) )
					{
						this.selectedIndex = i;
						break;
					}
				}
				
				if ( index != this.selectedIndex )
				{
					this.selectedIndex = -1;
				}
			}
			else if ( wasTouched && touched == false )
			{
				
				// On release with a row selected, the keys are walked to that position. The text
				// gets a trailing newline.
				if ( this.selectedIndex > -1 )
				{
					// タッチを離したとき、選択した項目の値と文字列を保持して点滅を始める。
					int position = 0;
					for( Object key : options.keySet() )
					{
						if ( position == this.selectedIndex )
						{
							this.selectedValue = options.get(key);
							this.selectedText = key + "\n";
							break;
						}
						position += 1;
					}
					
					this.blinking = true;
				}
			}
		}
		
		return false;
	}
	
	public int getSelectedIndex()
	{
		// Returns -1 until the blink has finished, then the chosen row.
		return finished2 ? ( this.selectedIndex != -1 ? this.selectedIndex : -1 ) : -1;
	}
	
	public int getSelectedValue()
	{
		// Not gated by finished2; it stays -1 until a release records a value.
		return this.selectedValue;
	}
			
	//---------------------------------------------------------------
	// 解放
	
	// 解放
	@Override
	public void release()
	{
		// With offBitmap null, draw skips the row bitmaps.
		offBitmap = null;
		onBitmap = null;
		backgroundBitmap = null;
		System.gc();
	}

	//------------------------------------------------------------------------
	// 状態

	public String getSelectedText()
	{
		return this.selectedText;
	}
}
