/*
 * Runs a live wallpaper service that draws a background theme and an analog clock theme through a
 * separate renderer thread. Each time an engine is created, the service fills the shared
 * ThemeManager lists from the subclass's build methods if they are still empty, then returns a new
 * engine. The engine reads the selected theme ids from default shared preferences and applies them
 * once the surface size is known. It keeps listening so that later selections made in the settings
 * screen reach the running renderer. Creating the surface starts the renderer thread, and
 * destroying it stops and joins that thread; visibility changes pause or resume painting, and an
 * analytics tracker started in onCreate records page views and events.
 */
package com.brilevan.clockwallpaperlib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.sevenartlib.Theme;

import java.util.ArrayList;
import java.util.List;

public abstract class ClockWallpaper extends WallpaperService {
	
	/**
	 * Set in onCreate and stopped in onDestroy; the engines read this field directly, and every
	 * use in this file checks it for null first.
	 */
	private GoogleAnalyticsTracker mAnalyticsTracker;
	public static final boolean ANALYTICS_TRACKING_ENABLED = true;
	
	/**
	 * The engines alive in this service, such as a preview beside the home screen wallpaper; they
	 * draw the same theme objects from ThemeManager.
	 */
	private final List<ClockWallpaperEngine> mEngines = new ArrayList<ClockWallpaperEngine>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		// The id comes from the string resource returned by getAnalitycsId, which subclasses may
		// override.
		mAnalyticsTracker.start(getAnalitycsId(), this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any queued hits are dispatched before the tracker is stopped.
		if (mAnalyticsTracker != null) {
			mAnalyticsTracker.dispatch();
			mAnalyticsTracker.stop();
		}
	}
	
	public GoogleAnalyticsTracker getAnalitycs() {
		return mAnalyticsTracker;
	}

	/**
	 * Subclasses supply the theme arrays; each method is called from onCreateEngine only while the
	 * matching ThemeManager list is empty.
	 */
	protected abstract Theme[] buildWallpaperThemeList();
	protected abstract Theme[] buildClockThemeList();
	/**
	 * Hook run on every engine creation after the lists are ensured, whether or not they were just
	 * filled; it does nothing by default.
	 */
	protected void onThemeListLoaded() {
	}
	
	public ClockWallpaper() {
		super();
	}

	@Override
    public WallpaperService.Engine onCreateEngine() {    	
    	// ThemeManager is a singleton that the settings activity also reads, so filling it here is
    	// what gives that screen its theme counts.
    	ThemeManager tm = ThemeManager.getInstance();
    	// The count checks keep a second engine, such as a preview shown next to the home screen
    	// wallpaper, from rebuilding lists that are already filled.
    	if (tm.getWallpaperThemeCount() == 0) {
    		tm.populateWallpaperThemeList(this, buildWallpaperThemeList());
    	}
    	if (tm.getClockThemeCount() == 0) {
    		tm.populateClockThemeList(this, buildClockThemeList());
    	}
    	
    	onThemeListLoaded();    	
        return new ClockWallpaperEngine();
    } 

	public String getAnalitycsId() {
		return getResources().getString(R.string.google_analytics_id);
	}

	/**
	 * One engine exists per wallpaper instance; it owns the renderer thread for the lifetime of
	 * its surface and forwards touches, offsets and preference changes to it.
	 */
	public class ClockWallpaperEngine 
		extends WallpaperService.Engine 
		implements SharedPreferences.OnSharedPreferenceChangeListener {

		private static final String TAG = "Engine";

		private Theme mCurrentWallpaperTheme;
	    private Theme mCurrentClockTheme;
	    
	    private ClockWallpaperRenderer mRenderer;
	    
	    private int mWidth;
	    private int mHeight;
	    
	    /**
	     * Read once in the constructor; it is true only for an engine created while the key was
	     * missing or true, because the constructor immediately stores false.
	     */
	    private final boolean mIsFirstStart;
	    
		public ClockWallpaperEngine() {
			super();
			mEngines.add(this);
			
			// for callbacks of shared preferences changed events
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ClockWallpaper.this);
			// Registered here and unregistered in onDestroy; callbacks that arrive before the
			// surface exists are dropped in onSharedPreferenceChanged because mRenderer is still
			// null.
			sp.registerOnSharedPreferenceChangeListener(this);
			
			// load settings
			loadDefaultThemeSettings(sp);
			
			// A missing key defaults to true; false is then committed, so any later engine reads
			// false while this one keeps true in mIsFirstStart.
			mIsFirstStart = sp.getBoolean(ClockWallpaperPreferencesActivity.KEY_FIRST_START, true);
	    	if (mIsFirstStart) {
	    		SharedPreferences.Editor editor = sp.edit();
	    		editor.putBoolean(ClockWallpaperPreferencesActivity.KEY_FIRST_START, false);
	    		editor.commit();
	    	}
		}
		
