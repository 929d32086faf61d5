/*
 * Makes one preference row per recommended app: its title and summary come from the app, and its
 * intent opens the app's store page.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.brilevan.recommendedappslib.RecommendedAppsProvider;

/**
 * Shows one recommended app; a click opens its store page.
 */
public class RecommendedAppPreference extends Preference {

	public RecommendedAppPreference(Context context, RecommendedAppsProvider.App app) {
		super(context);
		setTitle(app.getTitle());
		setSummary(app.getDescription());
		setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())));
	}
}
