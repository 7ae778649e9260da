/*
 * Wraps an IabHelper billing helper behind one shared instance. init stores the activity and the
 * init listener, builds the helper from the public key and starts setup. When setup succeeds it
 * sets IsSupport, registers a receiver for purchase updates, and queries inventory asynchronously,
 * passing owned purchases to the init listener. startPay, doPay and consumeAsync return without
 * effect while IsSupport is false. A purchase result comes back only when the host activity
 * forwards it to handleActivityResult; it then reaches mPurchaseFinishedListener, which checks it
 * against the payload saved by startPay and reports to the listener that doPay stored.
 */
package com.peldelia.gamelunesdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Logger;
import com.google.util.IabBroadcastReceiver;
import com.google.util.IabException;
import com.google.util.IabHelper;
import com.google.util.IabResult;
import com.google.util.Inventory;
import com.google.util.Purchase;
import com.google.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own broadcast listener, so receivedBroadcast runs only after a successful setup has
 * registered the receiver.
 */
public class GoogleBillingGl implements IabBroadcastReceiver.IabBroadcastListener {

	/** 启动起来对谷歌有效的支付 */
	private boolean IsSupport;

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static GoogleBillingGl instance;
	private Activity mActivity;
	private GoogleBillingInitCallbackListener mInitCallback;
	private GoogleBillingCallbackListener mCallback;
	/**
	 * Stays null until init runs; several callbacks return early when it is null.
	 */
	private IabHelper mHelper;
	private IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Holds the payload of the latest startPay; each new call overwrites it before
	 * verifyDeveloperPayload reads it.
	 */
	private String mDeveloperPayload;
	/**
	 * Request code the purchase activity is launched with.
	 */
	private static final int RC_REQUEST = 10001;

	private void complain(String message) {
		Log.e(Constants.LOG_TAG, "**** TrivialDrive Error: " + message);
	}

