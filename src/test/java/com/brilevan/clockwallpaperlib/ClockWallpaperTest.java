/*
 * Robolectric tests that start the example clock wallpaper's engine on a 480x800 bitmap surface
 * through ExampleHost, wait for frames, and then read pixel colours at known points to tell which
 * wallpaper theme, clock theme and hands were drawn. The shared default preferences carry every
 * setting: a test writes a key and waits for frames so the running renderer picks it up. setUp
 * clears the ThemeManager singleton and the recorded events, and fixes the clock at 03:00 so the
 * hands land in known places. RecordingWallpaper's night theme adds each offset, touch and release
 * that reaches it to a static list.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.brilevan.clockwallpaperlib.example.ExampleClockWallpaper;
import com.brilevan.clockwallpaperlib.example.ExampleHost;
import com.brilevan.clockwallpaperlib.example.ExampleHost.BitmapSurface;
import com.brilevan.clockwallpaperlib.example.ExampleWallpaperTheme;
import com.brilevan.sevenartlib.Theme;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWallpaperTest {

	/**
	 * These are the exact colours the example themes paint, and assertEquals compares them to
	 * whole pixel values, so any palette change in the example themes must be copied here.
	 */
	static final int NIGHT = Color.rgb(27, 40, 69);
	static final int DAWN = Color.rgb(224, 122, 95);
	static final int CLASSIC_DIAL = Color.rgb(245, 236, 210);
	static final int OCEAN_DIAL = Color.rgb(160, 210, 240);
	static final int HOUR_HAND = Color.rgb(20, 20, 20);
	static final int MINUTE_HAND = Color.rgb(30, 60, 160);
	// the dial's centre on the 480x800 surface
	static final int CX = 240;
	static final int CY = 400;

	/** The example wallpaper, its night theme noting what reaches it. */
	public static class RecordingWallpaper extends ExampleClockWallpaper {
		/**
		 * The list is static because the anonymous theme inside buildWallpaperThemeList has no
		 * other shared place to write, so setUp must clear it before each test.
		 */
		static final List<String> events = new ArrayList<String>();

		@Override
		protected Theme[] buildWallpaperThemeList() {
			// Night comes first in the list, and the touch and release tests expect it to be the
			// theme drawn at start, with dawn as the only other choice.
			return new Theme[] { new ExampleWallpaperTheme("night") {
				@Override
				public void onBackgroundOffsetsChanged(float x, float y, float xStep, float yStep) {
					// Super runs first so the example theme still handles the offset, and the
					// event is recorded only after it returns.
					super.onBackgroundOffsetsChanged(x, y, xStep, yStep);
					events.add("offset " + x);
				}

				@Override
				public synchronized void releaseResources() {
					super.releaseResources();
					events.add("release");
				}

				@Override
				public void onTouchDown(float x, float y) {
					// The touch handlers do not call super and only record the call; the float
					// coordinates print with a decimal point, so a down at (10, 20) becomes "down
					// 10.0,20.0".
					events.add("down " + x + "," + y);
				}

				@Override
				public void onTouchMove(float x, float y) {
					events.add("move " + x + "," + y);
				}

				@Override
				public void onTouchUp(float x, float y) {
					events.add("up " + x + "," + y);
				}
			}, new ExampleWallpaperTheme("dawn") };
		}
	}

	private BitmapSurface mSurface = new BitmapSurface();
	private ClockWallpaper.ClockWallpaperEngine mEngine;

	@Before
	public void setUp() {
		// ThemeManager is a singleton that outlives a test, so it is emptied and purchaseable
		// themes are turned off for every test to start from the same theme list.
		ThemeManager.getInstance().clear();
		ThemeManager.getInstance().setIncludePurchaseableThemes(false);
		RecordingWallpaper.events.clear();
		// 03:00:00: the hour hand points right, minute and second hands up
		SystemClock.setCurrentTimeMillis(3 * 3600 * 1000L);
	}

	@After
	public void tearDown() {
		// The renderer's isAlive check skips an engine that a test has already ended, as
		// destroyingTheSurfaceEndsTheRenderer does.
		if (mEngine != null && mEngine.getRenderer().isAlive()) {
			ExampleHost.stopEngine(mEngine);
		}
	}

	private void start(Class<? extends ClockWallpaper> type) throws Exception {
		mEngine = ExampleHost.startEngine(Robolectric.buildService(type).create().get(), mSurface);
		// Two frames are awaited so the bitmap holds a finished frame before any pixel is read.
		ExampleHost.awaitFrames(mSurface, 2);
	}

	static SharedPreferences preferences() {
		// These are the same default preferences the wallpaper and the other test classes read and
		// write.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Read under the holder's lock, which the renderer holds while it draws a frame. */
	private int pixel(int x, int y) {
		synchronized (mEngine.getSurfaceHolder()) {
			return mSurface.bitmap.getPixel(x, y);
		}
	}

	private void write(String key, Object value) throws InterruptedException {
		SharedPreferences.Editor editor = preferences().edit();
		// Only Boolean and String values are handled; any other type fails at the String cast with
		// a ClassCastException.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean)value);
		} else {
			editor.putString(key, (String)value);
		}
		// commit writes synchronously, and the two frames awaited next give the renderer time to
		// draw with the new value.
		editor.commit();
		ExampleHost.awaitFrames(mSurface, 2);
	}

	@Test
	public void drawsDefaultThemesWithClockCentredAtCurrentTime() throws Exception {
		start(ExampleClockWallpaper.class);

		// The far corner shows the background, and the dial's edge lies between 80 and 110 px
		// below the centre; at 03:00 the hour hand lies along the right side and the minute hand
		// up, while the point 40 px left of centre shows plain dial.
		assertEquals(NIGHT, pixel(10, 10));
		assertEquals(CLASSIC_DIAL, pixel(CX, CY + 80));
		assertEquals(NIGHT, pixel(CX, CY + 110));
		assertEquals(HOUR_HAND, pixel(CX + 40, CY));
		assertEquals(MINUTE_HAND, pixel(CX - 3, CY - 70));
		assertEquals(CLASSIC_DIAL, pixel(CX - 40, CY));
	}

	@Test
	public void savedSettingsChangeWhatTheRunningWallpaperDraws() throws Exception {
		start(ExampleClockWallpaper.class);

		write(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY, "dawn");
		assertEquals(DAWN, pixel(10, 10));

		write(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, "ocean");
		assertEquals(OCEAN_DIAL, pixel(CX, CY + 80));

		// The key is written as a literal; with false the dial area shows the dawn background.
		write("pref_key_show_clock", false);
		assertEquals(DAWN, pixel(CX, CY + 80));
		write("pref_key_show_clock", true);
		assertEquals(OCEAN_DIAL, pixel(CX, CY + 80));
	}

	@Test
	public void startsWithTheSavedThemes() throws Exception {
		// The themes are saved before the engine starts, so they have to be read at start rather
		// than through a change.
		preferences().edit()
				.putString(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY, "dawn")
				.putString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, "ocean").commit();
		start(ExampleClockWallpaper.class);

		assertEquals(DAWN, pixel(10, 10));
		assertEquals(OCEAN_DIAL, pixel(CX, CY + 80));
	}

	@Test
	public void paidClockIsNotDrawnWithoutBilling() throws Exception {
		start(ExampleClockWallpaper.class);

		write(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, ExampleClockWallpaper.PAID_CLOCK_THEME_ID);
		// With purchaseable themes turned off, the paid id does not take effect and the classic
		// dial stays.
		assertEquals(CLASSIC_DIAL, pixel(CX, CY + 80));
	}

	@Test
	public void aThemeThatAnotherEngineDrawsStaysLoaded() throws Exception {
		// One service hosts two engines, a preview and the home screen one, and both start on the
		// night theme.
		ClockWallpaper service = Robolectric.buildService(RecordingWallpaper.class).create().get();
		ClockWallpaper.ClockWallpaperEngine preview = ExampleHost.startEngine(service, new BitmapSurface());
		mEngine = ExampleHost.startEngine(service, mSurface);

		// the preview's surface changes while the home screen engine draws the same night theme
		preview.onSurfaceChanged(preview.getSurfaceHolder(), PixelFormat.RGBA_8888, 400, 600);
		assertFalse(RecordingWallpaper.events.contains("release"));

		// once both engines have left it, it is released
		write(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY, "dawn");
		assertTrue(RecordingWallpaper.events.contains("release"));
		ExampleHost.stopEngine(preview);
	}

	@Test
	public void hidingPausesAndShowingResumesTheRenderer() throws Exception {
		start(ExampleClockWallpaper.class);

		mEngine.onVisibilityChanged(false);
		Thread.sleep(100); // the frame under way is finished
		int frames = mSurface.frames;
		Thread.sleep(200);
		// No new frames over 200 ms shows the renderer drew nothing while hidden.
		assertEquals(frames, mSurface.frames);

		mEngine.onVisibilityChanged(true);
		ExampleHost.awaitFrames(mSurface, 3);
		assertTrue(mSurface.frames >= frames + 3);
	}

	@Test
	public void touchesAndOffsetReachTheWallpaperTheme() throws Exception {
		start(RecordingWallpaper.class);

		// The expected event is "offset 0.5", so only the x offset is recorded.
		mEngine.onOffsetsChanged(0.5f, 0.25f, 0.5f, 0.5f, 100, 100);
		mEngine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		mEngine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 21, 0));
		mEngine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
		// The cancel event appears nowhere in the expected list, so it reaches none of the three
		// touch handlers.
		mEngine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 13, 23, 0));

		assertEquals("[offset 0.5, down 10.0,20.0, move 11.0,21.0, up 12.0,22.0]", RecordingWallpaper.events.toString());
	}

	@Test
	public void destroyingTheSurfaceEndsTheRenderer() throws Exception {
		start(ExampleClockWallpaper.class);
		ClockWallpaperRenderer renderer = mEngine.getRenderer();

		mEngine.onSurfaceDestroyed(mEngine.getSurfaceHolder());
		assertFalse(renderer.isAlive());
	}

	@Test
	public void pageViewsAndEventsGoToTheTracker() throws Exception {
		// The log is cleared so that only hits sent during this test's start are searched.
		ShadowLog.clear();
		start(ExampleClockWallpaper.class);

		List<String> hits = new ArrayList<String>();
		// The tracker's hits are read back from the log lines under its tag: the set-theme event,
		// the home screen page view and the first-start event.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			hits.add(item.msg);
		}
		assertTrue(hits.toString(), hits.contains("UA-00000000-0 event Themes/SetTheme/night/0"));
		assertTrue(hits.toString(), hits.contains("UA-00000000-0 page /wallpaperOnHomeScreen"));
		assertTrue(hits.toString(), hits.contains("UA-00000000-0 event General/FirstStart/FirstStart/0"));
	}
}
