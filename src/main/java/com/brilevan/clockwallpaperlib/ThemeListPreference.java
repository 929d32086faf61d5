/*
 * Builds a preference list for choosing the wallpaper theme, showing theme titles and saving theme
 * ids under the wallpaper theme key; the list is filled once from a ThemeManager in the
 * constructor.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.preference.ListPreference;

import com.brilevan.sevenartlib.Theme;

public class ThemeListPreference extends ListPreference {
  private final void init(ThemeManager themeManager) {
    int themeCount = themeManager.getWallpaperThemeCount();
    String[] entryValues = new String[themeCount];
    String[] entries = new String[themeCount];
    for (int i=0; i<themeCount; ++i) {
      Theme theme = themeManager.getWallpaperTheme(i);
      entries[i] = theme.getThemeTitle();
      entryValues[i] = theme.getThemeId();
    }
    setEntries(entries);
    setEntryValues(entryValues);
    // The default is index 0 of the full list, and getWallpaperTheme throws
    // IndexOutOfBoundsException when no wallpaper themes are loaded.
    Theme defaultTheme = themeManager.getWallpaperTheme(0);
    setDefaultValue(defaultTheme.getThemeId());
  }
  public ThemeListPreference(Context context, ThemeManager themeManager) {
    super(context);
    setKey(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY);
    setTitle(R.string.select_theme_pref_title);
    setSummary(R.string.select_theme_pref_summary);
    init(themeManager);
  }
}