	private void doStartUp() {
		Log.i(Constants.LOG_TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.i(Constants.LOG_TAG, "Setup finished.");

				// Returns before the receiver is registered, so onDestroy then finds nothing to
				// unregister.
				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					IsSupport = false;

					return;
				}

				// Skips the rest if mHelper was cleared while setup ran.
				if (mHelper == null)
					return;

				IsSupport = true;

				mBroadcastReceiver = new IabBroadcastReceiver(
						GoogleBillingGl.this);

				IntentFilter broadcastFilter = new IntentFilter(
						"com.android.vending.billing.PURCHASES_UPDATED");

				// Registering here means a purchases-updated broadcast triggers receivedBroadcast
				// and a fresh inventory query.
				mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

				Log.i(Constants.LOG_TAG,
						"Setup successful. Querying inventory.");
				try {
					// This first query goes to mGotInventoryNoneListener, the only query listener
					// that hands purchases to the init callback.
					mHelper.queryInventoryAsync(mGotInventoryNoneListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					complain("Error querying inventory. Another async operation in progress.");
				}
			}
		});
	}

	public static GoogleBillingGl getInstance() {
		if (GoogleBillingGl.instance == null) {
			GoogleBillingGl.instance = new GoogleBillingGl();
		}
		return GoogleBillingGl.instance;
	}

	/**
	 * 启动购买流程
	 * 
	 * @param developerPayload
	 *            发货id
	 * @param sku
	 *            goodsId
	 */
	public void startPay(final String developerPayload, String sku) {
		Log.i(Constants.LOG_TAG, "startPay()...");

		// Without a successful setup no purchase flow starts and no listener is told.
		if (!IsSupport)
			return;

		try {

			// Saved before launching so the finish listener compares the returned payload with
			// this call's value.
			mDeveloperPayload = developerPayload;
			mHelper.launchPurchaseFlow(mActivity, sku, RC_REQUEST,
					mPurchaseFinishedListener, developerPayload);

		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
			complain("Error launching purchase flow. Another async operation in progress.");
		}
	}

	/**
	 * 获取对应的sku详情
	 * */
	public SkuDetails getSkuDetails(String goodsId) {

		try {
			List<String> skuList = new ArrayList<String>();
			skuList.add(goodsId);

			// Runs a synchronous query that asks for details of this single sku; any IabException
			// makes the method return null.
			Inventory inv = mHelper.queryInventory(true, skuList, null);
			return inv.getSkuDetails(goodsId);
		} catch (IabException e) {
			e.printStackTrace();
			complain("Error get sku details.");
			return null;
		}
	}

	/**
	 * Returns true only when the helper accepted the result; before setup succeeds, or before
	 * init, it returns false, so the host handles the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.i(Constants.LOG_TAG, "onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);
		if (mHelper == null)
			return false;

		if (!IsSupport)
			return false;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper
			return false;
		} else {
			Log.i(Constants.LOG_TAG, "onActivityResult handled by IABUtil.");
			return true;
		}

	}

	/**
	 * Must run before the other public methods, since they read mActivity and mHelper.
	 */
	public void init(Activity ac, String googlePublicKey,
			boolean debugEnabled,
			GoogleBillingInitCallbackListener initCallback) {

		this.mActivity = ac;
		this.mInitCallback = initCallback;
		Log.i(Constants.LOG_TAG, "Google billing init.");

		mHelper = new IabHelper(ac, googlePublicKey);
		mHelper.enableDebugLogging(debugEnabled);
		doStartUp();

	}

	// ===== Query listeners ====== //
	IabHelper.QueryInventoryFinishedListener mGotInventoryNoneListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.i(Constants.LOG_TAG, "Query inventory finished.");
			if (mHelper == null)
				return;
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				// A failed first query is reported to the init listener.
				mInitCallback.onInitFailed("Failed to query inventory: "
						+ result);
				return;
			}

			// 查询已经的购买
			List<Purchase> purchases = inventory.getAllPurchases();
			// Owned purchases go to the init callback before they are logged.
			mInitCallback.onInitCheckInventory(purchases);
			for (Purchase purchase : purchases) {
				Log.i(Constants.LOG_TAG,
						"mGotInventoryListener purchase:" + purchase.toString());

			}

			Log.e(Constants.LOG_TAG,
					"Query inventory was successful. purchase.size = "
							+ purchases.size());
			Log.i(Constants.LOG_TAG, "Initial inventory query finished.");

		}
	};

	/**
	 * 玩家每次每次购买应用内物品时回调通知
	 * */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			Log.i(Constants.LOG_TAG, "Purchase finished: " + result
					+ ", purchase: " + purchase);

			// if we were disposed of in the meantime, treat it as an error.
			boolean mPurchaseError = false;
			if (mHelper == null) {
				mPurchaseError = true;
			}

			// Each check runs only when no earlier one failed, so every path reports once: a
			// cleared helper skips both checks and is reported below, and a failed result is
			// reported here, then skips the payload check.
			if (!mPurchaseError && result.isFailure()) {
				complain("Error purchasing: IabResult:" + result.toString());
				mCallback.onFailed(
						"Error purchasing: IabResult:" + result.toString(),
						result);
				mPurchaseError = true;
			}
			// Reached only for a successful result, so the purchase passed in is the one just
			// bought.
			if (!mPurchaseError && !verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				mCallback
						.onFailed(
								"Error purchasing. Authenticity verification failed. IabResult:"
										+ result.toString(), result);
				mPurchaseError = true;
			}

			Log.i(Constants.LOG_TAG, "PurchaseError = " + mPurchaseError);

			if (result.isSuccess() && !mPurchaseError) {
				Log.i(Constants.LOG_TAG, "Purchase successful. ");
				Log.i(Constants.LOG_TAG, "Purchase=" + purchase.toString());
				mCallback.onSuccess(purchase);
			} else if (mHelper == null) {

				// Only the disposed case is reported here, since the failed checks above have reported
				// already. The purchase or result may be null on failure, so each is turned into an
				// empty string instead of being dereferenced.
				String purchaseStr = (purchase == null ? "" : purchase
						.toString());
				String ResultStr = (result == null ? "" : result.toString());
				mCallback.onFailed("Error while consuming: result:"
						+ ResultStr + ", purchase = " + purchaseStr, result);
			}
		}
	};

	/**
	 * Stores the listener used by later purchase results, then reports owned purchases through a
	 * synchronous query; on IabException nothing is reported.
	 */
	public void doPay(GoogleBillingCallbackListener callbackListener) {
		if (!IsSupport)
			return;

		Log.i(Constants.LOG_TAG, "DoPay()....");
		this.mCallback = callbackListener;
		try {
			Inventory inventory = mHelper.queryInventory();
			List<Purchase> purchases = inventory.getAllPurchases();
			mCallback.onCheckInventory(purchases);
		} catch (IabException e) {

			e.printStackTrace();
		}

	}

	/** Unregisters the purchases-updated receiver that a successful setup registered. */
	public void onDestroy() {
		if (mBroadcastReceiver != null) {
			mActivity.unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	/**
	 * 消耗指定的item
	 * */
	public void consumeAsync(Purchase purchase) {
		// The consume outcome is only logged; the caller gets no callback.
		Log.i(Constants.LOG_TAG, "consumeAsync 进入执行消耗方法.");

		if (!IsSupport)
			return;

		try {
			mHelper.consumeAsync(purchase,
					new IabHelper.OnConsumeFinishedListener() {

						@Override
						public void onConsumeFinished(Purchase purchase,
								IabResult result) {

							if (result.isFailure()) {
								Log.i(Constants.LOG_TAG, "消耗失敗 result: "
										+ result.toString());

							} else {

								Log.i(Constants.LOG_TAG, "消耗完成  result: "
										+ result.toString());

								if (mHelper == null)
									return;

							}
						}

					});

		} catch (IabHelper.IabAsyncInProgressException e) {
			complain("Error consuming calling. Another async operation in progress.");
		}

	}

	// ===== Broadcast Listener === //
	@Override
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has
		// changed
		// 接收到了一个消息,消息改变物品对应的库存通知
		Log.i(Constants.LOG_TAG,
				"Received broadcast notification. Querying inventory.");
		try {
			// Re-queries into mGotInventoryListener, which logs purchases without passing them on
			// but still reports a failure to onInitFailed.
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain("Error querying inventory. Another async operation in progress.");
		}
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.i(Constants.LOG_TAG, "Query inventory finished.");

			if (mHelper == null)
				return;

			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				mInitCallback.onInitFailed("Failed to query inventory: "
						+ result);
				return;
			}

			// 查询已经的购买
			List<Purchase> purchases = inventory.getAllPurchases();
			for (Purchase purchase : purchases) {
				Log.i(Constants.LOG_TAG,
						"mGotInventoryListener purchase:" + purchase.toString());

			}

			Log.e(Constants.LOG_TAG,
					"Query inventory was successful. purchase.size = "
							+ purchases.size());
			Log.i(Constants.LOG_TAG, "Initial inventory query finished.");
		}
	};

	/** Accepts a purchase whose developer payload matches the one sent with the purchase flow. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		Logger.info(Constants.LOG_TAG, "verifyDeveloperPayload  ");

		// Null payloads on either side count as empty, so null matches empty.
		String expected = (mDeveloperPayload == null ? "" : mDeveloperPayload);
		return expected.equals(payload == null ? "" : payload);
	}

}
