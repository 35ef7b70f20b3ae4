/*
 * Keeps a doubly linked list of ChainsObject elements between two sentinel terminals, head and
 * tail, which the constructor creates and links. append places an element just before tail through
 * linkAfter, and unlink rewires an element's neighbours and then calls its release(). size and
 * clear both walk forward from head.getNext() until they reach tail, so the list's contents are
 * always the elements strictly between the two terminals.
 */
package com.solrodex.smap.scenario.novels;

/**
 * <p>ChainsObject双方向リストのターミナルを担う</p>
 *
 * このクラスは先頭と末端をそのターミナルとしてリストのアクセス方法を提供します
 *
 */
public class ChainsObjectManager
{
	/* ==================== Constructors ========================= */
	public ChainsObjectManager() {
		head = new ChainsTerminal();
		tail = new ChainsTerminal();
		// An empty list is head <-> tail, so tail.getPrev() is never null and append works with no
		// elements present.
		head.insertAfter(tail);
	}

	/* ==================== Basic Classes ========================= */

	/** クラス先頭/末尾オブジェクト */
	private class ChainsTerminal extends ChainsObject
	{
		/**
		 * なにもしない
		 */
		@Override
		public void release() {
		}
	}

	/**
	 * リストの挿入を行う
	 * @param insert_after 挿入場所オブジェクト
	 * @param come_after 挿入オブジェクト
	 */
	public static void linkAfter(ChainsObject insert_after, ChainsObject come_after) {
		// Link Nexts
		ChainsObject next = insert_after.getNext();
		// The old successor is read before it is overwritten; otherwise the rest of the chain
		// would be lost.
		insert_after.setNext(come_after);
		come_after.setNext(next);

		// Link Prevs
		come_after.setPrev(insert_after);
		// next is null when insert_after is the last object of its chain, for example a lone
		// object that belongs to no list.
		if(next != null)	next.setPrev(come_after);
	}

	/** オブジェクトをリストから削除する
	 * @param object 対象オブジェクト
	 */
	public static void unlink(ChainsObject object) {
		// Exception Terminal Error
		if(object.getClass().getName().equals("com.solrodex.android.Novels.ChainsObjectManager.ChainsTerminal"))	return;

		// Both neighbours must be non-null, which holds for any element that sits between head and
		// tail.
		ChainsObject prev = object.getPrev();
		ChainsObject next = object.getNext();

		// Link Next
		prev.setNext(next);

		// Link Prev
		next.setPrev(prev);

		// self
		object.release();
	}

	/**
	 * 現在オブジェクトを保持しているリストのサイズを算出する
	 * @return リストサイズ
	 */
	public int size() {
		// Counts only the elements between the terminals; an empty list gives 0 because
		// head.getNext() is tail.
		int ct = 0;
		if (null == this.getHead()) return ct;
		ChainsObject cur = this.getHead().getNext();
		while ((null != cur) && (cur != this.getTail())) {
			cur = cur.getNext();
			ct++;
		}
		return ct;
	}
	public boolean isTail(ChainsObject target) {
		return this.getTail() == target;
	}
	public ChainsObject getHead() {
		return head;
	}
	public boolean isHead(ChainsObject target) {
		return this.getHead() == target;
	}
	public ChainsObject getTail() {
		return tail;
	}
	/**
	 * Unlinks the first element over and over, so release() runs on each one, until head links
	 * straight to tail.
	 */
	public void clear() {
		if (null != this.getHead()) {
			/* head <-> tail の直接連結となるまでbodyを削除する */
			while (isTail(this.getHead().getNext()) == false)
				unlink(this.getHead().getNext());
		}

		// 可能であれば全削除を試行
		System.gc();
	}
	public void append(ChainsObject target) {
		// With an empty list tail.getPrev() is head, so the first element goes right after head.
		ChainsObjectManager.linkAfter(this.getTail().getPrev(), target);
	}

	/* ====================== Private Members ===================== */
	private ChainsObject head = null;
	private ChainsObject tail = null;
}  //! class ChainsObjectManager
