/*
 * Keeps one static listener slot. BillingService calls the package-private static methods, each of
 * which wraps one callback in an Answer and posts it to the listener's Handler. Registering
 * replaces the previous listener, and registering null makes later answers drop. The listener is
 * read under the class lock when an answer is posted, so an answer goes to whichever listener was
 * registered at that moment, even if another is registered before it runs.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.os.Handler;

/**
 * Hands the billing service's answers to the registered listener, each on the listener's Handler
 * thread. Answers that arrive while no listener is registered are dropped.
 */
public class MarketResponseHandler {

	private static OnResponseListener sListener;

	public static abstract class OnResponseListener {
		/**
		 * Read directly by post; answers for this listener run on this Handler's looper thread.
		 */
		private final Handler mHandler;

		/**
		 * @param activity the screen that listens
		 * @param handler every answer runs on this Handler's thread
		 */
		public OnResponseListener(Activity activity, Handler handler) {
			mHandler = handler;
		}

		public abstract void onBillingSupported(boolean supported);

		public abstract void onRequestPurchaseResponse(String productId, long requestId,
				BillingService.ResponseCode responseCode);

		public abstract void onPurchaseStateChange(String orderId, String productId,
				BillingService.PurchaseState purchaseState, long purchaseTime, String developerPayload);
	}

	public static synchronized void registerResponseListener(OnResponseListener listener) {
		sListener = listener;
	}

	private static synchronized void post(final Answer answer) {
		// Captured in a local so that the Runnable delivers to this listener even if sListener
		// changes before it runs.
		final OnResponseListener listener = sListener;
		if (listener != null) {
			listener.mHandler.post(new Runnable() {
				public void run() {
					answer.deliver(listener);
				}
			});
		}
	}

	/**
	 * Defers the choice of callback until the Runnable runs on the listener's thread.
	 */
	private interface Answer {
		void deliver(OnResponseListener listener);
	}

	static void billingSupported(final boolean supported) {
		post(new Answer() {
			public void deliver(OnResponseListener listener) {
				listener.onBillingSupported(supported);
			}
		});
	}

	static void requestPurchaseResponse(final String productId, final long requestId,
			final BillingService.ResponseCode responseCode) {
		post(new Answer() {
			public void deliver(OnResponseListener listener) {
				listener.onRequestPurchaseResponse(productId, requestId, responseCode);
			}
		});
	}

	static void purchaseStateChanged(final String orderId, final String productId,
			final BillingService.PurchaseState purchaseState, final long purchaseTime, final String developerPayload) {
		post(new Answer() {
			public void deliver(OnResponseListener listener) {
				listener.onPurchaseStateChange(orderId, productId, purchaseState, purchaseTime, developerPayload);
			}
		});
	}
}
