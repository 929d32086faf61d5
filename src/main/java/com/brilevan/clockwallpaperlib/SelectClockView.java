/*
 * Draws the clock theme carousel on a surface through a ClockSelectionTheme, which a
 * ClockWallpaperRenderer thread paints. The constructor reads the stored clock and wallpaper theme
 * ids, falling back to the defaults, and loads resources. The renderer is created in
 * surfaceCreated and joined in surfaceDestroyed or releaseThemeResources. Navigation is passed to
 * the selection theme. Selecting writes the theme id to the default preferences, and this view's
 * preference listener then marks that id as the one in use.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brilevan.sevenartlib.Theme;

public class SelectClockView extends SurfaceView
    implements SurfaceHolder.Callback, SharedPreferences.OnSharedPreferenceChangeListener {
  
  private static final String LOG_TAG = "SelectClockView";
  
  // this is a custom theme used for this clock selection activity
  private final ClockSelectionTheme mSelectionTheme;

  // our own renderer
  private ClockWallpaperRenderer mRenderer;

  public SelectClockView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    getHolder().addCallback(this);
    mSelectionTheme = new ClockSelectionTheme();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    preferences.registerOnSharedPreferenceChangeListener(this);
    // Throws IndexOutOfBoundsException if ThemeManager has no clock themes, so the theme lists
    // must be populated before this view is inflated.
    String defaultClockThemeId = ThemeManager.getInstance().getDefaultClockTheme().getThemeId();
    String selectedClockThemeId = preferences.getString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, defaultClockThemeId);
    String defaultWallpaperThemeId = ThemeManager.getInstance().getDefaultWallpaperTheme().getThemeId();
    String selectedWallpaperThemeId = preferences.getString(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY, defaultWallpaperThemeId);
    mSelectionTheme.setCurrentlyUsedClockThemeId(selectedClockThemeId);
    mSelectionTheme.setWallpaperTheme(selectedWallpaperThemeId);
    mSelectionTheme.loadResources(context);
  }
  
  public ClockWallpaperRenderer getRenderer() {
    return mRenderer;
  }
  
  public void setOnSwitchFinishedListener(ClockSelectionTheme.OnSwitchFinishedListener listener) {
    mSelectionTheme.setOnSwitchFinishedListener(listener);
  }

  public void setBillingProductStateManager(BillingProductStateManager productStateTracker) {
    // not needed
  }

  public void onPurchaseStateChange() {
    // not needed
  }

  public void releaseThemeResources() {
    stopRendering();
    mSelectionTheme.releaseResources();
  }
  
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    // Relies on surfaceCreated having run first, since that is where mRenderer is created.
    mRenderer.setSurfaceSize(w, h);
  }

  public void surfaceCreated(SurfaceHolder holder) {
    mRenderer = new ClockWallpaperRenderer(getHolder());
    // The theme is attached only when its resources loaded; the renderer starts either way.
    if (mSelectionTheme.resourcesAreLoaded()) {
      mRenderer.setWallpaperTheme(mSelectionTheme);
    }
    mRenderer.start();
    mRenderer.resumePainting();
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    stopRendering();
  }
  
  /**
   * Stops painting, then waits for the renderer thread to end, retrying the join after each
   * interrupt. mRenderer is cleared afterwards, so a second call, for example
   * releaseThemeResources after surfaceDestroyed, does nothing.
   */
  private void stopRendering() {
    if (mRenderer != null) {
      mRenderer.stopPainting();
      boolean retry = true;
      while (retry) {
        try {
          mRenderer.join();
          mRenderer = null;
          retry = false;
        } catch (InterruptedException e) {
          Log.d(LOG_TAG, "catched interrupt exception!");
        }
      }
    }
  }
  
  public void onPrevPressed() {
    mSelectionTheme.switchToPrev();
  }
  
  public void onNextPressed() {
    mSelectionTheme.switchToNext();
  }
  
  /**
   * Also true while a switch toward the first theme is still running, for example from index 1
   * with new index 0, so the previous button is disabled as soon as the move begins.
   */
  public boolean isAtFirstTheme() {
    return ((mSelectionTheme.getCurrentThemeIndex() == 0) || 
            (mSelectionTheme.getNewThemeIndex() == 0));
  }
  
  public boolean isAtLastTheme() {
    int count = mSelectionTheme.getThemeCount();
    // With 5 themes the last index is 4; as with the first theme, either the current or the target
    // index counts.
    return (((mSelectionTheme.getCurrentThemeIndex() == (count-1)) || 
            (mSelectionTheme.getNewThemeIndex() == (count-1))));
  }
  
  public boolean isAtPurchaseableTheme() {
    Theme theme = mSelectionTheme.getCurrentTheme();
    // A theme counts as paid whenever its product id is non-null.
    return theme != null && theme.getProductId() != null;
  }
  
  public String getSelectedProductId() {
    Theme curTheme = mSelectionTheme.getCurrentTheme();
    return curTheme != null ? curTheme.getProductId() : null;
  }
  
  /**
   * Returns the zero-based index of the saved theme, or -1 when there is no current theme.
   */
  public int onSelectPressed() {
    Theme selectedTheme = mSelectionTheme.getCurrentTheme();
    int selectedThemeIndex = -1;
    if (selectedTheme == null) {
      Log.d("7art", "weird: current theme is null");
    } else {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, selectedTheme.getThemeId());
      // commit notifies registered listeners, this view included, which then marks the saved id as
      // the theme in use.
      editor.commit();
      selectedThemeIndex = mSelectionTheme.getCurrentThemeIndex();
    }
    return selectedThemeIndex;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences,
      String key) {
    if (key.equals(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY)) {
      String selectedThemeId = preferences.getString(key, null);
      if (selectedThemeId != null) {
        Log.d("7art", "setting new theme as used: " + selectedThemeId);
        // saved preferences contain valid theme id
        // we need to draw a new theme
        mSelectionTheme.setCurrentlyUsedClockThemeId(selectedThemeId);
      }
    }
  }
  
  public void onThemeConfigurationUpdated() {
    mSelectionTheme.onThemeConfigurationUpdated();
  }
}
