/*
 * Lets a subclass of the settings activity add entries to its own category and be told of every
 * shared preference change, with that same category passed back.
 */
package com.brilevan.clockwallpaperlib;

import android.content.SharedPreferences;
import android.preference.PreferenceCategory;

/**
 * Classes implementing this interface and returned in ClockWallpaperPreferencesActivity
 * can provide new entries for settings.
 */
public interface PreferenceActivityExtender {
	public void buildPreferenceList(PreferenceCategory category);
	public void onPreferenceChanged(PreferenceCategory category, 
									SharedPreferences sharedPreferences, String key);	
}
