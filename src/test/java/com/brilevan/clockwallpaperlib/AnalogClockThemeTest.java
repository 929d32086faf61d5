/*
 * Tests AnalogClockTheme's load cycle: loading once, skipping unchanged loads, reloading after a
 * resource id change, and releasing. Also tests that a failed load leaves the theme unloaded and
 * that AnalogClockThemeReader rejects malformed XML and mid-read errors. A last test covers hand
 * bitmaps cut out at screen density. failingAfterHourHand builds a context whose XML parser throws
 * partway through a theme, so the reader's error path runs with a valid resource.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class AnalogClockThemeTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void loadsOnceUntilForcedAndReleases() {
		AnalogClockTheme theme = new AnalogClockTheme(R.xml.clock_classic);
		assertTrue(theme.readBasicProperties(mContext));
		assertEquals("classic", theme.getThemeId());

		assertTrue(theme.loadResources(mContext));
		assertTrue(theme.resourcesAreLoaded());
		Bitmap[] loaded = theme.getBitmaps();
		assertEquals(200, theme.getDialSize());

		// nothing changed: the load is skipped
		assertTrue(theme.loadResources(mContext));
		// The same bitmap object proves the second load returned true without reloading.
		assertSame(loaded[0], theme.getBitmaps()[0]);

		// the same id changes nothing; a new one forces the next load
		theme.setResourceId(R.xml.clock_classic);
		assertFalse(theme.isResourcesUpdateNeeded(mContext));
		theme.setResourceId(R.xml.clock_ocean);
		assertTrue(theme.loadResources(mContext));
		// A new bitmap shows the changed id forced a real reload.
		assertNotSame(loaded[0], theme.getBitmaps()[0]);
		assertFalse(theme.isResourcesUpdateNeeded(mContext));

		theme.releaseResources();
		assertFalse(theme.resourcesAreLoaded());
		assertNull(theme.getBitmaps());
	}

	@Test
	public void failedLoadLeavesThemeNotLoaded() {
		AnalogClockTheme theme = new AnalogClockTheme(R.xml.clock_classic);
		assertTrue(theme.loadResources(mContext));

		theme.setResourceId(R.xml.clock_missing_dial);
		// A failed load after a good one leaves the theme unloaded, because AbstractTheme stores
		// the new result.
		assertFalse(theme.loadResources(mContext));
		assertFalse(theme.resourcesAreLoaded());
		// Unloaded means the next loadResources tries again.
		assertTrue(theme.isResourcesUpdateNeeded(mContext));

		// A theme built without a resource id has nothing to read, so its load fails.
		assertFalse(new AnalogClockTheme().loadResources(mContext));
	}

	@Test
	public void readerRejectsBadThemes() {
		assertFalse(new AnalogClockThemeReader().readTheme(mContext, R.xml.clock_no_id));
		assertFalse(new AnalogClockThemeReader().readTheme(mContext, R.xml.clock_no_second_hand));
		assertFalse(new AnalogClockThemeReader().readTheme(mContext, R.xml.clock_bad_number));
		assertFalse(new AnalogClockThemeReader().readTheme(mContext, R.xml.clock_missing_dial));
		assertFalse(new AnalogClockTheme(R.xml.clock_no_id).readBasicProperties(mContext));
		// An exception thrown while parsing makes readTheme return false instead of propagating.
		assertFalse(new AnalogClockThemeReader().readTheme(failingAfterHourHand(), R.xml.clock_classic));
	}

	/** The application, but reading a theme's XML fails once the hour hand has been read. */
	private Context failingAfterHourHand() {
		Resources res = mContext.getResources();
		// Shares the real assets, display metrics and configuration, so it resolves the same
		// resources; only getXml is changed.
		final Resources failing = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public XmlResourceParser getXml(int id) {
				final XmlResourceParser xml = super.getXml(id);
				// The dynamic proxy forwards every parser call unchanged, except next() while the
				// parser sits on an hour-hand tag.
				return (XmlResourceParser)Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { XmlResourceParser.class }, (proxy, method, args) -> {
							if (method.getName().equals("next") && "hour-hand".equals(xml.getName())) {
								throw new XmlPullParserException("read failed");
							}
							return method.invoke(xml, args);
						});
			}
		};
		// Only getResources is overridden; everything else comes from the application.
		return new ContextWrapper(mContext) {
			@Override
			public Resources getResources() {
				return failing;
			}
		};
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void handsAreCutOutScaledByDensity() {
		AnalogClockThemeReader reader = new AnalogClockThemeReader();
		assertTrue(reader.readTheme(mContext, R.xml.clock_classic));
		// At hdpi each dp is 1.5 px. The hour hand is 8×1.5 = 12 by 60×1.5 = 90 px, the minute
		// hand 6×1.5 = 9 px wide, and the pivot (4, 54) dp lands at (6, 81).
		Bitmap[] bitmaps = reader.createBitmaps();

		// drawable-hdpi/clock_hands is that image at 1.5 times the size; hour hand: 8x60 dp from (0, 0), minute hand: 6x85 dp from (12, 0)
		assertEquals(12, bitmaps[1].getWidth());
		assertEquals(90, bitmaps[1].getHeight());
		assertEquals(9, bitmaps[2].getWidth());
		assertEquals(0xff1e3ca0, bitmaps[2].getPixel(4, 10));
		// pivot (4, 54) dp
		assertEquals(6, reader.getHourCenterPoint().x);
		assertEquals(81, reader.getHourCenterPoint().y);
	}
}
