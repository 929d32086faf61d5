/*
 * Checks the shared theme manager against test resources. setUp resets it, hides paid themes and
 * fills the clock and wallpaper lists, each with one bad entry. The tests then read counts and
 * look themes up by index and id.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.brilevan.clockwallpaperlib.example.ExampleWallpaperTheme;
import com.brilevan.sevenartlib.Theme;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * One instance serves every test, so anything a test changes carries over unless setUp resets
	 * it.
	 */
	private final ThemeManager mManager = ThemeManager.getInstance();
	private final Theme mClassic = new AnalogClockTheme(R.xml.clock_classic);
	private final Theme mOcean = new AnalogClockTheme(R.xml.clock_ocean);
	private final Theme mGold = new AnalogClockTheme(R.xml.clock_gold);
	private final Theme mNight = new ExampleWallpaperTheme("night");
	private final Theme mDawn = new ExampleWallpaperTheme("dawn");

	@Before
	public void setUp() {
		mManager.clear();
		// The paid-themes test turns inclusion on, so it is switched off again here before each
		// test.
		mManager.setIncludePurchaseableThemes(false);
		mManager.populateClockThemeList(mContext, new Theme[] {
			mClassic, new AnalogClockTheme(R.xml.clock_bad_number), mOcean, mGold });
		mManager.populateWallpaperThemeList(mContext, new Theme[] { mNight, new ExampleWallpaperTheme("nosuch"), mDawn });
	}

	@Test
	public void skipsBadThemesAndLooksUpByIndexAndId() {
		// Four clock and three wallpaper themes were given; dropping the bad entry in each leaves
		// 3 and 2.
		assertEquals(3, mManager.getClockThemeCount());
		assertEquals(2, mManager.getWallpaperThemeCount());
		// Indices follow the given order with the bad entry removed: classic 0, ocean 1, gold 2.
		assertSame(mOcean, mManager.getClockTheme(1));
		assertSame(mOcean, mManager.getClockTheme("ocean"));
		assertSame(mDawn, mManager.getWallpaperTheme("dawn"));
		assertNull(mManager.getClockTheme("nosuch"));
		// The first theme kept in each list is its default.
		assertSame(mClassic, mManager.getDefaultClockTheme());
		assertSame(mNight, mManager.getDefaultWallpaperTheme());
		try {
			// Three themes fill indices 0 to 2, so 3 is past the end.
			mManager.getClockTheme(3);
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void paidThemesAreHiddenUntilIncluded() {
		// Marking sets the product id on the theme object itself.
		mManager.markThemesAsPurchasable(Collections.singletonMap("gold", "gold_product"));

		assertEquals("gold_product", mGold.getProductId());
		// With paid themes hidden, the visible count drops from 3 to 2. The all-themes count and
		// the purchasable list still see gold.
		assertEquals(2, mManager.getClockThemeCount());
		assertEquals(3, mManager.getAllClockThemeCount());
		assertNull(mManager.getClockTheme("gold"));
		assertEquals(Collections.singletonList(mGold), mManager.getPurchasableClockThemes());
		assertTrue(mManager.isPurchaseableThemesHidden());

		mManager.setIncludePurchaseableThemes(true);
		assertEquals(3, mManager.getClockThemeCount());
		assertSame(mGold, mManager.getClockTheme("gold"));

		// Gold stays marked; once dawn is marked too, hiding paid themes leaves only night among
		// wallpapers.
		mManager.markThemesAsPurchasable(Collections.singletonMap("dawn", "dawn_product"));
		mManager.setIncludePurchaseableThemes(false);
		assertEquals(1, mManager.getWallpaperThemeCount());
		assertNull(mManager.getWallpaperTheme("dawn"));
	}

	@Test
	public void rejectsDuplicateIdsAndEmptyPaidMaps() {
		try {
			// Two themes built from the same clock XML share an id, so this population fails.
			mManager.populateClockThemeList(mContext, new Theme[] { mClassic, new AnalogClockTheme(R.xml.clock_classic) });
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			mManager.markThemesAsPurchasable(Collections.<String, String>emptyMap());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
