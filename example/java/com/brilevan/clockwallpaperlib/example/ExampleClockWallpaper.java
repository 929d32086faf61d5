/*
 * Hands ClockWallpaper its two theme lists and, once they are loaded, marks one clock theme as
 * paid by mapping its theme id to a store product id through ThemeManager. The wallpaper themes
 * are resource prefixes; the clocks are XML resources.
 */
package com.brilevan.clockwallpaperlib.example;

import com.brilevan.clockwallpaperlib.AnalogClockTheme;
import com.brilevan.clockwallpaperlib.ClockWallpaper;
import com.brilevan.clockwallpaperlib.ThemeManager;
import com.brilevan.sevenartlib.Theme;

import java.util.Collections;

/**
 * The example's live wallpaper: two wallpaper themes and three clocks, the third of them paid.
 */
public class ExampleClockWallpaper extends ClockWallpaper {

	/**
	 * Key of the map passed to markThemesAsPurchasable, paired with PAID_CLOCK_PRODUCT_ID below.
	 */
	public static final String PAID_CLOCK_THEME_ID = "gold";
	public static final String PAID_CLOCK_PRODUCT_ID = "com.brilevan.clockwallpaperlib.example.gold_clock";

	@Override
	protected Theme[] buildWallpaperThemeList() {
		// Each prefix names the theme's resources and also becomes its theme id, since
		// ExampleWallpaperTheme.getThemeId returns it.
		return new Theme[] { new ExampleWallpaperTheme("night"), new ExampleWallpaperTheme("dawn") };
	}

	@Override
	protected Theme[] buildClockThemeList() {
		return new Theme[] {
			new AnalogClockTheme(R.xml.clock_classic),
			new AnalogClockTheme(R.xml.clock_ocean),
			new AnalogClockTheme(R.xml.clock_gold) };
	}

	@Override
	protected void onThemeListLoaded() {
		// The one-entry map marks only the theme with id "gold" as purchasable.
		ThemeManager.getInstance().markThemesAsPurchasable(
				Collections.singletonMap(PAID_CLOCK_THEME_ID, PAID_CLOCK_PRODUCT_ID));
	}
}
