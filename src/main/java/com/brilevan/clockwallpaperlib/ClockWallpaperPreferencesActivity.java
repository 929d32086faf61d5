/*
 * Builds the wallpaper's settings screen in code. It holds a theme category sized to what
 * ThemeManager contains, an optional category filled by a subclass extender, a recommended apps
 * category and an about entry. Selections are written to default shared preferences under the
 * public keys declared here, which the wallpaper engine reads and listens to. The activity only
 * relays preference changes to the extender, and it rebuilds the recommended apps list when an
 * online sync reports new apps. Tracking starts in onCreate and is dispatched and stopped in
 * onDestroy.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.recommendedappslib.RecommendedAppsProvider;

/**
 * Clock Wallpaper's settings activity
 */
public abstract class ClockWallpaperPreferencesActivity 
	extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener,
	RecommendedAppsProvider.OnlineSyncFinishedListener {
	
    /**
     * The wallpaper engine reads this key and writes false to it on its first run.
     */
    public static final String KEY_FIRST_START = "pref_key_first_start";
    public static final String KEY_BILLING_FIRST_START = "pref_key_billing_first_start";
    
	/**
	 * The value is a theme id looked up through ThemeManager; the engine listens for changes to
	 * this key and to the clock key.
	 */
	public static final String SELECTED_WP_THEME_KEY = "pref_key_selected_theme";
	public static final String SELECTED_CLOCK_THEME_KEY = "pref_key_selected_clock_theme";

    protected static final String TAG = "WallpaperSettings";
    
    private PreferenceActivityExtender mExtender;
    private PreferenceCategory mExtenderCategory;
    
    private GoogleAnalyticsTracker mAnalyticsTracker;
    
    private PreferenceCategory mRecommendedCategory;
    private RecommendedAppsProvider mRecAppsProvider;

    /**
     * Allows new modules to provide extensions to the preferences.
     * @return The extender providing extra preferences (default = null, no customized prefs)
     */
    protected PreferenceActivityExtender createExtender() {
    	return null;
    }
    
    /**
     * @return Id of xml file with default values of the recommended apps
     */
    protected abstract int getRecommendedAppsDefaultsXmlResId();
    
    /**
     * @return The descriptor for the online file with recommended apps
     */
    protected abstract String getRecommendedAppsDescriptor();

    public String getAnalyticsId() {
        return getResources().getString(R.string.google_analytics_id);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
        mAnalyticsTracker.start(getAnalyticsId(), this);
        mAnalyticsTracker.trackPageView("/settingsScreen");
        
        PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(this);
        // Categories appear in the order they are added: themes, extender, recommended apps,
        // about.
        rootScreen.setOrderingAsAdded(true);
        
        ThemeManager tm = ThemeManager.getInstance();
        int clockThemeCount = tm.getClockThemeCount();
        int wpThemeCount = tm.getWallpaperThemeCount();
        
        // theme selection settings
        if (clockThemeCount > 0 || wpThemeCount > 1) {
        	final PreferenceCategory themeCategory = new PreferenceCategory(this);
        	themeCategory.setTitle(R.string.theme_category_pref_title);
        	rootScreen.addPreference(themeCategory);
        	
        	// add option to select clock theme only if themes are available to select from
        	if (clockThemeCount > 1) {
        		// The anonymous subclass sets its key, texts and intent in an instance
        		// initializer; clicking it launches SelectClockThemeActivity through that intent.
        		Preference selectClockThemePref = new Preference(this) {{
            		setKey(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY);
            		setTitle(R.string.select_clock_theme_pref_title);
            		setSummary(R.string.select_clock_theme_pref_summary);
            		setIntent(new Intent(ClockWallpaperPreferencesActivity.this, SelectClockThemeActivity.class));
            	}};
            	themeCategory.addPreference(selectClockThemePref);
        	}
        	
        	if (wpThemeCount > 1) {
        	    // add list of themes if there is more than one theme available
        	    themeCategory.addPreference(new ThemeListPreference(this, tm));
        	}
        	
        	if (clockThemeCount > 0) {
        		// The default of true matches the default the engine uses when it reads this key.
        		final CheckBoxPreference showClock = new CheckBoxPreference(this) {{
                    setKey("pref_key_show_clock");
                    setTitle(R.string.show_clock_pref_title);
                    setSummary(R.string.show_clock_pref_summary);
                    setDefaultValue(true);
                }};
                themeCategory.addPreference(showClock);
        	}
        }
        
        // module specific preferences
        mExtender = createExtender();
        if (mExtender != null) {
        	mExtenderCategory = new PreferenceCategory(this);
            rootScreen.addPreference(mExtenderCategory);
            
            mExtender.buildPreferenceList(mExtenderCategory);
        }
        
        // recommended apps settings
        String recAppsDescriptor = getRecommendedAppsDescriptor();
       // A null descriptor skips the whole recommended apps section and leaves mRecAppsProvider
       // null, which onDestroy checks.
       if (recAppsDescriptor != null) {
            int defaultRecAppsResId = getRecommendedAppsDefaultsXmlResId();
            // An id of zero or below selects the library's bundled default list.
            if (defaultRecAppsResId <= 0) {
            	defaultRecAppsResId = R.raw.default_rec_apps;
            }
            
            mRecAppsProvider = new RecommendedAppsProvider(this, recAppsDescriptor);
            mRecAppsProvider.setOnlineSyncFinishedListener(this);
            // Local defaults load first so the list can be shown before any sync; startOnlineSync
            // is called only after the category exists, because onOnlineSyncFinished rebuilds that
            // category.
            mRecAppsProvider.loadApps(defaultRecAppsResId);
            
        	mRecommendedCategory = new PreferenceCategory(this);
            rootScreen.addPreference(mRecommendedCategory);
            mRecommendedCategory.setTitle(R.string.recommended_category_pref_title);

            // display the currently loaded apps
            updateRecommendedApps();
            
            mRecAppsProvider.startOnlineSync();
       }
      
       // about screen
       final PreferenceCategory aboutCategory = new PreferenceCategory(this);
       rootScreen.addPreference(aboutCategory);
       
       // Opens Info with the short version extra; the onClick override also records an about page
       // view on the shared tracker instance.
       Preference about = new Preference(this) {{
            setKey("pref_key_about");
            setTitle(R.string.about_pref_title);
            Intent aboutIntent = new Intent(ClockWallpaperPreferencesActivity.this, Info.class);
            aboutIntent.putExtra(Info.SHOW_SHORT_VERSION_INTENT_EXTRA, true);
            setIntent(aboutIntent);
       }
       
           @Override
           protected void onClick() {
               super.onClick();
               GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
               tracker.trackPageView("/aboutScreen");
           }
       };
       
        aboutCategory.addPreference(about);
        
        setPreferenceScreen(rootScreen);
        
        // listen to settings changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistered again in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onDestroy() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        
        // Null when no descriptor was supplied in onCreate.
        if (mRecAppsProvider != null) {
        	mRecAppsProvider.stopOnlineSync();
        }
        
        super.onDestroy();
        if (mAnalyticsTracker != null) {
            mAnalyticsTracker.dispatch();
            mAnalyticsTracker.stop();
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// Every key is relayed, including the theme keys; the activity itself reacts to none of
    	// them.
    	if (mExtender != null) {
    		mExtender.onPreferenceChanged(mExtenderCategory, sharedPreferences, key);
    	}
    }
    
	@Override
	public void onOnlineSyncFinished(RecommendedAppsProvider.SyncResult result) {
		// Any other result leaves the list built from the local defaults as it is.
		if (result == RecommendedAppsProvider.SyncResult.SYNC_OK_NEW_APPS_AVAILABLE) {
			updateRecommendedApps();
		}
	}

	/**
	 * Clears the category before filling it, so repeated calls never duplicate entries; it needs
	 * mRecommendedCategory and mRecAppsProvider, which exist only when a descriptor was given.
	 */
	private void updateRecommendedApps() {
        mRecommendedCategory.removeAll();
        
        int count = mRecAppsProvider.getAppsCount();
        for (int i = 0; i < count; i++) {
        	Preference appPrefItem = new RecommendedAppPreference(this, mRecAppsProvider.getApp(i));
        	mRecommendedCategory.addPreference(appPrefItem);
        }
	}

    protected RecommendedAppsProvider getRecommendedAppsProvider() {
        return mRecAppsProvider;
    }
}
