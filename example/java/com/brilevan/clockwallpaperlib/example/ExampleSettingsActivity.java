package com.brilevan.clockwallpaperlib.example;

import com.brilevan.clockwallpaperlib.ClockWallpaperPreferencesActivity;

/**
 * The example wallpaper's settings: the library's bundled recommended apps, synced from the
 * address in R.string.rec_apps_url.
 */
public class ExampleSettingsActivity extends ClockWallpaperPreferencesActivity {

	@Override
	protected int getRecommendedAppsDefaultsXmlResId() {
		return 0;
	}

	@Override
	protected String getRecommendedAppsDescriptor() {
		return getString(R.string.rec_apps_url);
	}
}
