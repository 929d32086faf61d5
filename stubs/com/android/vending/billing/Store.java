/*
 * Stand-in for the store's in-app billing, which can't be had here. It says billing is supported,
 * accepts every purchase request for a product and ends the purchase CANCELED, so nothing is ever
 * paid, and it has no transactions to restore. Tests may install a store of their own with set().
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public class Store {

	/** A purchase as the store reports it; state is PURCHASED, CANCELED or REFUNDED. */
	public static class Transaction {
		public final String orderId;
		public final String productId;
		public final String state;
		public final long purchaseTime;
		public final String developerPayload;

		public Transaction(String orderId, String productId, String state, long purchaseTime, String developerPayload) {
			this.orderId = orderId;
			this.productId = productId;
			this.state = state;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}

	private static Store sStore = new Store();
	private static int sOrderCount;

	public static synchronized Store get() {
		return sStore;
	}

	public static synchronized void set(Store store) {
		sStore = store;
	}

	public boolean isBillingSupported() {
		return true;
	}

	/**
	 * Runs the checkout for the product and returns how it ended, or null when the request is
	 * refused (no product named).
	 */
	public Transaction purchase(String productId) {
		if (productId == null || productId.length() == 0) {
			return null;
		}
		return new Transaction(nextOrderId(), productId, "CANCELED", System.currentTimeMillis(), null);
	}

	public List<Transaction> restoreTransactions() {
		return new ArrayList<Transaction>();
	}

	protected static synchronized String nextOrderId() {
		return "order-" + (++sOrderCount);
	}
}
