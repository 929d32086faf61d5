/*
 * Stand-in for the analytics tracker, which no registry serves. It sends nothing anywhere: hits are
 * queued as they are given, and dispatch writes them to the log and empties the queue.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> mQueue = new ArrayList<String>();
	private String mAccountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void start(String accountId, Context context) {
		mAccountId = accountId;
	}

	public synchronized void trackPageView(String page) {
		mQueue.add("page " + page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		mQueue.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * Returns false when there was nothing to send.
	 */
	public synchronized boolean dispatch() {
		for (String hit : mQueue) {
			Log.i(TAG, mAccountId + " " + hit);
		}
		boolean sent = !mQueue.isEmpty();
		mQueue.clear();
		return sent;
	}

	/**
	 * Ends the session; hits not dispatched by then are dropped.
	 */
	public synchronized void stop() {
		mQueue.clear();
	}
}
