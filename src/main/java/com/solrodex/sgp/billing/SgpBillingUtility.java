/*
 * Drives coin purchases. init connects InAppBillingService and reports 200 or -2, and it must run
 * first because the later calls use service. getProductList and getBalance post a key to the
 * server's "get" API through a queue that runs one request at a time. buyItem starts a store
 * purchase whose result goes through handleActivityResult to SgpPfSender for registration on the
 * server. Server product data is merged with owned purchases and store SKU details into skuRecords
 * and skuDetailsList. dispose nulls service, after which late responses are dropped.
 */
package com.solrodex.sgp.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コイン購入(アプリ内課金)ユーティリティ
 * 商品の販売情報・残高はサーバから、価格・購入はストア(In-app Billing)から取得します。
 */
public class SgpBillingUtility {

	public interface InitListener {
		void onInitFinished(int res, String errMsg);
	}

	public interface GetProductListListener {
		void onGetProductListFinished(int res, String errMsg);
	}

	public interface GetBalanceListener {
		void onGetBalanceFinished(int res, int balance);
	}

	/**
	 * 購入結果(0:オフライン、1:キャンセル、200:購入完了(errMsgは完了メッセージ)、その他:エラー)
	 */
	public interface BuyItemListener {
		void onBuyItemFinished(int res, String errMsg);
	}

	/**
	 * 商品ごとの販売情報
	 */
	public static class SkuRecord {
		/** 0:販売中、それ以外:準備中 */
		public int status;
		/** 購入済み(サーバ未反映) */
		public boolean purchased;
		/** 付与コイン数 */
		public int coin;
	}

	/**
	 * Lets handleActivityResult tell purchase results apart from other activity results.
	 */
	static final int REQUEST_CODE = 10001;

	private final Activity activity;
	private final SgpAppBean appBean;
	private InAppBillingService service = null;
	private ArrayList<SkuDetails> skuDetailsList = null;
	private HashMap<String, SkuRecord> skuRecords = null;
	/**
	 * Set per purchase and cleared when the result arrives, so each purchase result is delivered
	 * once.
	 */
	private BuyItemListener buyListener = null;
	/** サーバ通信は1件ずつ順に行う */
	private final LinkedList<Runnable> requests = new LinkedList<Runnable>();

	public SgpBillingUtility(Activity activity) {
		this.activity = activity;
		this.appBean = SgpAppBean.getInstance(activity);
	}

	/**
	 * ストアに接続する(200:成功、-2:課金が使えない)
	 */
	public void init(InitListener listener) {
		service = new InAppBillingService(activity);
		// The listener is called synchronously, before init returns.
		listener.onInitFinished(service.isBillingSupported() == InAppBillingService.BILLING_RESPONSE_RESULT_OK ? 200 : -2, null);
	}

	/**
	 * サーバに key の情報を要求する
	 */
	private void request(String key, final SgpHttp.OnPostFinishedListener listener) {
		final JSONObject json = new JSONObject();
		try {
			json.put("appId", appBean.getServerInfo().getAppId());
			json.put("key", key);
			json.put("marketType", appBean.getConfig().getMarketType());
			// A null terminal ID leaves termId out of the body, since JSONObject.put with null
			// removes the key.
			json.put("termId", appBean.getTermId());
		} catch (JSONException e) {
		}
		requests.add(new Runnable() {
			@Override
			public void run() {
				new SgpHttp(activity).post(new SgpHttp.OnPostFinishedListener() {
					@Override
					public void onPostFinished(JSONObject response) {
						// After dispose the queue is already cleared, so the response is dropped
						// and nothing further runs.
						if (service == null) {
							// 破棄済み
							return;
						}
						// Removes the request that just finished, which is always the head.
						requests.poll();
						if (!requests.isEmpty()) {
							// The next request starts before this listener runs, so a request made
							// inside the listener is queued behind it.
							requests.peek().run();
						}
						listener.onPostFinished(response);
					}
				}, appBean.getServerInfo().getApiUrl() + "get", json);
			}
		});
		// Only a request added to an empty queue starts itself; the others are started from the
		// previous response.
		if (requests.size() == 1) {
			requests.peek().run();
		}
	}

	private static int status(JSONObject response) {
		// A null response (offline or failed) and a missing "status" both give 0.
		return response == null ? 0 : response.optInt("status");
	}

