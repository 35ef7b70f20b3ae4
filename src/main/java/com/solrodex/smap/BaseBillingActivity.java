/*
 * Runs the store purchase flow for subclasses. startPurchase asks for confirmation, then buys
 * synchronously through a billing service created on first use. On an OK result it opens a
 * progress dialog before handing the purchase data and signature to onIabSuccess2. That dialog
 * stays open until a subclass calls dismissProgress or onPurchaseFailed after registering.
 */
package com.solrodex.smap;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpUtility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金(シナリオ・アルバム購入)画面のBaseクラス
 * ストアで購入し、onIabSuccess2 でサブクラスがサーバに登録します。
 */
public abstract class BaseBillingActivity extends BaseActivity {

	private InAppBillingService billingService = null;

	private ProgressDialog progress = null;

	private InAppBillingService getBillingService() {
		// There is one service per activity, shared by getSkuDetails, startPurchase and
		// resetPurchaseState.
		if (billingService == null) {
			billingService = new InAppBillingService(this);
		}
		return billingService;
	}

	/**
	 * ストアの商品情報
	 * @return 商品ごとのJSON文字列("price"を含む)
	 */
	public ArrayList<String> getSkuDetails(ArrayList<String> productIds) {
		return getBillingService().getSkuDetails(productIds);
	}

	/**
	 * 確認のうえ商品を購入する。購入できたら onIabSuccess2 を呼ぶ
	 */
	public void startPurchase(final String productId) {
		SgpUtility.showConfirmDialog(this, new SgpUtility.onDialogFinishedListener() {
			@Override
			public void onButtonClicked(int which) {
				if (which != DialogInterface.BUTTON_POSITIVE) {
					return;
				}
				Intent result = getBillingService().buy(productId, SgpAppBean.getInstance(BaseBillingActivity.this).getAuthCode());
				// A result without RESPONSE_CODE counts as an error.
				int response = result.getIntExtra("RESPONSE_CODE", InAppBillingService.BILLING_RESPONSE_RESULT_ERROR);
				if (response == InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
					progress = ProgressDialog.show(BaseBillingActivity.this, null, resourceHelper.getString("wait_message"));
					onIabSuccess2(result.getStringExtra("INAPP_PURCHASE_DATA"), result.getStringExtra("INAPP_DATA_SIGNATURE"));
				} else if (response != InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED) {
					// A user cancel closes quietly; every other non-OK code shows the failure
					// dialog.
					onPurchaseFailed();
				}
			}
		}, resourceHelper.getString("dialog_msg_billing_start"));
	}

	/**
	 * 購入完了(サーバへの登録はサブクラスが行う)
	 * @param purchaseJson ストアの購入情報(JSON)
	 * @param signature 購入情報の署名
	 */
	public void onIabSuccess2(String purchaseJson, String signature) {
	}

	/**
	 * 購入・登録の失敗を表示する
	 */
	public void onPurchaseFailed() {
		dismissProgress();
		SgpUtility.showMessageDialog(this, resourceHelper.getString("dialog_msg_purchase_failed"));
	}

	public void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
		}
		// progress is reset on every call, so calling this twice does nothing more.
		progress = null;
	}

	/**
	 * デバッグ用: 購入済みの状態を戻す(ストアで所有中の購入を消費する)
	 */
	public void resetPurchaseState() {
		// Each entry's first element is read as purchase JSON; an unparsable entry is logged and
		// the loop moves on.
		for (String[] purchase : getBillingService().getPurchases()) {
			try {
				getBillingService().consumePurchase(new JSONObject(purchase[0]).getString("productId"));
			} catch (JSONException e) {
				logError(e.getMessage());
			}
		}
	}
}
