/*
 * Robolectric tests of the clock theme picker and its billing flow. Each test opens
 * SelectClockThemeActivity, optionally runs the services it started, takes the ClockSelectionTheme
 * from the picker's render surface and waits for its cache update; slides between clocks are moved
 * forward by drawing frames by hand. Billing answers come from Store, which tests replace with
 * PaidStore and tearDown resets, and they arrive on the main looper, which tests idle or step one
 * task at a time. setUp clears ThemeManager and creates an engine of the example wallpaper before
 * any picker opens.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.Button;

import com.android.vending.billing.Store;
import com.brilevan.clockwallpaperlib.example.ExampleClockWallpaper;
import com.brilevan.clockwallpaperlib.example.ExampleHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectClockThemeActivityTest {

	/** A store that answers paid, as only tests may make it. */
	static class PaidStore extends Store {
		/**
		 * Setting this to false makes the store report billing as unsupported.
		 */
		boolean mSupported = true;
		/**
		 * When null, restoring yields no transactions; otherwise it yields one transaction for the
		 * paid product in this state, such as "REFUNDED".
		 */
		String mRestoredState;

		@Override
		public boolean isBillingSupported() {
			return mSupported;
		}

		@Override
		public Transaction purchase(String productId) {
			// Every purchase is answered as PURCHASED under a fresh order id.
			return new Transaction(nextOrderId(), productId, "PURCHASED", 0, null);
		}

		@Override
		public List<Transaction> restoreTransactions() {
			return mRestoredState == null ? Collections.<Transaction>emptyList() : Collections.singletonList(
					new Transaction(nextOrderId(), ExampleClockWallpaper.PAID_CLOCK_PRODUCT_ID, mRestoredState, 0, null));
		}
	}

	/**
	 * Every opened picker is kept here, since a test may open more than one, so that tearDown can
	 * destroy each picker still alive.
	 */
	private final List<ActivityController<SelectClockThemeActivity>> mOpened = new ArrayList<>();
	private ClockWallpaper.ClockWallpaperEngine mEngine;
	private SelectClockThemeActivity mPicker;
	private ClockSelectionTheme mTheme;

	@Before
	public void setUp() {
		ThemeManager.getInstance().clear();
		ThemeManager.getInstance().setIncludePurchaseableThemes(false);
		// The engine is created but never started; the picker's theme counts rely on what this
		// sets up.
		Robolectric.buildService(ExampleClockWallpaper.class).create().get().onCreateEngine();
	}

	@After
	public void tearDown() {
		for (ActivityController<SelectClockThemeActivity> controller : mOpened) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		if (mEngine != null) {
			ExampleHost.stopEngine(mEngine);
		}
		// The default store is put back so that a PaidStore does not carry over into the next
		// test.
		Store.set(new Store());
	}

	/** Opens the picker and gives it its surface; with billing, Android runs the billing service. */
	private void open(boolean runBilling) throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist
		// afterwards.
		ActivityController<SelectClockThemeActivity> controller = Robolectric.buildActivity(SelectClockThemeActivity.class).setup();
		mOpened.add(controller);
		mPicker = controller.get();
		if (runBilling) {
			ExampleHost.runStartedServices(mPicker);
		}
		// The picker draws through a renderer whose wallpaper theme is the ClockSelectionTheme, so
		// every check on labels and slides goes through this object.
		mTheme = (ClockSelectionTheme)ExampleHost.showClockSurface(mPicker).getRenderer().getWallpaperTheme();
		awaitCache();
	}

	private void awaitCache() throws InterruptedException {
		// The wait is at most 300 × 10 ms, about 3 s, idling the main looper each turn so results
		// posted there are run; on timeout it ends without failing, and the later asserts fail
		// instead.
		for (int i = 0; i < 300 && mTheme.isUpdatingCache(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Bitmap frame() {
		// The frame is drawn by the test itself, not the renderer thread, which is also what moves
		// a running slide forward.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		mTheme.renderBackground(new Canvas(bitmap), 20);
		return bitmap;
	}

	private void click(int id) {
		mPicker.findViewById(id).performClick();
	}

	/** Clicks next or prev and draws until the clock has slid in. */
	private void slide(int id) throws InterruptedException {
		click(id);
		// At most 100 frames are drawn; each one moves the slide forward until the theme reports
		// that the switch is over.
		for (int i = 0; i < 100 && mTheme.isAnimatingClockSwitch(); i++) {
			frame();
		}
		// Once the slide ends, the main looper runs whatever it posted, and the cache update is
		// awaited before the next click.
		shadowOf(Looper.getMainLooper()).idle();
		awaitCache();
	}

	private Button selectButton() {
		return (Button)mPicker.findViewById(R.id.select_button);
	}

	@Test
	public void drawsSelectedWallpaperWithTheClockCentredAndItsNumber() throws Exception {
		ClockWallpaperTest.preferences().edit().putString(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY, "dawn").commit();
		open(false);

		// Without billing, two clocks are offered, classic and ocean, and the first one is shown.
		assertEquals("1 of 2", mTheme.getNumberLabelText());
		Bitmap frame = frame();
		int width = mPicker.findViewById(R.id.render_view).getWidth();
		int height = mPicker.findViewById(R.id.render_view).getHeight();
		// The clock's top-left corner sits 100 px to the left of and above the render view's
		// centre.
		assertEquals(width / 2 - 100, mTheme.getClockRenderPosition().x);
		assertEquals(height / 2 - 100, mTheme.getClockRenderPosition().y);
		assertEquals(ClockWallpaperTest.DAWN, frame.getPixel(5, height - 5));
		assertEquals(ClockWallpaperTest.CLASSIC_DIAL, frame.getPixel(width / 2, height / 2 + 80));
		// the label's dark background in the top right corner
		assertTrue(Integer.toHexString(frame.getPixel(width - 20, 20)), (frame.getPixel(width - 20, 20) & 0xff) < 80);
	}

	@Test
	public void nextAndPrevSlideIgnoreClicksWhileBusyAndStopAtTheEnds() throws Exception {
		open(false);
		// The first clock has nothing before it, so prev starts disabled.
		assertFalse(mPicker.findViewById(R.id.prev_button).isEnabled());

		click(R.id.next_button);
		assertTrue(mTheme.isAnimatingClockSwitch());
		// The prev click during the slide is ignored, so the target index stays 1.
		click(R.id.prev_button);
		assertEquals(1, mTheme.getNewThemeIndex());
		for (int i = 0; i < 100 && mTheme.isAnimatingClockSwitch(); i++) {
			frame();
		}
		// the switch is done, the cache update is not: a click now is ignored
		assertTrue(mTheme.isUpdatingCache());
		click(R.id.prev_button);
		assertFalse(mTheme.isAnimatingClockSwitch());
		shadowOf(Looper.getMainLooper()).idle();
		awaitCache();

		assertEquals("2 of 2", mTheme.getNumberLabelText());
		assertEquals("ocean", mTheme.getCurrentTheme().getThemeId());
		assertFalse(mPicker.findViewById(R.id.next_button).isEnabled());
		assertTrue(mPicker.findViewById(R.id.prev_button).isEnabled());

		slide(R.id.prev_button);
		assertEquals("1 of 2", mTheme.getNumberLabelText());
	}

	@Test
	public void selectSavesClosesAndTheWallpaperDrawsIt() throws Exception {
		mEngine = ExampleHost.startEngine(Robolectric.buildService(ExampleClockWallpaper.class).create().get(),
				new ExampleHost.BitmapSurface());
		open(false);
		slide(R.id.next_button);

		click(R.id.select_button);
		// Select saves the shown clock under the clock theme key before the picker finishes.
		assertEquals("ocean", ClockWallpaperTest.preferences().getString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, null));
		assertTrue(mPicker.isFinishing());
		// The running engine draws ocean right after the click, without waiting for a frame.
		assertEquals("ocean", mEngine.getRenderer().getClockTheme().getThemeId());
	}

	@Test
	public void paidThemeIsOfferedForSaleOnceBillingIsSupported() throws Exception {
		open(true);
		// With billing run, the paid clock is offered as a third choice.
		assertEquals("1 of 3", mTheme.getNumberLabelText());
		slide(R.id.next_button);
		slide(R.id.next_button);

		assertEquals(ExampleClockWallpaper.PAID_CLOCK_THEME_ID, mTheme.getCurrentTheme().getThemeId());
		assertEquals("Buy", selectButton().getText().toString());
		assertTrue(selectButton().isEnabled());
	}

	@Test
	public void buyShowsPurchasingUntilTheUnpaidAnswerComes() throws Exception {
		open(true);
		slide(R.id.next_button);
		slide(R.id.next_button);

		click(R.id.select_button);
		Intent purchase = shadowOf(mPicker).getNextStartedService();
		assertEquals("com.brilevan.clockwallpaperlib.INITIATE_PURCHASE", purchase.getAction());
		assertEquals(ExampleClockWallpaper.PAID_CLOCK_PRODUCT_ID, purchase.getStringExtra("product_id"));
		// (the controller's startCommand would run all the answers at once)
		Robolectric.buildService(BillingService.class, purchase).create().get().onStartCommand(purchase, 0, 2);

		// the answers come one by one: the accepted request, then the unpaid end
		for (int i = 0; i < 20 && selectButton().getText().toString().equals("Buy"); i++) {
			// The loop steps the main looper one task at a time, at most 20 tasks, until the
			// button leaves "Buy", so the brief in-between state can be seen.
			shadowOf(Looper.getMainLooper()).runOneTask();
			}
		assertEquals("Purchasing…", selectButton().getText().toString());
		assertFalse(selectButton().isEnabled());
		// Idling runs the remaining answers; the unpaid ending puts the button back to Buy and the
		// picker stays open.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Buy", selectButton().getText().toString());
		assertTrue(selectButton().isEnabled());
		assertFalse(mPicker.isFinishing());
	}

	@Test
	public void refusedPurchaseEndsThePendingState() throws Exception {
		open(true);
		// This intent carries no product id.
		Intent purchase = new Intent("com.brilevan.clockwallpaperlib.INITIATE_PURCHASE").setClass(mPicker, BillingService.class);
		Robolectric.buildService(BillingService.class, purchase).create().startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();

		// After the refused request, no transaction is left pending.
		assertFalse(new BillingProductStateManager(mPicker).isTransactionPending(null));
	}

	@Test
	public void paidAnswerMakesThePaidThemeSelectable() throws Exception {
		Store.set(new PaidStore());
		open(true);
		slide(R.id.next_button);
		slide(R.id.next_button);

		click(R.id.select_button);
		// Running the started purchase service lets PaidStore answer PURCHASED, which turns Buy
		// into Select.
		ExampleHost.runStartedServices(mPicker);
		assertEquals("Select", selectButton().getText().toString());

		click(R.id.select_button);
		assertEquals(ExampleClockWallpaper.PAID_CLOCK_THEME_ID,
				ClockWallpaperTest.preferences().getString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, null));
		assertTrue(mPicker.isFinishing());
	}

	/** Android runs the billing check that the picker asked for; it answers on the main thread. */
	private Intent runBillingCheck() {
		Intent check = shadowOf(mPicker).getNextStartedService();
		Robolectric.buildService(BillingService.class, check).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return check;
	}

	@Test
	public void transactionsAreRestoredOnTheFirstBillingStartOnly() throws Exception {
		open(false);
		assertEquals(BillingService.ACTION_CHECK_BILLING_SUPPORT, runBillingCheck().getAction());
		// The first billing check makes the picker start a restore of transactions.
		assertEquals(BillingService.ACTION_RESTORE_TRANSACTIONS, shadowOf(mPicker).getNextStartedService().getAction());

		open(false);
		runBillingCheck();
		// On the second opening the check starts nothing further, so no restore is asked for.
		assertNull(shadowOf(mPicker).getNextStartedService());
	}

	@Test
	public void refundResetsTheSavedClockToTheDefault() throws Exception {
		PaidStore store = new PaidStore();
		store.mRestoredState = "REFUNDED";
		Store.set(store);
		ClockWallpaperTest.preferences().edit().putString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY,
				ExampleClockWallpaper.PAID_CLOCK_THEME_ID).commit();

		open(true);
		// The restored refund sets the saved paid clock back to classic while the picker opens.
		assertEquals("classic", ClockWallpaperTest.preferences().getString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, null));
	}

	@Test
	public void withoutBillingSupportThePaidThemeStaysHidden() throws Exception {
		PaidStore store = new PaidStore();
		store.mSupported = false;
		Store.set(store);
		open(true);
		slide(R.id.next_button);

		// With billing unsupported, only the two free clocks remain and the paid theme is never
		// registered.
		assertEquals("2 of 2", mTheme.getNumberLabelText());
		assertFalse(mPicker.findViewById(R.id.next_button).isEnabled());
		assertNull(ThemeManager.getInstance().getClockTheme(ExampleClockWallpaper.PAID_CLOCK_THEME_ID));
	}
}