	/**
	 * 販売リスト(サーバの販売情報とストアの商品情報・所有中の購入)を取得する
	 */
	public void getProductList(final GetProductListListener listener) {
		request("product", new SgpHttp.OnPostFinishedListener() {
			@Override
			public void onPostFinished(JSONObject response) {
				int res = status(response);
				if (res == 200) {
					try {
						// Expects entry.list items with product_id, status and coin; a missing key
						// gives res -1 and leaves the earlier lists unchanged.
						JSONArray list = response.getJSONObject("entry").getJSONArray("list");
						HashMap<String, SkuRecord> records = new HashMap<String, SkuRecord>();
						for (int i = 0; i < list.length(); i++) {
							JSONObject product = list.getJSONObject(i);
							SkuRecord record = new SkuRecord();
							record.status = product.getInt("status");
							record.coin = product.getInt("coin");
							records.put(product.getString("product_id"), record);
						}
						// Owned purchases mark their product as purchased; owned products the
						// server does not list are ignored.
						for (String[] purchase : service.getPurchases()) {
							SkuRecord record = records.get(new JSONObject(purchase[0]).getString("productId"));
							if (record != null) {
								record.purchased = true;
							}
						}
						ArrayList<SkuDetails> details = new ArrayList<SkuDetails>();
						// Store details are requested only for the product IDs the server
						// returned.
						for (String json : service.getSkuDetails(new ArrayList<String>(records.keySet()))) {
							details.add(new SkuDetails("inapp", json));
						}
						skuRecords = records;
						skuDetailsList = details;
						// 課金履歴画面で商品名を表示するために保持する
						appBean.put("SkuDetailsList", details);
					} catch (JSONException e) {
						res = -1;
					}
				}
				listener.onGetProductListFinished(res, null);
			}
		});
	}

	/**
	 * コイン残高をサーバから取得する
	 */
	public void getBalance(final GetBalanceListener listener) {
		request("balance", new SgpHttp.OnPostFinishedListener() {
			@Override
			public void onPostFinished(JSONObject response) {
				int res = status(response);
				// The balance is 0 unless the status is 200.
				listener.onGetBalanceFinished(res, res == 200 ? response.optJSONObject("entry").optInt("balance") : 0);
			}
		});
	}

	public ArrayList<SkuDetails> getSkuDetailsList() {
		return skuDetailsList;
	}

	public HashMap<String, SkuRecord> getSkuRecords() {
		return skuRecords;
	}

	/**
	 * 商品を購入する。購入できたらサーバに登録し、結果を listener に通知する
	 */
	public void buyItem(BuyItemListener listener, String productId) {
		if (!SgpUtility.isNetworkConnected(activity)) {
			// Offline is reported as 0 at once, without contacting the store.
			listener.onBuyItemFinished(0, null);
			return;
		}
		buyListener = listener;
		// ストアの購入画面の結果
		handleActivityResult(REQUEST_CODE, Activity.RESULT_OK, service.buy(productId, appBean.getTermId()));
	}

	/**
	 * ストアの購入結果を処理する
	 * @return 購入の結果だった場合true
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes, or when no purchase is waiting, so the caller can
		// handle the result itself.
		if (requestCode != REQUEST_CODE || buyListener == null) {
			return false;
		}
		final BuyItemListener listener = buyListener;
		buyListener = null;
		// Null data counts as a user cancel (1), and a missing RESPONSE_CODE gives 0.
		int response = data == null ? InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", 0);
		if (response != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			// 1:キャンセル、その他:エラー
			listener.onBuyItemFinished(response, null);
			return true;
		}
		SgpPfSender sender = new SgpPfSender(activity);
		try {
			// サーバに送るまで未送信として保存する
			String orderId = sender.add(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			// The order ID returned by add is the key that send uses, the same keys that
			// SgpBillingRecovery resends.
			sender.send(orderId, new SgpPfSender.OnSendFinishedListener() {
				@Override
				public void onSendFinished(int status) {
					// Only status 200 carries the reflect message; other statuses pass null.
					listener.onBuyItemFinished(status, status == 200 ? activity.getString(R.string.SGP_MSG_INFO_REFLECT) : null);
				}
			});
		} catch (JSONException e) {
			// Purchase data that cannot be parsed is reported as -1.
			listener.onBuyItemFinished(-1, null);
		}
		return true;
	}

	public void dispose() {
		// HTTP calls already running still finish, but their callbacks return early because
		// service is null.
		service = null;
		requests.clear();
	}
}
