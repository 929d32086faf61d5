package com.brilevan.recommendedappslib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of recommended apps: first the one bundled as a raw XML resource, then the online
 * one that the descriptor (its URL) names. Both use the same format:
 * {@code <apps><app package="..." title="..." description="..."/>...</apps>}.
 */
public class RecommendedAppsProvider {

	private static final String TAG = "RecommendedApps";
	private static final int TIMEOUT_MS = 10000;

	public enum SyncResult {
		SYNC_OK_NEW_APPS_AVAILABLE,
		SYNC_OK_NO_NEW_APPS,
		SYNC_FAILED
	}

	public interface OnlineSyncFinishedListener {
		public void onOnlineSyncFinished(SyncResult result);
	}

	public static class App {
		private final String mPackageName;
		private final String mTitle;
		private final String mDescription;

		public App(String packageName, String title, String description) {
			mPackageName = packageName;
			mTitle = title;
			mDescription = description;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getDescription() {
			return mDescription;
		}
	}

	private final Context mContext;
	private final String mDescriptor;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private List<App> mApps = new ArrayList<App>();
	private OnlineSyncFinishedListener mListener;
	/** The sync under way; only its result is reported. */
	private Thread mSyncThread;

	public RecommendedAppsProvider(Context context, String descriptor) {
		mContext = context;
		mDescriptor = descriptor;
	}

	public void setOnlineSyncFinishedListener(OnlineSyncFinishedListener listener) {
		mListener = listener;
	}

	/**
	 * Replaces the list with the one in the raw XML resource; a list that fails to read leaves it
	 * as it was.
	 */
	public void loadApps(int xmlResId) {
		try {
			mApps = readApps(mContext.getResources().openRawResource(xmlResId));
		} catch (Exception e) {
			Log.d(TAG, "failed to read the bundled apps list", e);
		}
	}

	public int getAppsCount() {
		return mApps.size();
	}

	public App getApp(int index) {
		return mApps.get(index);
	}

	/**
	 * Fetches the online list on a background thread and reports on the main thread; the list is
	 * replaced only when the fetched one holds an app that the current one does not.
	 */
	public void startOnlineSync() {
		mSyncThread = new Thread("RecommendedAppsSync") {
			@Override
			public void run() {
				final Thread thread = this;
				List<App> fetched = null;
				try {
					HttpURLConnection connection = (HttpURLConnection)new URL(mDescriptor).openConnection();
					connection.setConnectTimeout(TIMEOUT_MS);
					connection.setReadTimeout(TIMEOUT_MS);
					try {
						fetched = readApps(connection.getInputStream());
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					Log.d(TAG, "online sync failed: " + e);
				}
				final List<App> onlineApps = fetched;
				mHandler.post(new Runnable() {
					public void run() {
						if (mSyncThread != thread) {
							return; // stopped, or another sync took its place
						}
						mSyncThread = null;
						SyncResult result = onlineApps == null ? SyncResult.SYNC_FAILED : SyncResult.SYNC_OK_NO_NEW_APPS;
						if (onlineApps != null && hasNewApps(onlineApps)) {
							mApps = onlineApps;
							result = SyncResult.SYNC_OK_NEW_APPS_AVAILABLE;
						}
						if (mListener != null) {
							mListener.onOnlineSyncFinished(result);
						}
					}
				});
			}
		};
		mSyncThread.start();
	}

	/**
	 * Ends the sync under way: its result is never reported.
	 */
	public void stopOnlineSync() {
		Thread thread = mSyncThread;
		mSyncThread = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	private boolean hasNewApps(List<App> apps) {
		for (App app : apps) {
			boolean known = false;
			for (App current : mApps) {
				known |= current.getPackageName().equals(app.getPackageName());
			}
			if (!known) {
				return true;
			}
		}
		return false;
	}

	private static List<App> readApps(InputStream in) throws IOException, XmlPullParserException {
		List<App> apps = new ArrayList<App>();
		try {
			XmlPullParser xml = Xml.newPullParser();
			xml.setInput(in, null);
			for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
				if (e == XmlPullParser.START_TAG && xml.getName().equals("app")) {
					apps.add(new App(xml.getAttributeValue(null, "package"),
							xml.getAttributeValue(null, "title"),
							xml.getAttributeValue(null, "description")));
				}
			}
		} finally {
			in.close();
		}
		return apps;
	}
}