		/**
		 * Get themes that were previously selected by the user and stored in preferences
		 * and apply them
		 */
		private void loadDefaultThemeSettings(final SharedPreferences sp) {
		    // A missing id, or an id the manager does not know, falls back to the manager's
		    // default wallpaper theme.
		    String themeId = sp.getString(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY, null);
	        if (themeId != null) {
	            mCurrentWallpaperTheme = ThemeManager.getInstance().getWallpaperTheme(themeId);
	        }
	        
	        if (mCurrentWallpaperTheme == null) {
	            // fallback if no theme was selected (or theme was not found)
	            mCurrentWallpaperTheme = ThemeManager.getInstance().getDefaultWallpaperTheme();
	        }
	        
	        // clock theme
	        themeId = sp.getString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, null);
	        // Clock lookups are guarded: an IllegalArgumentException leaves mCurrentClockTheme
	        // null, and an IndexOutOfBoundsException is logged as the case where no default clock
	        // theme exists either, so the wallpaper then runs without a clock.
	        try {
                if (themeId != null) {
                    mCurrentClockTheme = ThemeManager.getInstance().getClockTheme(themeId);
                }
                if (mCurrentClockTheme == null) {
                    // fallback if no theme was selected (or theme was not found)
                    mCurrentClockTheme = ThemeManager.getInstance().getDefaultClockTheme();
                }
            } catch (IllegalArgumentException e) {
                Log.d("7art", "Failed to load theme with id: " + themeId);
            } catch (IndexOutOfBoundsException e) {
                Log.d("7art", "Failed to load theme with id: " + themeId);
                Log.d("7art", "Also no default theme was found => not using any clock theme");
            }
		}
		
		public ClockWallpaperRenderer getRenderer() {
			return mRenderer;
		}

		@Override
	    public void onCreate(SurfaceHolder surfaceHolder) {
	        super.onCreate(surfaceHolder);
	    }

		@Override
		public void onDestroy() {
			super.onDestroy();
			
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ClockWallpaper.this);
			// Matches the registration in the constructor; the renderer thread is stopped in
			// onSurfaceDestroyed, not here.
			sp.unregisterOnSharedPreferenceChangeListener(this);
			mEngines.remove(this);
			
			if (mAnalyticsTracker != null)
				mAnalyticsTracker.dispatch();
		}

	    public boolean isFirstStart() {
	    	return mIsFirstStart;
	    }
	    
	    @Override
	    public void onVisibilityChanged(final boolean visible) {
	    	// there can be a visibility changed event after the engine is created
	    	// but before the surface is created
	    	if (mRenderer == null) {
	    		Log.d(TAG, "warning! visibility change event arrived before surface creation. ignoring it.");
	    		return;
	    	}
	    	
	    	// While paused, the renderer loop waits on its own monitor; resumePainting clears the
	    	// wait flag and wakes it.
	    	if (visible) {
	    		mRenderer.resumePainting();
	    	} else {
	    		mRenderer.pausePainting();
	    	}
	    }
	    
	    @Override
	    public void onSurfaceChanged(final SurfaceHolder holder, final int format, 
				    								 final int width, final int height) {
        	
	        super.onSurfaceChanged(holder, format, width, height);
	        
	        // Stored so the theme-change methods can hand the size to the renderer; this callback
	        // comes after onSurfaceCreated, so mRenderer already exists here.
	        mWidth = width;
			mHeight = height;
			
	        // forceChange true reloads the wallpaper theme even when its id is unchanged (unless
	        // another engine draws it), so every surface change reaches the theme. The wallpaper
	        // theme goes first because it calls setSurfaceSize, and the clock position computed in
	        // setClockTheme reads that size.
	        changeWallpaperTheme(mCurrentWallpaperTheme, true);
	        changeClockTheme(mCurrentClockTheme);
	    }
	    
	    @Override
	    public void onSurfaceCreated(final SurfaceHolder holder) {
	        super.onSurfaceCreated(holder);
	        
	    	// load preferences customized by the user and other settings
	        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ClockWallpaper.this);
	        // Uses the same key and the same default as the check box built in the settings
	        // activity.
	        final boolean showClock = sp.getBoolean("pref_key_show_clock", true);
	        
	        // start the renderer thread
	        mRenderer = new ClockWallpaperRenderer(getSurfaceHolder());
	        
	        // The renderer starts in its wait state, so after start it draws one frame and then
	        // blocks until resumePainting or another notify.
	        mRenderer.setShowClockEnabled(showClock);
	        mRenderer.setIsPreview(isPreview());
	        mRenderer.start();
	        
	        if (mAnalyticsTracker != null) {
	        	// Preview surfaces and home screen surfaces are counted as separate pages.
	        	mAnalyticsTracker.trackPageView(isPreview() ? "/previewScreen" : "/wallpaperOnHomeScreen");
	        	
	        	if (mIsFirstStart) {
	        		// track on first start
	        		mAnalyticsTracker.trackEvent("General", "FirstStart", "FirstStart", 0);
	        	}
	        	
	        	mAnalyticsTracker.dispatch();
	        } 
	    }
	    
	    @Override
	    public void onSurfaceDestroyed(final SurfaceHolder holder) {
	    	super.onSurfaceDestroyed(holder);
	    	
	    	// stop the renderer thread
	    	mRenderer.stopPainting();
	    	boolean retry = true;
	    	while (retry) {
	    	    try {
	    	        mRenderer.join();
	    	        retry = false;
	    	    } catch (InterruptedException ie) {
	    	        Log.d(TAG, "catched interrupt exception!");
	    	    }
	    	}
	    	
	    	// Destroying a surface that is not a preview is reported as the wallpaper being unset.
	    	if (mAnalyticsTracker != null && !isPreview()) {
	    		// track wallpaper unset event
	    		mAnalyticsTracker.trackPageView("/wallpaperWasUnset");
	    	}
	    }
	    
	    @Override
	    public void onOffsetsChanged(final float xOffset, final float yOffset,
	            final float xOffsetStep, final float yOffsetStep,
	            final int xPixelOffset, final int yPixelOffset) {
	    	// Only the horizontal offset is passed on; the renderer supplies a fixed y offset and
	    	// fixed steps to the theme.
	    	mRenderer.setOffsetsChanged(xOffset);
	    }
	    
	    @Override
	    public void onTouchEvent(MotionEvent event) {
	        // Actions other than down, move and up, such as cancel, are not forwarded.
	        int action = event.getAction();
	        if (action == MotionEvent.ACTION_DOWN) {
	            mRenderer.processTouchDown(event.getX(), event.getY());
	        } else if (action == MotionEvent.ACTION_MOVE) {
	            mRenderer.processTouchMove(event.getX(), event.getY());
	        } else if (action == MotionEvent.ACTION_UP) {
	            mRenderer.processTouchUp(event.getX(), event.getY());
	        }
	    }
	    
	    @Override
	    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
	        // Changes that arrive before onSurfaceCreated are ignored; the themes read in the
	        // constructor are then the ones applied in onSurfaceChanged.
	        if (mRenderer != null) {
	    		if (key.equals(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY)) {
	    	    	final String newThemeId = sharedPreferences.getString(key, null);
	    	    	
	    	    	if (newThemeId != null) {
	                    Log.d(TAG, "New theme selected, changing to \"" + newThemeId + "\"");
	                    
	                    Theme newTheme = ThemeManager.getInstance().getWallpaperTheme(newThemeId);
	                    if (newTheme == null) {
	                        Log.d(TAG, "Theme '" + newThemeId + "' not found");
	                    } else {
	                        // Passing false lets changeWallpaperTheme skip the reload when the id
	                        // matches the theme already being drawn.
	                        changeWallpaperTheme(newTheme, false);
	                    }
	    	    	}
	            } else if (key.equals(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY)) {
	            	final String newThemeId = sharedPreferences.getString(key, null);
	            	if (newThemeId != null) {
                        Theme newTheme = ThemeManager.getInstance().getClockTheme(newThemeId);
                        if (newTheme == null) {
                            Log.d(TAG, "Theme '" + newThemeId + "' not found");
                        } else {
                            changeClockTheme(newTheme);
                        }
	            	}
	            } else if (key.equals("pref_key_show_clock")) {
	            	final boolean enabled = sharedPreferences.getBoolean(key, true);
	            	mRenderer.setShowClockEnabled(enabled);
	            	
	            	// track event
	            	if (mAnalyticsTracker != null) {
	            		// The label records the new state; for example, unchecking the box sends
	            		// "disabled".
	            		mAnalyticsTracker.trackEvent("Themes", "SetShowClock", enabled ? "enabled" : "disabled", 0);
	            		mAnalyticsTracker.dispatch();
	            	}
	            }
	        }
	    }
	    
	    /**
		 * Changes the current wallpaper theme to new theme.
	     * @param theme The new theme
	     * @param forceChange Perform theme change even if the new theme is the same as previous
		 */
        private void changeWallpaperTheme(Theme theme, boolean forceChange) {
        	// Compares against the renderer's theme rather than mCurrentWallpaperTheme, so the
        	// check is made against what is actually being drawn.
        	final Theme oldTheme = mRenderer.getWallpaperTheme();
        	
            // stop some renderer activities and delete resources of the old theme
        	if (forceChange || oldTheme == null || !theme.getThemeId().equals(oldTheme.getThemeId())) {
        		// The renderer drops the theme under the surface-holder lock before its resources
        		// are released, so the render loop, which draws under that same lock, never uses a
        		// theme while it is being released. A theme that another engine still draws is left
        		// loaded; that engine releases it when it changes theme.
        		mRenderer.setWallpaperTheme(null);
        		
        		if (oldTheme != null && !isDrawnByAnotherEngine(oldTheme)) {
        		    oldTheme.releaseResources();
        		}
        		
        		// load resources of the new theme
        		theme.loadResources(ClockWallpaper.this);

        		// The size is set after the theme so that setSurfaceSize forwards the stored width
        		// and height to the new theme's onScreenSizeChanged.
        		mRenderer.setWallpaperTheme(theme);
        		mRenderer.setSurfaceSize(mWidth, mHeight);
        		mCurrentWallpaperTheme = theme;
        		
        		// on preview simulate at least one offset changed event
        		if (isPreview()) {
        			// The renderer forwards only the 0.0 x offset here, giving the preview theme a
        			// starting horizontal position.
        			onOffsetsChanged(0.0f, 0.0f, 1.0f, 1.0f, 1, 1);
        		}
        		
        		// track theme selected event
        		if (mAnalyticsTracker != null) {
            		mAnalyticsTracker.trackEvent("Themes", 
            				"SetTheme", mCurrentWallpaperTheme.getThemeId(), 0);
            		mAnalyticsTracker.dispatch();
            	}
        	} else {
        		// Reached only with forceChange false and an equal id, which is the
        		// preference-change path.
        		Log.d(TAG, "Ignoring attempt to set the same theme");
        	}
		}
        
        private boolean isDrawnByAnotherEngine(Theme theme) {
        	for (ClockWallpaperEngine engine : mEngines) {
        		if (engine != this && engine.mRenderer != null && engine.mRenderer.isAlive()
        				&& engine.mRenderer.getWallpaperTheme() == theme) {
        			return true;
        		}
        	}
        	return false;
        }
        
        /**
         * Just simply change clock theme here
         */
        private void changeClockTheme(Theme theme) {
            // loadResources must return true before the renderer switches; on failure or a null
            // theme, the previous clock theme keeps drawing, and the old theme's resources are not
            // released here.
            if (theme != null && theme.loadResources(ClockWallpaper.this)) {
                mRenderer.setClockTheme(theme);
                mCurrentClockTheme = theme;
            } else {
                Log.d(TAG, "failed to load clock theme resources");
            }
        }
	    
	    @Override
	    public boolean isPreview() {
	    	// super.isPreview() may throw a NullPointerException, treat it as no preview
	    	boolean preview = false;
	    	try {
	    		preview = super.isPreview();
	    	} catch (NullPointerException e) {
	    	}
	    	return preview;
	    }
	}
}
