/*
 * Runs a live wallpaper service that loads theme packs once at creation and keeps them in a static
 * array shared by every engine. It applies theme, visibility and option choices from the default
 * shared preferences, first at startup and then whenever a preference changes. onCreate must run
 * its steps in order: push setup, analytics, the first-start stamp, building the ThemeGroup,
 * loading packs, the subclass hook, listener registration and finally restoring saved themes. Each
 * engine starts a ThemeRenderer thread when its surface is created, forwards size, offset,
 * visibility and touch events to the shared ThemeGroup, and joins the thread when the surface is
 * destroyed.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.arellomobile.android.push.PushManager;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.push.NotificationStateTracker;
import com.brilevan.sevenartlib.AnalogClockTheme;
import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.ThemeFactory;
import com.brilevan.sevenartlib.ThemePack;
import com.usage.mmsdk.SDKMonitoringApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public abstract class SevenArtWallpaper  extends WallpaperService implements OnSharedPreferenceChangeListener {
		
	private static final String TAG = "SevenArtWallpaper";
      	
	/**
	 * The settings hint state is stored under this key; the service reacts to any change of it by
	 * asking the theme group to refresh the hint.
	 */
	public static final String KEY_SETTINGS_HINT_STATE = "settings_hint";
	public static final String HINT_SHOW_VALUE = "show";
	public static final String HINT_HIDDEN_VALUE = "hide";

	/**
	 * Appended to a pack id or a group name to form that item's boolean visibility key, e.g. pack
	 * id "clocks" gives "clocks_visible".
	 */
	public static final String PREF_KEY_VISIBILITY_POSTFIX = "_visible";
		
	public static final boolean ENABLE_GCM = true;
    public static final boolean SIMILARWEB_TRACKING_ENABLED = true;
    /**
     * When true, analytics sessions, page views and events are sent from both the service and its
     * engines.
     */
    public static final boolean ANALYTICS_TRACKING_ENABLED = true;
    
	private ThemeGroup mTheme;
    
    /**
     * Static, so every instance and engine sees the same packs. It is filled by loadThemePacks or
     * setThemePackList and nulled in onDestroy, so the methods that index it depend on onCreate
     * having run.
     */
    private static ThemePack[] mThemePacks;
    
    /**
     * Non-null only while push notifications are set up and enabled, which is exactly what
     * isPushNotificationsEnabled reports.
     */
    private PushManager mPushManager;
    
    /**
     * Read once by each engine in its onCreate, so a change only affects engines created
     * afterward.
     */
    private boolean mEnableTouchEvents = true;
    
    public static List<ThemePack> getRegisteredThemePackList() {
		// Before packs load or after onDestroy this returns a new empty list rather than null;
		// otherwise the list is a fixed-size view backed by the static array.
		return mThemePacks != null ? Arrays.asList(mThemePacks) : new ArrayList<ThemePack>();
	}
    
    public static void setThemePackList(ThemePack[] packList) {
    	mThemePacks = packList;
    }
    
    /**
     * returns inner theme group instance
     */
    public ThemeGroup getThemeGroup()
    {
    	return mTheme;
    }
    
    public void setEngineTouchEventsEnabled(boolean enable) {
    	mEnableTouchEvents = enable;
    }
    
    public boolean isEngineTouchEventsEnabled() {
    	return mEnableTouchEvents;
    }
    
    public boolean isPushNotificationsEnabled() {
		return mPushManager != null;
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		setupPushNotifications();
		
		if (ANALYTICS_TRACKING_ENABLED)
		{
			SDKMonitoringApi.Start(this);
			GoogleAnalyticsTracker gat = GoogleAnalyticsTracker.getInstance();
			gat.startNewSession(getAnalitycsId() , this);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Runs before the theme group exists because it only touches preferences and analytics.
		processFirstStartPreference(prefs);
		
		mTheme = new ThemeGroup();
		Intent prefsActivityIntent = createOpenPrefsIntent();
		mTheme.setSettingsIntent(prefsActivityIntent);


        // The LinkedHashMap keeps registration order, so each pack's index in mThemePacks follows
        // that order, minus any packs that failed to load.
        LinkedHashMap<Integer, ThemeFactory> packList = registerThemePacks();
        loadThemePacks(packList);
		mTheme.setPackList(mThemePacks);
		
		// Runs before this service registers as a preference listener, so preference writes made
		// in the hook are not delivered to onSharedPreferenceChanged.
		onAfterThemePacksRegistered();
		
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		mTheme.setupSettingsHint(prefs);
				
		// Saved themes are restored last, once the listener is registered and the settings hint is
		// set up.
		loadDefaultThemeSettings(prefs);
	}

	/**
	 * Records the first launch once. An older value stored under the same key as another type
	 * throws ClassCastException; it is removed and treated as missing, so the key is rewritten as
	 * a long below.
	 */
	private void processFirstStartPreference(SharedPreferences prefs) 
	{
        long firstStart = 0;
        try
        {
         	firstStart = prefs.getLong("pref_key_first_start", 0);
        }
        catch(ClassCastException ex)
        {
        	Log.d(TAG, "found old first_start value in prefs, converting to new format");
        	prefs.edit().remove("pref_key_first_start").commit();
        }

        // Zero means the key was absent or was just removed.
        if (firstStart == 0)
        {
            Editor editor = prefs.edit();
            // Stores the current wall-clock time in milliseconds.
            editor.putLong("pref_key_first_start", System.currentTimeMillis());
            editor.commit();
            
            GoogleAnalyticsTracker gat = GoogleAnalyticsTracker.getInstance();
            // Tracks the first start under a page path that includes the app version string from
            // resources.
            gat.trackPageView("/firstStart-v" + getResources().getString(R.string.app_version));
            gat.dispatch();
        }

	}

    /**
     * Walks the map in insertion order and loads each pack from its resource id. A null factory,
     * or a loaded pack with no themes, aborts startup with an exception; a pack whose load returns
     * false is only logged and skipped. Example: three entries where the second fails give a
     * two-element array, so the third pack ends up at index 1.
     */
    private void loadThemePacks(LinkedHashMap<Integer, ThemeFactory> packList) {
        ArrayList<ThemePack> tmpPackList = new ArrayList<ThemePack>();
        Set<Entry<Integer, ThemeFactory>> entrySet = packList.entrySet();
        Iterator<Entry<Integer, ThemeFactory>> iter = entrySet.iterator();
        while (iter.hasNext())
        {
            Entry<Integer, ThemeFactory> entry = iter.next();
            int packResId = entry.getKey();
            ThemeFactory factory = entry.getValue();
            if (factory == null)
                throw new IllegalArgumentException("factory is null");
            ThemePack pack = new ThemePack(factory);
            boolean packLoaded = pack.load(this, packResId);
            if (packLoaded)
            {
                if (pack.getCount() == 0)
                    throw new RuntimeException("pack [" + pack.getId() + "] contains no themes");
                tmpPackList.add(pack);
            }
            else
            {
                Log.d(TAG, "failed to load theme pack with id " + packResId);
            }
        }

        mThemePacks = new ThemePack[tmpPackList.size()];
        tmpPackList.toArray(mThemePacks);
        // An empty result is fatal because later code indexes and iterates the array without
        // checking its length.
        if (mThemePacks.length == 0)
            throw new RuntimeException("no theme packs registered");
    }
	
	protected abstract Intent createOpenPrefsIntent();
    protected abstract LinkedHashMap<Integer,ThemeFactory> registerThemePacks();

    protected void onAfterThemePacksRegistered()
	{
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Unregistered first so no preference callback reaches the theme group while it is being
		// released.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		
		if (mTheme != null)
		{
			mTheme.releaseResources();
		}
		// Clearing the static array makes getRegisteredThemePackList return an empty list and
		// makes preference changes fall through without touching packs.
		mThemePacks = null;
		
		if (ANALYTICS_TRACKING_ENABLED)
		{
			GoogleAnalyticsTracker gat = GoogleAnalyticsTracker.getInstance();
			gat.dispatch();
			gat.stopSession();
		}
	}
	
	public String getAnalitycsId()
	{
		return getResources().getString(R.string.google_analytics_id);
	}
	
	protected String getPushWooshAppId() {
		// The default null means no push manager is created unless a subclass returns an app id.
		return null;
	}
	
	// Hook methods
	protected boolean getDoubleTapOpensSettingsEnabled() { return true; }
	
	/**
	 * For each pack, the preference keyed by the pack id names its active theme. A known id is
	 * activated with the final false argument; otherwise the pack keeps whatever the theme group
	 * holds. IllegalArgumentException and IndexOutOfBoundsException are caught per pack, so one
	 * bad entry does not stop the rest. Visibility is then applied without analytics events,
	 * followed by the double-tap and smooth-seconds options.
	 */
	private void loadDefaultThemeSettings(SharedPreferences prefs) {
		for (int i = 0, count = mThemePacks.length; i < count; i++)
		{
			boolean themesNotFound = true;
			ThemePack pack = mThemePacks[i];
   			String desiredThemeId = prefs.getString(pack.getId(), null);
   			try
   			{
				if (desiredThemeId != null)
				{
					Log.d(TAG, "loading [" + pack.getId() + "]" + ", active theme: " + desiredThemeId);
					
					Theme theme = pack.getThemeById(desiredThemeId);
					if (theme != null)
					{
						// Passes the id read back from the found theme rather than the raw stored
						// string.
						mTheme.setActiveTheme(this, i, theme.getThemeId(), false);
						themesNotFound = false;
					}
				}
		
				if (themesNotFound)
				{
					Log.d(TAG, "using default theme for [" + pack.getId() + "]");
				}
   			}
   			catch(IllegalArgumentException ex)
   			{
   				Log.d(TAG, "Failed to load theme with id: " + desiredThemeId);   				
   			}
   			catch(IndexOutOfBoundsException ex)
   			{
   				Log.d(TAG, "Failed to load theme with id: " + desiredThemeId);
   				Log.d(TAG, "Also no default theme was found => not using any [" + pack.getId() + "[ theme");
   			}
   		}
		
		updateThemeVisibilityForPackGroups(false);
		
		// When the preference is unset, the default comes from the overridable hook.
		mTheme.setDoubleTapOpensSettingsEnabled(prefs.getBoolean("pref_key_double_tap_prefs", getDoubleTapOpensSettingsEnabled()));
		
		AnalogClockTheme.setSmoothSecondsEnabled(prefs.getBoolean("pref_key_smooth_secs", false));		
	}

	/**
	 * Within a group only one pack can be shown: the pack named by the preference keyed by the
	 * group name, or the group's first pack in array order when that key is absent. Example: packs
	 * A then B in group "g" with no "g" key give A true (and "g" enters the set) and B false. The
	 * chosen pack is still hidden when the group's visibility key is false.
	 */
	private void updateThemeVisibilityForPackGroups(boolean updateGoogleAnalytics) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		int packCount = mThemePacks.length;
		
		HashSet<String> uiGroupEntries = new HashSet<String>();
		
		
		for (int i = 0; i < packCount; ++i)
		{
			ThemePack pack = mThemePacks[i];
			String group = pack.getGroup();
			if (group != null)
			{
				boolean isLastActivePackInGroup;
				
				if (prefs.contains(group))
				{
					String activePackId = prefs.getString(group, null);
					isLastActivePackInGroup = pack.getId().equals(activePackId);
				}
				else
				{
					if (uiGroupEntries.contains(group))
						isLastActivePackInGroup = false;//not valid value at current step
					else
						isLastActivePackInGroup = true; //good value for outdated packs
					
					if (isLastActivePackInGroup)
						uiGroupEntries.add(group);//save the value for group - do not change it in next iterations
				}
				
				boolean isGroupVisible = prefs.getBoolean(group + PREF_KEY_VISIBILITY_POSTFIX, true);
				boolean makeVisible = isLastActivePackInGroup && isGroupVisible;
				mTheme.setChildVisible(i, makeVisible);
			}
			
			// Runs for every pack, grouped or not. A pack's own visibility key can then override
			// the group result, unless it contradicts the group's visibility key.
			updatePackVisibilityFromPrefs(prefs, pack, i, updateGoogleAnalytics);
		}
	}
	
	/**
	 * Stores the pack id under its group name, then recomputes every pack's visibility with
	 * analytics events on. Packs without a group are left untouched.
	 */
	private void setPackActiveInItsGroup(ThemePack targetPack)
	{
		if (targetPack.getGroup() != null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = prefs.edit();
			editor.putString(targetPack.getGroup(), targetPack.getId());
			editor.commit();
			
			updateThemeVisibilityForPackGroups(true);
		}
	}
	
	private void changeCurrentTheme(int packIndex, String newThemeId)
	{
		ThemePack targetPack = mThemePacks[packIndex];
		// The analytics event fires only when setActiveTheme reports success, but the group update
		// and the hook run either way.
		boolean activated = mTheme.setActiveTheme(this, packIndex, newThemeId);
 		if (activated && ANALYTICS_TRACKING_ENABLED)
 		{
 			GoogleAnalyticsTracker gat = GoogleAnalyticsTracker.getInstance();
 			gat.trackEvent("Themes", "SetTheme-" + targetPack.getId(), newThemeId, 0);
 			gat.dispatch();
 		}
 		setPackActiveInItsGroup(targetPack);
 		onAfterThemeChanged(targetPack.getId(), newThemeId);
	}
	
	public int getThemePackCount() {
		return mThemePacks.length;
	}
	
	public ThemePack getThemePackAt(int index) {
		return mThemePacks[index];
	}
	
	/**
	 * Returns the index in the whole pack array, not a position within a group, or -1 when no pack
	 * has that id.
	 */
	public int getThemePackIndexInGroup(String packId) {
		int currentIndex = 0;
		for (ThemePack pack : mThemePacks)
		{
			if (pack.getId().equals(packId))
				return currentIndex;
			++currentIndex;
		}
		return -1;
	}
	
	public void onAfterThemeChanged(String packId, String themeId) {
		// hook method, nothing to do
	}

	/**
	 * Fixed option keys are checked first. Any other key is matched against each pack in order:
	 * its id selects a theme, its id plus the suffix sets its visibility, and its group plus the
	 * suffix recomputes all group visibility. The first match returns, so later packs are not
	 * checked. The mThemePacks null check ignores keys that arrive when no packs are loaded.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences p, String key) 
	{
		if (key.equals(KEY_SETTINGS_HINT_STATE))
		{
			mTheme.updateSettingsHintVisibility();
		}
		else if (key.equals("pref_key_double_tap_prefs"))
		{
			boolean enabled = p.getBoolean(key, true);
			mTheme.setDoubleTapOpensSettingsEnabled(enabled);
			if (ANALYTICS_TRACKING_ENABLED)
			{
				GoogleAnalyticsTracker gat = GoogleAnalyticsTracker.getInstance();
				gat.trackEvent("Themes", "DoubleTapOpenSettingsEnabled", Boolean.toString(enabled), 0);
			}
		}
		else if (key.equals("pref_key_smooth_secs"))
		{
			boolean enabled = p.getBoolean(key, false);
			AnalogClockTheme.setSmoothSecondsEnabled(enabled);
			if (ANALYTICS_TRACKING_ENABLED)
			{
				GoogleAnalyticsTracker gat = GoogleAnalyticsTracker.getInstance();
				gat.trackEvent("Themes", "SmoothSecondsEnabled", Boolean.toString(enabled), 0);
			}
		}
		else if (key.equals("toggle_pushes"))
		{
			// A removed key also reports a change, so only a stored value is applied.
			if (p.contains(key))
			{
				boolean enabled = p.getBoolean("toggle_pushes", false);
				NotificationStateTracker.setPushNotificationsEnabled(this, enabled);
			}
		}
		else if (key.equals("subscribed_news"))
		{
			// Setup is re-run, which may create and start the manager or unregister and drop it,
			// depending on the tracker state.
			setupPushNotifications();
		}
		else if (mThemePacks != null)
		{
	   		int packIndex = 0;
			for (ThemePack pack : mThemePacks)
			{
				if (key.equals(pack.getId()))
				{
					String desiredThemeId = p.getString(key, null);
			
			 		// A null value, such as after the key is removed, leaves the current theme in
			 		// place.
			 		if (desiredThemeId != null)
			 		{
			 			Log.d(TAG, "New [" + key + "]" + " theme selected, changing to \"" + desiredThemeId + "\"");
			 			changeCurrentTheme(packIndex, desiredThemeId);
			 		}
			 		return;
				}
				
				else if (key.equals(pack.getId() + PREF_KEY_VISIBILITY_POSTFIX))
				{
					updatePackVisibilityFromPrefs(p, pack, packIndex, true);
					return;
				}
				
				else if (pack.getGroup() != null && key.equals(pack.getGroup() + PREF_KEY_VISIBILITY_POSTFIX))
				{
					updateThemeVisibilityForPackGroups(true);
					return;
				}
				
				++packIndex;
			}
		}
	}

	/**
	 * A pack's own visibility key is applied only if present. If the pack's group also has a
	 * visibility key and the two disagree, the pack setting is ignored and the group decides.
	 * Example: pack key false with group key true is logged and changes nothing; pack key false
	 * with no group key hides the pack.
	 */
	private void updatePackVisibilityFromPrefs(SharedPreferences p, ThemePack pack, int packIndex, boolean updateGoogleAnalytics) {

		String targetVisibilityKey = pack.getId() + PREF_KEY_VISIBILITY_POSTFIX;
		if (p.contains(targetVisibilityKey))
		{				
			String groupKey = pack.getGroup() != null ? pack.getGroup() + PREF_KEY_VISIBILITY_POSTFIX : null;
			boolean packVisible = p.getBoolean(targetVisibilityKey, true);
			
			if (groupKey != null && p.contains(groupKey))
			{
				boolean groupVisible = p.getBoolean(groupKey, true);
				if (groupVisible != packVisible)
				{
					Log.d(TAG, "tried to " + (packVisible ? "show [" : "hide [") + pack.getId() + "], but it contradicts group visibility, so ignored!");
					return;
				}
			}
			
			mTheme.setChildVisible(packIndex, packVisible);

			if (updateGoogleAnalytics && ANALYTICS_TRACKING_ENABLED)
			{
				GoogleAnalyticsTracker gat = GoogleAnalyticsTracker.getInstance();
				gat.trackEvent("Themes", "SetVisibility-" + pack.getId(), packVisible ? "visible" : "hidden", 0);
				gat.dispatch();
			}
		}
	}
	
	/**
	 * Creates the manager lazily, only when a subclass supplies an id. When pushes are turned off
	 * it unregisters and drops the manager so a later call can create it again. An exception from
	 * startup or unregister is logged and leaves mPushManager as it was.
	 */
	private void setupPushNotifications() {
		
		boolean pushEnabled = NotificationStateTracker.isPushNotificationsEnabled(this);		
		if (mPushManager == null)
		{
			String wooshAppId = getPushWooshAppId();
			if (wooshAppId != null)
			{
				mPushManager = new PushManager(this, wooshAppId, "YOUR_GCM_SENDER_ID");
			}
			else
			{
				Log.d(TAG, "PushWoosh id not specified, not initializing manager");
			}
		}

		if (mPushManager != null)
		{
			try 
			{
				if (pushEnabled)
				{
					mPushManager.onStartup(this);
				}
				else
				{
					mPushManager.unregister();
					mPushManager = null;
				}
			} 
			catch (Exception ex)
			{
				Log.d(TAG, "Failed to initialize notifications, exception thrown:");
				ex.printStackTrace();				
			}
		}
		Log.d("test", "[ " + getPackageName() +"] push Notifications are now " + (isPushNotificationsEnabled() ? "enabled" : "disabled"));
	}

	@Override
	public Engine onCreateEngine() {
		// Every engine created here shares the service's single theme group.
		return new SevenArtWallpaperEngine();
	}

	/**
	 * The renderer thread exists only between onSurfaceCreated and onSurfaceDestroyed. The width
	 * and height from the last onSurfaceChanged are reused when resources reload on becoming
	 * visible.
	 */
	public class SevenArtWallpaperEngine extends Engine 
	{
		
		private ThemeRenderer mRenderer;
		private int mWidth;
		private int mHeight;
		
        public SevenArtWallpaperEngine()
        {
        	super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) 
        {
            super.onCreate(surfaceHolder);
            
            setTouchEventsEnabled(mEnableTouchEvents);            
        }

        @Override
		public void onSurfaceCreated(SurfaceHolder holder) {
		        	
		        	super.onSurfaceCreated(holder);
		        	
		        	boolean isPreview = isPreview();
		        	if (isPreview)
		        	{
		        		// Preview mode is set on the shared theme group, so it affects what every
		        		// engine draws until the preview surface is destroyed.
		        		mTheme.setPreviewModeActive(true);
		        	}
		
		        	SurfaceHolder sh = getSurfaceHolder();

		    		// A new renderer is made for every surface because the previous one was
		    		// stopped and joined when its surface was destroyed.
		    		mRenderer = new ThemeRenderer(sh);

		    		mRenderer.setTheme(mTheme);
		    		
		    		mRenderer.start();
		    		
		    		if (ANALYTICS_TRACKING_ENABLED)
		    		{
						GoogleAnalyticsTracker gat = GoogleAnalyticsTracker.getInstance();
						gat.trackPageView(isPreview ? "/previewScreen" : "/wallpaperOnHomeScreen");
						gat.dispatch();
		    		}
		        }

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			
			boolean isPreview = isPreview();
        	if (isPreview)
        	{
        		mTheme.setPreviewModeActive(false);
        	}
			
			boolean retry = true;

			// Painting is stopped, then join is retried until it completes without interruption,
			// so this method does not return while the thread may still draw on the surface.
			mRenderer.stopPainting();
			while (retry)
			{
				try
				{
					mRenderer.join();
					retry = false;
				} 
				catch (InterruptedException e)
				{
					Log.d(TAG, "catched interrupt exception!");
				}
			}
			Log.d(TAG, "render thread successfully stopped.");
		}
		
		@Override
        public void onDestroy() {
        	if (ANALYTICS_TRACKING_ENABLED)
        	{
				GoogleAnalyticsTracker gat = GoogleAnalyticsTracker.getInstance();
				// Only a non-preview engine being destroyed is counted as the wallpaper being
				// unset.
				if (!isPreview()) gat.trackPageView("/wallpaperWasUnset");
				gat.dispatch();
        	}
		}
		
		@Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        	super.onSurfaceChanged(holder, format, width, height);
        	
    		mWidth = width;
    		mHeight = height;
    		
    		// Resources are reloaded on every size change, before the new size is passed on.
    		mTheme.loadResources(SevenArtWallpaper.this, null);
    		mTheme.onScreenSizeChanged(mWidth, mHeight);	
    		
    		boolean isPreview = isPreview();
    		if (isPreview)
    		{
    			// A preview gets fixed offsets; only the first four values are forwarded to the
    			// theme group.
    			onOffsetsChanged(0.0f, 0.0f, 1.0f, 1.0f, 1, 1);
    		}
        }

		@Override
		public boolean isPreview()
		{
			// Falls back to false when the superclass call throws NullPointerException.
			boolean isPreview = false;
			
			try
			{
				isPreview = super.isPreview();
			}
			catch(NullPointerException ex)
			{
				//Sometimes this error occurs because surface holder was not created yet
			}

			return isPreview;
		}
 	
		@Override
		public void onVisibilityChanged(boolean visible)
		{			
			// Visibility events that arrive before onSurfaceCreated are dropped, since there is no
			// renderer to pause or resume.
			if (mRenderer == null)
			{
				Log.d(TAG, "warning! visibility change event arrived before surface creation. ignoring it.");
				return;
			}
			
		    if (visible)
		    {
		    	// Obsolete resources are reloaded and resized before painting resumes, using the
		    	// size stored by onSurfaceChanged.
		    	if (mTheme.isResourcesUpdateNeeded(SevenArtWallpaper.this))
	    		{
		    		Log.d(TAG, "warning! need to update resources, they are obsolete since last load");
		    		mTheme.loadResources(SevenArtWallpaper.this, null);
		    		mTheme.onScreenSizeChanged(mWidth, mHeight);
	    		}
		    	
		    	mRenderer.resumePainting();
		    }
		    else
		    {
		    	mRenderer.pausePainting();
		    }
		}

		public void emulateSettingPreviewMode(boolean previewMode)
		{
			// hook method, nothing to do
		}
		
		@Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        	mTheme.onBackgroundOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep);
        }
		
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			// The full action value is compared, so cancel events and secondary-pointer actions
			// match none of the branches and are not forwarded.
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN)
			{
				mTheme.onTouchDown(event.getX(), event.getY());
			}
			else if (action == MotionEvent.ACTION_MOVE)
			{
				mTheme.onTouchMove(event.getX(), event.getY());
			}
			else if (action == MotionEvent.ACTION_UP)
			{
				mTheme.onTouchUp(event.getX(), event.getY());
			}
		}
		
	}
}
