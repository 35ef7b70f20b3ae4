/*
 * Turns per-frame touch input from SceneArgs into a scroll position with drag and fling. Each
 * dispatch first forwards the frame to an optional ITouchableManager, through onDrag with the
 * negated position or through onFrame. It then records a press inside bounds as the anchor, makes
 * position follow the finger while anchored, and works out a velocity on release. When no anchor
 * is held, the velocity moves both positions and decays. position and basePosition are clamped to
 * 0..width in x and 0..height in y on every call. onCancel is sent when a press lands outside
 * bounds, or on each frame that a held touch has moved more than 30 pixels or lasted more than 500
 * time units.
 */
package com.solrodex.smap.scenario.novels;

import android.graphics.PointF;
import android.graphics.Rect;

import com.solrodex.smap.constants.ScenarioConstants;
import com.solrodex.smap.scenario.novels.core.SceneArgs;

/**
 * <p>タッチイベントによるドラッグ・慣性スクロールの管理</p>
 *
 * 範囲内のタッチでドラッグを開始し、離したときの速度で慣性移動します。<br />
 * 結果の座標は0からsetSizeで指定した幅・高さの範囲に収められます。
 */
public class TouchManager
{
	private Rect bounds = null;
	/**
	 * All four edges count as inside.
	 */
	private boolean isInBounds(float x, float y) {
		Rect bounds = this.bounds;
		return 	bounds.left   <= x &&
				x <= bounds.right &&
				bounds.top    <= y &&
				y <= bounds.bottom;
		}
	public void update(SceneArgs pSceneArgs, ITouchableManager iManager)
	{
		final boolean APPLY_DRAG = true;
		dispatch(pSceneArgs, iManager, APPLY_DRAG);
	}
	public void dispatch(SceneArgs pSceneArgs, ITouchableManager iManager, boolean bApplyDrag)
	{
		final int MOVETHROUGH = 30;				// タッチ全体から連続ドラッグ判定になるピクセル長

		// The drag point is used for the bounds test, for following and for velocity, while the
		// anchor comes from getTouchPoint.
		PointF t = pSceneArgs.getDragPoint();

		PointF drag = null;
		if(iManager != null){
			if(bApplyDrag){
				// ドラッグオフセット
				drag = new PointF(-1*this.position.x, -1*this.position.y);
				iManager.onDrag(pSceneArgs, drag);
			} else {
				// システムフレーム更新
				iManager.onFrame(pSceneArgs);
			}
		}

		// 押下処理
		if(pSceneArgs.hasTouchPoint()){
			// Only a press inside bounds starts a drag, and position is first reset to
			// basePosition.
			if(this.isInBounds(t.x, t.y)){
				this.downTime = pSceneArgs.getTime();
				this.anchorPoint = pSceneArgs.getTouchPoint();
				this.position.x = this.basePosition.x;
				this.position.y = this.basePosition.y;
				// 押下座標記録（ベロシティ演算用）
				this.downPoint = new PointF(t.x,t.y);
			}
			else{
				if(iManager != null){
					iManager.onCancel();
				}
			}
		}
		// ドラッグ処理（指を離すまでは追従動作だけを行う）
		if(this.anchorPoint != null){
			// 追従
			this.position.x = this.basePosition.x - (t.x -this.anchorPoint.x);
			// Content follows the finger: moving 50 pixels right of the anchor makes position.x 50
			// less than basePosition.x.
			this.position.y = this.basePosition.y - (t.y -this.anchorPoint.y);

			// ドラッグ中検出
			if(Math.abs(t.x - this.anchorPoint.x) > MOVETHROUGH || Math.abs(t.y - this.anchorPoint.y) > MOVETHROUGH || pSceneArgs.getTime() - this.downTime > 500){
				if(iManager != null){
					iManager.onCancel();
				}
			}
		}
		// 開放処理
		if(pSceneArgs.hasReleasePoint()){
			// ベロシティ設定(まだドラッグ継続してる場合のみ)
			if(this.anchorPoint != null){
				// 位置補正
				this.basePosition.x = this.basePosition.x - (t.x -this.anchorPoint.x);
				// Commits the drag displacement into basePosition so that later frames start from
				// where the finger was lifted.
				this.basePosition.y = this.basePosition.y - (t.y -this.anchorPoint.y);
				float diff_x = -1*(t.x - this.downPoint.x);
				float diff_y = -1*(t.y - this.downPoint.y);
				long elapsedTime = pSceneArgs.getTime() - this.downTime;
				if(elapsedTime != 0){
					diff_x = 1000*diff_x/elapsedTime * 0.1f;
					// Velocity is the displacement from the press point per 1000 time units,
					// scaled by 0.1. Moving 100 pixels left over 200 units gives 1000*100/200*0.1
					// = 50 per frame. When elapsedTime is 0 the raw displacement is used.
					diff_y = 1000*diff_y/elapsedTime * 0.1f;
				}
				this.velocity = new PointF(diff_x, diff_y);
			}

			// Any release ends the drag, whether or not a press was accepted inside bounds.
			this.anchorPoint = null;
			this.targetPosition = null;
		}

		// A null anchorPoint means no finger is dragging, so the fling runs.
		if(anchorPoint == null){
			if(this.targetPosition != null){
				// 目標座標へ補間
				this.basePosition.x = this.basePosition.x + (this.targetPosition.x - this.basePosition.x)/8;
				this.basePosition.y = this.basePosition.y + (this.targetPosition.y - this.basePosition.y)/8;

				this.position.x = this.position.x + (this.targetPosition.x - this.position.x)/8;
				this.position.y = this.position.y + (this.targetPosition.y - this.position.y)/8;

				this.velocity.x *= 0;
				this.velocity.y *= 0;

				if(this.basePosition.x == this.targetPosition.x && this.basePosition.y == this.targetPosition.y
					&& this.position.x == this.targetPosition.x && this.position.y == this.targetPosition.y){
					this.targetPosition = null;
				}

			}else{
				// 速度ベクトルからの計算による座標算出
				this.basePosition.x += this.velocity.x;
				this.basePosition.y += this.velocity.y;

				this.position.x += this.velocity.x;
				this.position.y += this.velocity.y;

				// Each call keeps 80% of the velocity, so 50 becomes 40, then 32, shrinking toward
				// zero.
				this.velocity.x *= 0.8;	// 減衰率
				this.velocity.y *= 0.8;
			}

			// A NaN coordinate is sent back to the origin.
			if(Float.isNaN(this.position.x) || Float.isNaN(this.position.y)){
				// 不正な座標は原点に戻す
				this.position.y = this.position.x = 0;
			}

		}

		// y is clamped by height and x by width, as given to setSize.
		final int CAMERA_LENGTH = this.height;
		final int TILE_LENGTH = this.width;

		// Position Range Improving
		this.position.x = (this.position.x < 0) ? 0 : this.position.x;
		this.position.x = (this.position.x > TILE_LENGTH) ? TILE_LENGTH : this.position.x;

		this.basePosition.x = (this.basePosition.x < 0) ? 0 : this.basePosition.x;
		this.basePosition.x = (this.basePosition.x > TILE_LENGTH) ? TILE_LENGTH : this.basePosition.x;

		this.position.y = (this.position.y < 0) ? 0 : this.position.y;
		this.position.y = (this.position.y > CAMERA_LENGTH) ? CAMERA_LENGTH : this.position.y;

		this.basePosition.y = (this.basePosition.y < 0) ? 0 : this.basePosition.y;
		this.basePosition.y = (this.basePosition.y > CAMERA_LENGTH) ? CAMERA_LENGTH : this.basePosition.y;
	}
	/**
	 * The offset is the negated position, the same value passed to onDrag.
	 */
	public	PointF getOffset()	{ return	new PointF(this.position.x * -1.0f, this.position.y * -1.0f); }
	public	void setSize(int width, int height)	{ this.width = width; this.height = height; }
	/**
	 * Stops any drag and fling and sets both positions to p.
	 */
	public	void resetTo(PointF p) {
			this.basePosition = new PointF(p.x, p.y);
			this.position = new PointF(p.x, p.y);
			this.anchorPoint = null;
			this.velocity = new PointF(0.0f, 0.0f);
			this.targetPosition = null;
	}

	/* ==================================================================================================
	 * Private members
	 */
	// for touch interface action
	private long downTime = 0;
	private PointF downPoint;
	private PointF anchorPoint = null;
	private PointF velocity = new PointF(0.0f, 0.0f);
	private PointF position = new PointF(0.0f, 0.0f);
	private PointF basePosition = new PointF(0.0f, 0.0f);
	private PointF targetPosition = null;
	private int width = 0;
	private int height = 0;

	/* =================================================================================================
	 * Setter - Getter
	 */
	public	void setBounds(Rect rect) { bounds=rect; };

	/* ================================================================================================
	 * 矩形のタッチ面
	 */
	public TouchManager()	{
		// The touch area defaults to a rectangle built from ScenarioConstants until setBounds
		// replaces it.
		int scale_height = ScenarioConstants.defaultIndex;
		int scale_width =	ScenarioConstants.defaultPage;
		bounds = new Rect(0, 0, scale_width, scale_height);
		};

}
