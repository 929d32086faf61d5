/*
 * Checks how the wallpaper theme reader loads a theme's title, description and background from
 * resources named by a prefix. It also checks what a failed read leaves behind. One reader is
 * reused across reads within a test.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperThemeReaderTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final WallpaperThemeReader mReader = new WallpaperThemeReader();

	@Test
	public void findsTitleDescriptionAndBackgroundByPrefix() {
		assertTrue(mReader.readTheme(mContext, "night"));
		assertEquals("Night", mReader.getThemeTitle());
		assertEquals("A dark blue sky", mReader.getThemeDescription());
		// With no rect, the background is used whole, 960 wide.
		assertNull(mReader.getBackgroundRect());
		assertEquals(960, mReader.createBackgroundBitmap().getWidth());

		// a string may name the background
		assertTrue(mReader.readTheme(mContext, "alias"));
		assertEquals(1000, mReader.createBackgroundBitmap().getWidth());
	}

	@Test
	public void cropsTheBackgroundToItsRect() {
		assertTrue(mReader.readTheme(mContext, "dawn"));
		Bitmap background = mReader.createBackgroundBitmap();
		// Dawn's background is cropped to its rect, giving 960 by 800.
		assertEquals(960, background.getWidth());
		assertEquals(800, background.getHeight());
	}

	@Test
	public void failsWithoutTitleOrWithABadRect() {
		// A prefix without a title fails both the basic and the full read.
		assertFalse(mReader.readThemeBasicProperties(mContext, "nosuch"));
		assertFalse(mReader.readTheme(mContext, "nosuch"));
		assertNull(mReader.createBackgroundBitmap());

		// Dawn is read first, so a background exists when the next read fails.
		assertTrue(mReader.readTheme(mContext, "dawn"));
		assertFalse(mReader.readTheme(mContext, "badrect"));
		// the background read before stays
		assertEquals(960, mReader.createBackgroundBitmap().getWidth());
	}
}
