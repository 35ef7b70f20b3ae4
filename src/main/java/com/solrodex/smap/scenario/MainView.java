/*
 * SurfaceView that drives the scenario screen from a dedicated render thread. Touch events arrive
 * on the UI thread, are mapped to source coordinates and stored in fields as pending down, up and
 * long-press states. Each frame on the render thread copies those states into a fresh SceneArgs,
 * clears the one-shot ones, and passes the args to the menu bar and then the scene manager before
 * drawing both. surfaceCreated starts the thread; surfaceDestroyed stops it by nulling m_thread
 * and joining. The scene manager and menu bar are built lazily on the first frame.
 */
package com.solrodex.smap.scenario;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solrodex.smap.scenario.novels.core.CoordTransformation;
import com.solrodex.smap.scenario.novels.core.NovelsBitmapFactory;
import com.solrodex.smap.scenario.novels.core.ScenarioPreferences;
import com.solrodex.smap.scenario.novels.core.SceneArgs;
import com.solrodex.smap.scenario.novels.core.SceneManager;
import com.solrodex.smap.scenario.scene.StoryScene;
import com.solrodex.smap.utils.GlobalPreferences;

public class MainView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	private SurfaceHolder m_holder = null;
	/**
	 * volatile so the render loop sees the null written by surfaceDestroyed and leaves its loop.
	 */
	private volatile Thread m_thread = null;

	private CoordTransformation m_transforom = null;

	private boolean m_touchdn = false;
	private boolean m_touchup = false;
	long m_touchStartTm = 0;
	boolean m_touchlng = false;
	private float m_dn_x = 0;
	private float m_dn_y = 0;
	private float m_up_x = 0;
	private float m_up_y = 0;
	private float m_tnow_x = 0;
	private float m_tnow_y = 0;

	private MenuBar m_menubar = null;
	private SceneManager m_scene_manager = null;
	private SceneArgs m_scene_arg_last = new SceneArgs();
	private boolean m_new_session = false;

	private Handler m_handler = new Handler();
	private int m_pending = 0;

	public MainView(final Context context) {
		super(context);
		init(context);
	}

	public MainView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MainView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context context) {
		
		GlobalPreferences prefs = GlobalPreferences.initialize(context.getApplicationContext());
		
		this.m_transforom = new CoordTransformation();
		this.m_transforom.setSourceSize(prefs.getEndScenarioCount(), prefs.getStillCount());
		this.m_transforom.setScreenSize(prefs.getEndScenarioCount(), prefs.getStillCount());
		NovelsBitmapFactory.getInstance().setCoordTransformation(m_transforom);
		
		m_holder = getHolder();
		// Without this registration surfaceCreated would not be called and no render thread would
		// start.
		m_holder.addCallback(this);
	}

	public boolean isInputEnabled() {
		return !m_menubar.closeHistory() && !m_menubar.closeBookmark();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Every action is converted, but only down, up and move update the current point that
		// frame later sends as the drag point.
		PointF temppt = m_transforom.toSource(event.getX(), event.getY());
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			m_tnow_x = temppt.x;
			m_tnow_y = temppt.y;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			m_dn_x = temppt.x;
			m_dn_y = temppt.y;
			m_touchdn = true;

			m_touchStartTm = ScenarioPreferences.getCurrentTimeMillis();
			m_touchlng = false;
			if (m_handler != null)
				m_handler.removeCallbacks(longTouchRunnable);
			// The check fires after longTouchThreshold (1500 ms); ACTION_UP removes it, so only a
			// press still held reaches it.
			m_handler.postDelayed(longTouchRunnable, longTouchThreshold);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			m_up_x = temppt.x;
			m_up_y = temppt.y;
			m_touchup = true;
			if (m_handler != null)
				m_handler.removeCallbacks(longTouchRunnable);
			// Zeroing the start time makes any check that still fires fail its m_touchStartTm > 0
			// test.
			m_touchStartTm = 0;
			m_touchlng = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

		}
		return true;
	}

	int longTouchThreshold = 1500;

	private Runnable longTouchRunnable = new Runnable() {
		@Override
		public void run() {
			long now = ScenarioPreferences.getCurrentTimeMillis();
			long tmlimit = now - m_touchStartTm;
			// Requires a press in progress (start time above 0) and more than 1500 ms elapsed; the
			// set flag is then consumed by a single frame.
			if (!m_touchlng && m_touchStartTm > 0
					&& tmlimit > longTouchThreshold) {
				m_touchlng = true;
				Log.d("MainView", "longTouchRunnable m_touchlng=" + m_touchlng);
			}
		}
	};

	@Override
	public void run() {
		// Each pass locks a canvas and renders one frame with the time in milliseconds; the loop
		// ends once m_thread is null or lockCanvas returns null, since frame then returns false.
		while (m_thread != null && frame(m_holder.lockCanvas(), System.nanoTime() / 1000000)) {
		}
	}

	/**
	 * 1フレーム分の更新と描画
	 * @param canvas 描画先(nullなら何もしない)
	 * @param time 現在時刻(ミリ秒)
	 * @return 描画できた場合true
	 */
	public boolean frame(Canvas canvas, long time) {
		// The do-while(false) lets a null canvas break out after the scene manager, menu bar and
		// args are prepared but before any drawing or unlock.
		do {

			if (m_scene_manager == null) {
				m_scene_manager = new SceneManager();
				StoryScene story = new StoryScene();
				// Only the first StoryScene built after surfaceCreated gets the pending-init mark;
				// clearing the flag keeps a later rebuild from repeating it.
				if (m_new_session) {
					story.setInitPending(true);
					m_new_session = false;
				}
				m_scene_manager.append(story);
			}

			SceneArgs arg = new SceneArgs();
			
			// Each frame starts with new SceneArgs, so font info and the flag are carried over
			// from the previous frame's args.
			if ( m_scene_arg_last.getFontInfo() != null) {
				arg.setFontInfo(m_scene_arg_last.getFontInfo());
			}

			arg.setCanvas(canvas);
			arg.setTransformation(m_transforom);
			arg.setFlag(m_scene_arg_last.isFlag());

			if (m_menubar == null) {
				m_menubar = new MenuBar(m_scene_manager);
			}
			if (canvas == null) {
				break;
			}
			canvas.drawColor(0xFF000000);

			// Down and up points are one-shot: cleared once copied, so a later frame does not see
			// them again.
			if (m_touchdn) {
				m_touchdn = false;
				arg.setTouchPoint(m_dn_x, m_dn_y);
			}
			if (m_touchup) {
				m_touchup = false;
				arg.setReleasePoint(m_up_x, m_up_y);
			}

			arg.setTouching(m_touchlng);
			arg.setLastTime(m_touchStartTm);

			// Resetting both the flag and the start time reports the long press once and keeps the
			// pending check from setting it again.
			if (m_touchlng) {
				// 一度だけ送る。
				m_touchlng = false;
				m_touchStartTm = 0;
			}

			// A non-zero mode left by the previous frame zeroes the drag point for this frame and
			// is then cleared; for example, mode 2 on one frame gives drag point (0, 0) on the
			// next.
			if (m_pending == 0) {
				arg.setDragPoint(m_tnow_x, m_tnow_y);
			} else {
				m_tnow_x = 0;
				m_tnow_y = 0;
				arg.setDragPoint(m_tnow_x, m_tnow_y);
				m_pending = 0;
			}
			arg.setTime(time);
			// When update returns false the scenes get no onFrame call, and touch flags set
			// meanwhile by the UI thread are dropped.
			if (m_menubar.update(arg)) {
				if (m_scene_manager == null) {
					m_scene_manager = new SceneManager();
					m_scene_manager.append(new StoryScene());
				}
				m_scene_manager.onFrame(arg);
			} else {
				m_touchdn = false;
				m_touchup = false;
			}
			if (arg.getMode() != 0) {
				m_pending = arg.getMode();
			}

			m_scene_manager.draw(arg, new PointF(0, 0));
			m_menubar.draw(arg, new PointF(0, 0));

			// Posting follows both draws, since the canvas is valid only between lockCanvas and
			// this call.
			m_holder.unlockCanvasAndPost(canvas);
			// Saved so the next frame can copy its font info and flag.
			m_scene_arg_last = arg;

			try {
				Thread.sleep(1);
			} catch (Exception e) {

			}
		} while (false);
		return canvas != null;
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format,
			final int width, final int height) {

	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		m_thread = new Thread(this);
		// Makes the next StoryScene that frame builds start with its init pending.
		m_new_session = true;
		m_thread.start();
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// Nulling m_thread first makes the loop stop at its next check; join then waits so the
		// surface is not drawn on after this callback returns.
		Thread t = m_thread;
		m_thread = null;
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
				// Restores the interrupt status of the calling thread instead of dropping it.
				Thread.currentThread().interrupt();
			}
		}
	}

}
