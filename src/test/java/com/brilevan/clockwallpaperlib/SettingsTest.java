/*
 * Robolectric tests of the wallpaper's settings screen: its categories, preference clicks that
 * reach the running engine or start activities, the extender hooks, and the recommended apps list
 * refreshed from an online XML descriptor. setUp starts a loopback HttpServer on a free port that
 * serves mServedList at /rec_apps.xml after a one-second delay, or 404 when the field is null.
 * LocalSettings points the screen at that server through a static descriptor and supplies a static
 * extender, both reset in setUp. Waits on main-thread work let the delayed answer arrive before
 * the list is checked.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import com.brilevan.clockwallpaperlib.example.ExampleClockWallpaper;
import com.brilevan.clockwallpaperlib.example.ExampleHost;
import com.brilevan.clockwallpaperlib.example.ExampleSettingsActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The closing tag is left off so that tests can append more apps, a broken tail or just
	 * "</apps>".
	 */
	static final String THREE_APPS = "<apps>"
			+ "<app package=\"com.example.moonphase\" title=\"Moon Phase\" description=\"d\"/>"
			+ "<app package=\"com.example.worldclock\" title=\"World Clock\" description=\"d\"/>"
			+ "<app package=\"com.example.stopwatch\" title=\"Stopwatch\" description=\"d\"/>";

	/** The example's settings with the online list on this test's server and an extender. */
	public static class LocalSettings extends ExampleSettingsActivity {
		/**
		 * These are static because Robolectric builds the activity itself, so the test has no
		 * other way to pass them in.
		 */
		static String sDescriptor;
		static PreferenceActivityExtender sExtender;

		@Override
		protected String getRecommendedAppsDescriptor() {
			return sDescriptor;
		}

		@Override
		protected PreferenceActivityExtender createExtender() {
			return sExtender;
		}
	}

	private HttpServer mServer;
	private String mServedList;
	private ClockWallpaper.ClockWallpaperEngine mEngine;

	@Before
	public void setUp() throws Exception {
		ThemeManager.getInstance().clear();
		ThemeManager.getInstance().setIncludePurchaseableThemes(false);
		Robolectric.buildService(ExampleClockWallpaper.class).create().get().onCreateEngine();

		// Port 0 lets the system choose a free port, which the descriptor reads back below.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/rec_apps.xml", exchange -> {
			try {
				Thread.sleep(1000); // the answer comes after the screen is set up
			} catch (InterruptedException e) {
			}
			if (mServedList == null) {
				// -1 as the length means the 404 is sent without a body.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = mServedList.getBytes("UTF-8");
			// The length is the UTF-8 byte count, which is what the header needs.
			exchange.sendResponseHeaders(200, body.length);
			// Closing the body stream ends the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
		LocalSettings.sDescriptor = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/rec_apps.xml";
		LocalSettings.sExtender = null;
	}

	@After
	public void tearDown() {
		if (mEngine != null) {
			ExampleHost.stopEngine(mEngine);
		}
		// stop(0) shuts the server down without waiting for exchanges still running.
		mServer.stop(0);
	}

	private static List<String> titles(PreferenceCategory category) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < category.getPreferenceCount(); i++) {
			// String.valueOf turns a missing title into "null" rather than throwing.
			titles.add(String.valueOf(category.getPreference(i).getTitle()));
		}
		return titles;
	}

	private static PreferenceCategory category(Activity settings, int index) {
		// Index 0 is Themes, 1 is recommended apps or the extender's category, and 2 is About.
		return (PreferenceCategory)((ExampleSettingsActivity)settings).getPreferenceScreen().getPreference(index);
	}

	private static void click(Activity settings, String key) {
		PreferenceScreen screen = ((ExampleSettingsActivity)settings).getPreferenceScreen();
		// performClick runs what a tap would do: open a list dialog, toggle a box or start an
		// activity.
		screen.findPreference(key).performClick(screen);
	}

	@Test
	public void showsThemesRecommendedAppsAndAbout() {
		mServedList = THREE_APPS + "</apps>";
		// The asserts run right after setup, before any delayed server answer, so the three apps
		// come from the list the screen starts with.
		ExampleSettingsActivity settings = Robolectric.buildActivity(ExampleSettingsActivity.class).setup().get();

		assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
		assertEquals("Themes", category(settings, 0).getTitle());
		assertEquals("[Clock, Wallpaper theme, Show clock]", titles(category(settings, 0)).toString());
		assertEquals("Recommended apps", category(settings, 1).getTitle());
		assertEquals("[Moon Phase, World Clock, Stopwatch]", titles(category(settings, 1)).toString());
		assertEquals("[About]", titles(category(settings, 2)).toString());
	}

	@Test
	public void themeListAndShowClockBoxReachTheRunningWallpaper() throws Exception {
		mEngine = ExampleHost.startEngine(
				Robolectric.buildService(ExampleClockWallpaper.class).create().get(), new ExampleHost.BitmapSurface());
		mServedList = THREE_APPS + "</apps>";
		Activity settings = Robolectric.buildActivity(LocalSettings.class).setup().get();

		click(settings, ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// Item 1 in the wallpaper theme list is dawn.
		shadowOf(dialog).clickOnItem(1);
		// the dismissal that the click posts to the dialog's next frame, which Robolectric never draws
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("dawn", ClockWallpaperTest.preferences().getString(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY, null));
		assertEquals("dawn", mEngine.getRenderer().getWallpaperTheme().getThemeId());

		click(settings, "pref_key_show_clock");
		// This is checked straight after the click with no wait, so the renderer's flag changes as
		// the preference is written.
		assertFalse(mEngine.getRenderer().isShowClockEnabled());
		click(settings, "pref_key_show_clock");
		assertTrue(mEngine.getRenderer().isShowClockEnabled());
	}

	@Test
	public void entriesOpenTheClockPickerAndTheShortInfo() {
		mServedList = THREE_APPS + "</apps>";
		Activity settings = Robolectric.buildActivity(LocalSettings.class).setup().get();

		click(settings, ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY);
		assertEquals(SelectClockThemeActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		click(settings, "pref_key_about");
		Intent about = shadowOf(settings).getNextStartedActivity();
		// Info is built from the intent that the About entry started, which carries the short
		// text.
		Activity info = Robolectric.buildActivity(Info.class, about).setup().get();
		assertEquals("About", info.getTitle());
		assertEquals(settings.getString(R.string.info_text_short),
				((TextView)info.findViewById(R.id.text_hint)).getText().toString());
	}

	@Test
	public void launcherOpensTheLongInfo() throws Exception {
		// The app's launch intent opens Info with the long how-to text.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity info = ExampleHost.open(launch).get();

		assertEquals("How to set the live wallpaper", info.getTitle());
		assertTrue(((TextView)info.findViewById(R.id.text_hint)).getText().toString().startsWith("To use this live wallpaper"));
	}

	@Test
	public void extenderGetsItsCategoryAndHearsEveryChange() {
		final List<String> heard = new ArrayList<String>();
		LocalSettings.sExtender = new PreferenceActivityExtender() {
			public void buildPreferenceList(PreferenceCategory category) {
				CheckBoxPreference box = new CheckBoxPreference(category.getContext());
				box.setKey("pref_key_extra");
				box.setTitle("Extra");
				category.addPreference(box);
			}

			public void onPreferenceChanged(PreferenceCategory category, SharedPreferences preferences, String key) {
				// Each change is recorded with the title of the category's first preference, so
				// both the extender's own key and the show clock key must come through.
				heard.add(category.getPreference(0).getTitle() + " " + key);
			}
		};
		mServedList = THREE_APPS + "</apps>";
		Activity settings = Robolectric.buildActivity(LocalSettings.class).setup().get();

		assertEquals("[Extra]", titles(category(settings, 1)).toString());
		click(settings, "pref_key_extra");
		click(settings, "pref_key_show_clock");
		assertEquals("[Extra pref_key_extra, Extra pref_key_show_clock]", heard.toString());
	}

	@Test
	public void onlineListWithNewAppsRebuildsTheCategory() throws Exception {
		mServedList = THREE_APPS + "<app package=\"com.example.sunrise\" title=\"Sunrise\" description=\"d\"/></apps>";
		Activity settings = Robolectric.buildActivity(LocalSettings.class).setup().get();

		// The server answers after a one-second delay, so main-thread work is awaited for up to 5
		// s before the list is read.
		ExampleHost.awaitMainThreadWork(5000);
		assertEquals("[Moon Phase, World Clock, Stopwatch, Sunrise]", titles(category(settings, 1)).toString());
	}

	@Test
	public void onlineListWithNothingNewOrFailingKeepsTheList() throws Exception {
		// A known package under a new title brings nothing new, so the list and its old titles
		// stay.
		mServedList = "<apps><app package=\"com.example.stopwatch\" title=\"Renamed\" description=\"d\"/></apps>";
		Activity settings = Robolectric.buildActivity(LocalSettings.class).setup().get();
		ExampleHost.awaitMainThreadWork(5000);
		assertEquals("[Moon Phase, World Clock, Stopwatch]", titles(category(settings, 1)).toString());

		// The XML is cut off inside a tag, so parsing fails and the list is kept.
		mServedList = THREE_APPS + "<app package=";
		settings = Robolectric.buildActivity(LocalSettings.class).setup().get();
		ExampleHost.awaitMainThreadWork(5000);
		assertEquals("[Moon Phase, World Clock, Stopwatch]", titles(category(settings, 1)).toString());

		// A null list makes the server answer 404.
		mServedList = null;
		settings = Robolectric.buildActivity(LocalSettings.class).setup().get();
		ExampleHost.awaitMainThreadWork(5000);
		assertEquals("[Moon Phase, World Clock, Stopwatch]", titles(category(settings, 1)).toString());
	}

	@Test
	public void noSyncResultAfterTheScreenIsGone() throws Exception {
		mServedList = THREE_APPS + "<app package=\"com.example.sunrise\" title=\"Sunrise\" description=\"d\"/></apps>";
		ActivityController<LocalSettings> controller = Robolectric.buildActivity(LocalSettings.class).setup();
		// The screen is destroyed well before the server's one-second delay ends.
		controller.pause().stop().destroy();

		// The 500 ms sleep plus the 500 ms wait span the server's delay, and the category must
		// still hold three apps.
		Thread.sleep(500);
		ExampleHost.awaitMainThreadWork(500);
		assertEquals(3, category(controller.get(), 1).getPreferenceCount());
	}

	@Test
	public void recommendedAppOpensItsStorePage() {
		mServedList = THREE_APPS + "</apps>";
		ExampleSettingsActivity settings = Robolectric.buildActivity(LocalSettings.class).setup().get();

		// The second app in the list is World Clock.
		category(settings, 1).getPreference(1).performClick(settings.getPreferenceScreen());
		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store page is a market details URI naming the app's package.
		assertEquals("market://details?id=com.example.worldclock", store.getDataString());
	}
}
