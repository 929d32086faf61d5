package com.brilevan.clockwallpaperlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.View;

import com.android.internal.view.BaseSurfaceHolder;
import com.brilevan.clockwallpaperlib.ClockWallpaper;
import com.brilevan.clockwallpaperlib.SelectClockView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The example's start. Robolectric is Android here; this class does Android's part and no more:
 * it runs the example wallpaper on a 480x800 surface, opens the screens a user reaches from it,
 * and saves each as a PNG in target/example. Run it with: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class ExampleHost {

	public static final int WIDTH = 480;
	public static final int HEIGHT = 800;
	private static final File OUT_DIR = new File("target/example");

	/** The wallpaper window's surface: its canvas draws into a bitmap. */
	public static class BitmapSurface extends Surface {
		public final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		public volatile int frames;

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/** Creates an engine of the service and gives it the surface, shown. */
	public static ClockWallpaper.ClockWallpaperEngine startEngine(ClockWallpaper service, BitmapSurface surface)
			throws ReflectiveOperationException {
		ClockWallpaper.ClockWallpaperEngine engine = (ClockWallpaper.ClockWallpaperEngine)service.onCreateEngine();
		BaseSurfaceHolder holder = (BaseSurfaceHolder)engine.getSurfaceHolder();
		holder.mSurface = surface;
		holder.setSurfaceFrameSize(WIDTH, HEIGHT);
		Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawingAllowed.setAccessible(true);
		drawingAllowed.setBoolean(engine, true);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** Takes the surface away and ends the engine. */
	public static void stopEngine(ClockWallpaper.ClockWallpaperEngine engine) {
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
	}

	/** Waits, for a few seconds at most, until the renderer has posted more frames. */
	public static void awaitFrames(BitmapSurface surface, int count) throws InterruptedException {
		int target = surface.frames + count;
		for (int i = 0; i < 500 && surface.frames < target; i++) {
			Thread.sleep(10);
		}
	}

	/** Runs the messages that background work posts to the main thread within the time given. */
	public static void awaitMainThreadWork(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
	}

	/** Starts each service that the activity asked for, as Android would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices(Activity activity) throws ClassNotFoundException {
		for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
			Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the activity that the intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> open(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>)Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The intent of the wallpaper chooser's settings button: the activity in the wallpaper's meta-data. */
	public static Intent settingsIntent(Context context) throws Exception {
		Intent wallpaper = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
		WallpaperInfo info = new WallpaperInfo(context,
				context.getPackageManager().resolveService(wallpaper, PackageManager.GET_META_DATA));
		return new Intent().setClassName(info.getPackageName(), info.getSettingsActivity());
	}

	/** The picker's clock surface: Android calls these when the surface exists. */
	public static SelectClockView showClockSurface(Activity picker) {
		SelectClockView view = picker.findViewById(com.brilevan.clockwallpaperlib.R.id.render_view);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		return view;
	}

	private static Bitmap drawWindow(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void save(Bitmap bitmap, String name) throws IOException {
		OUT_DIR.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(OUT_DIR, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + new File(OUT_DIR, name));
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the device's clock shows the time of day (Robolectric's stands still where it is set)
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

		// the live wallpaper on the home screen
		ClockWallpaper service = Robolectric.buildService(ExampleClockWallpaper.class).create().get();
		BitmapSurface surface = new BitmapSurface();
		ClockWallpaper.ClockWallpaperEngine engine = startEngine(service, surface);
		awaitFrames(surface, 2);
		Bitmap frame;
		synchronized (engine.getSurfaceHolder()) { // the renderer holds it while it draws a frame
			frame = surface.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		save(frame, "wallpaper.png");

		// its settings, from the wallpaper chooser; the online apps list is given a moment to arrive
		ActivityController<PreferenceActivity> settings = open(settingsIntent(context));
		awaitMainThreadWork(2000);
		save(drawWindow(settings.get()), "settings.png");

		// the clock picker, from its entry in the settings
		PreferenceScreen screen = settings.get().getPreferenceScreen();
		screen.findPreference("pref_key_selected_clock_theme").performClick(screen);
		ActivityController<Activity> picker = open(shadowOf(settings.get()).getNextStartedActivity());
		runStartedServices(picker.get());
		SelectClockView view = showClockSurface(picker.get());
		Bitmap pickerShot = drawWindow(picker.get());
		Canvas canvas = new Canvas(pickerShot);
		int[] location = new int[2];
		view.getLocationInWindow(location);
		canvas.translate(location[0], location[1]);
		canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
		view.getRenderer().getWallpaperTheme().renderBackground(canvas, 0);
		save(pickerShot, "clock_picker.png");
		picker.pause().stop().destroy();
		settings.pause().stop().destroy();

		// the info screen, as the launcher opens it
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		save(drawWindow(open(launch).get()), "info.png");

		stopEngine(engine);
		service.onDestroy();
	}
}
