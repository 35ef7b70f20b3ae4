package com.solrodex.smap.scenario.novels;

/**
 * <p>双方向連結リストの要素となる基底クラス</p>
 *
 * ChainsObjectManagerとセットでの使用を前提にしています。<br />
 * prevとnextが両方nullの場合、それはどのリストにも属していないことを意味します。<br />
 */
public abstract class ChainsObject
{

	/**
	 * this.prevを設定
	 * @param prev 前要素オブジェクト
	 * @return 置き変わった前オブジェクト
	 */
	public final ChainsObject setPrev(ChainsObject prev) {
		// Only this side of the link changes. The neighbour's pointer is left as is, so callers
		// such as ChainsObjectManager.linkAfter must set both directions.
		ChainsObject swapped = this.prev;
		this.prev = prev;
		return swapped;
	}

	/**
	 * this.nextを設定
	 * @param next 後要素オブジェクト
	 * @return 置き変わった後オブジェクト
	 */
	public final ChainsObject setNext(ChainsObject next) {
		ChainsObject swapped = this.next;
		this.next = next;
		return swapped;
	}

	/**
	 * 解除メソッド呼び出しと参照の初期化
	 * @throws Throwable
	 */
	@Override
	protected void finalize() throws Throwable {
		// release() also runs when the node is unlinked, so a node removed earlier gets it twice.
		// Implementations should tolerate a repeat call.
		release();
		this.next = null;
		this.prev = null;
		super.finalize();
	}

	/**
	 * 解除メソッド
	 * <p>リストから削除されたとき、およびfinalize()の際に呼び出されます。
	 */
	public abstract void release();

	/**
	 * リストから自分を削除
	 */
	public final void remove() { ChainsObjectManager.unlink(this); }

	/* ======================= User Interface ===================== */

	/**
	 * リスト挿入
	 * @param come_next 自分の後ろに挿入するオブジェクト
	 */
	public final void insertAfter(ChainsObject come_next) { ChainsObjectManager.linkAfter(this, come_next); }
	/**
	 * 前要素オブジェクト
	 */
	private ChainsObject prev = null;
	/**
	 * 後要素オブジェクト
	 */
	private ChainsObject next = null;
	/* =========================== Accessor ========================= */
	public final ChainsObject getPrev() {  return prev; }
	public final ChainsObject getNext() { return next; }
} //! Class ChainsObject
