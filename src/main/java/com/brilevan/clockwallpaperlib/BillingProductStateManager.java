package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the last purchase state of each product, and whether a purchase request for it waits
 * for an answer, in the app's preferences so that both outlive the screen.
 */
public class BillingProductStateManager {

	private static final String PREFS_NAME = "billing_product_states";
	private static final String STATE_PREFIX = "state_";
	private static final String PENDING_PREFIX = "pending_";

	private final Context mContext;

	/**
	 * Only keeps the context: an activity creates this before its onCreate.
	 */
	public BillingProductStateManager(Context context) {
		mContext = context;
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean isPurchased(String productId) {
		return BillingService.PurchaseState.PURCHASED.name().equals(
				getPreferences().getString(STATE_PREFIX + productId, null));
	}

	public boolean isTransactionPending(String productId) {
		return getPreferences().getBoolean(PENDING_PREFIX + productId, false);
	}

	public void setTransactionPending(String productId, boolean pending) {
		getPreferences().edit().putBoolean(PENDING_PREFIX + productId, pending).commit();
	}

	/**
	 * Records the new state; the transaction is no longer pending.
	 */
	public void recordProductStateChange(String productId, BillingService.PurchaseState state) {
		getPreferences().edit()
				.putString(STATE_PREFIX + productId, state.name())
				.remove(PENDING_PREFIX + productId)
				.commit();
	}
}
