package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brilevan.sevenartlib.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide registry of clock and wallpaper themes. Paid themes (non-empty productId) are
 * hidden from count and id lookups until setIncludePurchaseableThemes(true).
 */
public class ThemeManager {
  private static final String TAG = "ThemeManager";
  
  private static final ThemeManager INSTANCE = new ThemeManager();
  private Theme[] mClockThemeList;
  private Theme[] mWallpaperThemeList;
  
  /**
   * flag that defines whether paid themes are included
   * in wallpaper theme list or not.
   * It's initial value is false, but can be set to true, 
   * once billing support is confirmed.
   * <p>
   * 
   * This flag is also used to prevent non-paid user
   * manually modify preferences to select premium content.
   */
  private boolean mIncludePurchasable;
  
  private ThemeManager() {
  }
  
  /**
   * returns Theme object by index in array,
   * reporting a missing list or bad index as IndexOutOfBoundsException.
   */
  private static Theme getThemeByIndex(Theme[] themeList, int idx) {
    try {
      return themeList[idx];
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IndexOutOfBoundsException("index " + idx + " is out of bounds");
    } catch (NullPointerException e) {
      throw new IndexOutOfBoundsException("index " + idx + " is out of bounds");
    }
  }
  
  private static Theme getThemeById(Theme[] themeList, String id) {
    if (id == null) {
      throw new IllegalArgumentException("id must not be null");
    }
    if (themeList == null) {
      return null;
    }
    for (Theme item : themeList) {
      if (item == null) {
        // kinda unknown situation,
        // to be safe, ignore it
        continue;
      }
      if (item.getThemeId().equals(id)) {
        return item;
      }
    }
    return null;
  }
  
  /**
   * Themes whose properties fail to read are skipped. A duplicate id aborts loading. Null inputs
   * leave an empty list rather than null.
   */
  public void populateClockThemeList(Context context, Theme[] clockThemeList) {
    // TODO: if widget requires extra properties, verify them too 
    ArrayList<Theme> themeList = new ArrayList<Theme>();
    ArrayList<String> themeIdList = new ArrayList<String>(); // for id unicity validation
    if (context != null && clockThemeList != null) {
      for (Theme theme : clockThemeList) {
        // A null array element would throw here.
        if (theme.readBasicProperties(context)) {
          if (themeIdList.contains(theme.getThemeId())) {
            // this should catch common mistakes of using the same theme id
            throw new RuntimeException("clock theme id " + theme.getThemeId() + " already exists!");
          }
          themeList.add(theme);
          themeIdList.add(theme.getThemeId());
        } else {
          Log.d(TAG, "warning! failed to load  clock theme's properties, skipping it.");
        }
      }
    }
    mClockThemeList = new Theme[themeList.size()];
    themeList.toArray(mClockThemeList);
  }
  
  public void populateWallpaperThemeList(Context context, Theme[] wallpaperThemeList) {
    // TODO: if widget requires extra properties, verify them too 
    ArrayList<Theme> themeList = new ArrayList<Theme>();
    ArrayList<String> themeIdList = new ArrayList<String>(); // for id unicity validation
    if (context != null && wallpaperThemeList != null) {
      for (Theme theme : wallpaperThemeList) {
        if (theme.readBasicProperties(context)) {
          if (themeIdList.contains(theme.getThemeId())) {
            // this should catch common mistakes of using the same theme id
            throw new RuntimeException("wallpaper theme id " + theme.getThemeId() + " already exists!");
          }
          themeList.add(theme);
          themeIdList.add(theme.getThemeId());
        } else {
          Log.d(TAG, "warning! failed to load  wallpaper theme's properties, skipping it.");
        }
      }
    }
    mWallpaperThemeList = new Theme[themeList.size()];
    themeList.toArray(mWallpaperThemeList);
  }
  
  public void clear() {
    mClockThemeList = null;
    mWallpaperThemeList = null;
  }
  
  public static ThemeManager getInstance() {
    return INSTANCE;
  }
  
  /**
   * wallpaper options are currently the same as number of themes
   * <p>
   * if paid content is shown,
   * it returns all available wallpaper theme count.
   * if paid content is hidden,
   * only free wallpapers are counted.
   */
  public int getWallpaperThemeCount() {
    if (mIncludePurchasable == true) {
      return getAllWallpaperThemeCount();
    } else {
      // Example: 10 themes with 3 paid gives 7 while paid themes are hidden. Index lookups still
      // span all 10, so indices past the count are not limited to free themes.
      return getAllWallpaperThemeCount() - 
             getPurchasableWallpaperThemes().size();
    }
  }
  
