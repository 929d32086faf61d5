/*
 * Started service that serves three intent actions. Each start takes Store.get(), does the work on
 * the spot and passes the results to MarketResponseHandler's static methods, which forward them to
 * the registered listener. A purchase request marks the product pending, asks the store, and then
 * reports a response code followed, on success, by the transaction's state. Restoring transactions
 * reports the state of each transaction the store returns.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.Store;

/**
 * Takes the billing requests that the clock picker sends, asks the store, and hands each answer
 * to the listener registered with MarketResponseHandler.
 */
public class BillingService extends Service {

	private static final String TAG = "BillingService";

	public static final String ACTION_CHECK_BILLING_SUPPORT = "com.brilevan.clockwallpaperlib.CHECK_BILLING_SUPPORT";
	public static final String ACTION_INITIATE_PURCHASE = "com.brilevan.clockwallpaperlib.INITIATE_PURCHASE";
	public static final String ACTION_RESTORE_TRANSACTIONS = "com.brilevan.clockwallpaperlib.RESTORE_TRANSACTIONS";
	public static final String EXTRA_PRODUCT_ID = "product_id";

	public enum ResponseCode {
		RESULT_OK,
		/** the store refused the request */
		RESULT_ITEM_UNAVAILABLE
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	/**
	 * Process-wide counter; the first purchase request gets id 1.
	 */
	private static long sRequestId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent yields a null action, which falls through to the log branch.
		String action = intent != null ? intent.getAction() : null;
		Store store = Store.get();
		if (ACTION_CHECK_BILLING_SUPPORT.equals(action)) {
			MarketResponseHandler.billingSupported(store.isBillingSupported());
		} else if (ACTION_INITIATE_PURCHASE.equals(action)) {
			requestPurchase(store, intent.getStringExtra(EXTRA_PRODUCT_ID));
		} else if (ACTION_RESTORE_TRANSACTIONS.equals(action)) {
			for (Store.Transaction transaction : store.restoreTransactions()) {
				purchaseStateChanged(transaction);
			}
		} else {
			Log.d(TAG, "unknown action: " + action);
		}
		// START_NOT_STICKY: the system does not recreate the service for this start if it is
		// killed.
		return START_NOT_STICKY;
	}

	/**
	 * The product's transaction is pending from the request until its state, or an error
	 * response, arrives.
	 */
	private void requestPurchase(Store store, String productId) {
		final long requestId = ++sRequestId;
		BillingProductStateManager states = new BillingProductStateManager(this);
		states.setTransactionPending(productId, true);
		Store.Transaction transaction = store.purchase(productId);
		if (transaction == null) {
			// No transaction will follow, so the pending flag is cleared before the error response
			// goes out.
			states.setTransactionPending(productId, false);
			MarketResponseHandler.requestPurchaseResponse(productId, requestId, ResponseCode.RESULT_ITEM_UNAVAILABLE);
		} else {
			// The response is posted before the state change, and both go to the same Handler in
			// that order.
			MarketResponseHandler.requestPurchaseResponse(productId, requestId, ResponseCode.RESULT_OK);
			purchaseStateChanged(transaction);
		}
	}

	private static void purchaseStateChanged(Store.Transaction transaction) {
		// PurchaseState.valueOf throws IllegalArgumentException for any store state other than the
		// three enum names.
		MarketResponseHandler.purchaseStateChanged(transaction.orderId, transaction.productId,
				PurchaseState.valueOf(transaction.state), transaction.purchaseTime, transaction.developerPayload);
	}
}
