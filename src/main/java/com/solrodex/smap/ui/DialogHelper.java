package com.solrodex.smap.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 通信中に表示するダイアログのユーティリティクラス
 */
public final class DialogHelper {

	private DialogHelper() { }

	/**
	 * スピナー形式のプログレスダイアログを生成する
	 * @param context     コンテキスト
	 * @param title       タイトル(nullの場合は表示しない)
	 * @param message     メッセージ
	 * @param cancelable  キャンセル可否
	 * @return プログレスダイアログ
	 */
	public static ProgressDialog createSpinnerDialog(Context context, String title, String message, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if (title != null) {
			dialog.setTitle(title);
		}
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/**
	 * ダイアログを閉じる(未生成・表示済みでない場合は何もしない)
	 * @param dialog ダイアログ
	 */
	public static void dismissSafely(ProgressDialog dialog) {
		// The isShowing check also covers a dialog that was created but never shown.
		if (dialog != null && dialog.isShowing()) {
			try {
				// dismiss can throw IllegalArgumentException once the window has gone. It is
				// swallowed because the dialog no longer needs closing.
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// 画面が破棄済みの場合
			}
		}
	}
}