  /**
   * clock options are currently the same as number of themes
   * <p>
   * if paid content is shown,
   * it returns all available clock theme count.
   * if paid content is hidden,
   * only free clock themes are counted.
   */
  public int getClockThemeCount() {
    if (mIncludePurchasable == true) {
      return getAllClockThemeCount();
    } else {
      return getAllClockThemeCount() - getPurchasableClockThemes().size();
    }
  }
  
  /**
   * returns number of all available wallpaper themes,
   * regardless whether they are purchaseable.
   */
  public int getAllWallpaperThemeCount() {
    return (mWallpaperThemeList != null) ? mWallpaperThemeList.length : 0;
  }
  
  /**
   * returns number of all available clock themes,
   * regardless whether they are purchaseable.
   */
  public int getAllClockThemeCount() {
    return (mClockThemeList != null) ? mClockThemeList.length : 0;
  }
  
  /**
   * used in case if we want to draw list of all themes,
   * including themes which are paid.
   * This could be a useful case of pro widget, or
   * widget configuration window.
   */
  public Theme getWallpaperTheme(int index) {
    return getThemeByIndex(mWallpaperThemeList, index);
  }
  
  /**
   * used in case if we want to draw list of all themes,
   * including themes which are paid.
   * This could be a useful case of pro widget, or
   * widget configuration window.
   */
  public Theme getClockTheme(int index) {
    return getThemeByIndex(mClockThemeList,index);
  }
  
  /**
   * Returns null for an unknown id, or for a paid id while paid themes are hidden, which blocks
   * paid ids written into preferences by hand.
   */
  public Theme getWallpaperTheme(String themeId) {
    Theme theme = getThemeById(mWallpaperThemeList, themeId);
    if (theme != null && mIncludePurchasable == false) {
      if (!(TextUtils.isEmpty(theme.getProductId()))) {
        // by implementation rules, theme being found has 
        // productId defined.
        // This means, that theme is paid, and it is not
        // allowed to be used by free version users
        theme = null;
      }
    }
    return theme;
  }
  
  public Theme getClockTheme(String themeId) {
    Theme theme = getThemeById(mClockThemeList, themeId);
    if (theme != null && mIncludePurchasable == false) {
      if (!(TextUtils.isEmpty(theme.getProductId()))) {
        // by implementation rules, theme being found has 
        // productId defined.
        // This means, that theme is paid, and it is not
        // allowed to be used by free version users
        theme = null;
      }
    }
    return theme;
  }
  
  /**
   * Used to simplify retrieval of default theme object,
   * if only theme id is known
   */
  public Theme getDefaultWallpaperTheme() {
    // Index 0 is the default theme. Index access does not filter out paid themes, so slot 0 is
    // expected to be free.
    return getWallpaperTheme(0);
  }
  
  public Theme getDefaultClockTheme() {
    return getClockTheme(0);
  }

  /**
   * called when application is run on billing-supported device,
   * and thus specific themes can be made paid.
   */
  public void markThemesAsPurchasable(Map<String, String> themeId2ProductIdMap) {
    if (themeId2ProductIdMap == null || themeId2ProductIdMap.isEmpty()) {
      throw new IllegalArgumentException("argument can't be null or empty");
    }
    
    for (Map.Entry<String, String> entry : themeId2ProductIdMap.entrySet()) {
      // Lookup by id filters out themes that already have a product id while paid themes are
      // hidden, so re-marking only affects unmarked themes in that state.
      Theme theme = getClockTheme(entry.getKey()); // search by theme id
      if (theme == null) {
        theme = getWallpaperTheme(entry.getKey()); // might be on wp list
      }
      
      if (theme != null) {
        theme.setProductId(entry.getValue()); // set product id (can be null)
      }
    }
  }
  
  public List<Theme> getPurchasableClockThemes() {
    ArrayList<Theme> resultThemeList = new ArrayList<Theme>();
    if (mClockThemeList != null) {
      for (Theme theme : mClockThemeList) {
        if  (theme != null && !TextUtils.isEmpty(theme.getProductId())) {
          resultThemeList.add(theme);
        }
      }
    }
    return resultThemeList;
  }
  
  public List<Theme> getPurchasableWallpaperThemes() {
    ArrayList<Theme> resultThemeList = new ArrayList<Theme>();
    if (mWallpaperThemeList != null) {
      for (Theme theme : mWallpaperThemeList) {
        if  (theme != null && !TextUtils.isEmpty(theme.getProductId())) {
          resultThemeList.add(theme);
        }
      }
    }
    return resultThemeList;
  }
  
  /**
   * usually used to determine whether we can
   * offer user to update from free to paid version.
   */
  public boolean isPurchaseableThemesHidden() {
    return !mIncludePurchasable;
  }

  /**
   * Controls whether purchaseable themes are
   * reported by standard theme query methods, 
   * like getWallpaperThemeCount etc.
   */
  public void setIncludePurchaseableThemes(boolean show) {
    mIncludePurchasable = show;
  }

}
