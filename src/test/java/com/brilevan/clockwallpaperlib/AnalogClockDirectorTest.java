/*
 * Tests AnalogClockDirector: freezing at a given time, an animated switch between two frozen
 * times, and an animated unfreeze back to the current time. Each check reads the hour, minute and
 * second hand angles in degrees.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalogClockDirectorTest {

	private static long at(int hour, int minute, int second) {
		// GregorianCalendar months are zero-based; only the hour, minute and second affect the
		// asserted angles.
		return new GregorianCalendar(2026, 11, 18, hour, minute, second).getTimeInMillis();
	}

	private static void assertAngles(float hour, float minute, float second, AbstractTime time) {
		assertEquals(hour, time.hourValue, 0.01f);
		assertEquals(minute, time.minuteValue, 0.01f);
		assertEquals(second, time.secondValue, 0.01f);
	}

	@Test
	public void freezeAtGivesTheAnglesOfThatTime() {
		AnalogClockDirector director = new AnalogClockDirector();

		// 15:30 on a 12-hour dial: the hour hand is at 3×30 + 30×0.5 = 105 and the minute hand at
		// 30×6 = 180.
		assertAngles(105, 180, 0, director.freezeAt(at(15, 30, 0)));
		assertAngles(0, 0, 0, director.freezeAt(at(0, 0, 0)));
		// 23:59:59: hour 11×30 + 59×0.5 + 59/120 ≈ 359.99, minute 59×6 + 59×0.1 = 359.9, second
		// 59×6 = 354.
		assertAngles(359.99f, 359.9f, 354, director.freezeAt(at(23, 59, 59)));
		assertTrue(director.isFreezed());
		// While frozen, updatedCurrentTime keeps returning the frozen angles.
		assertAngles(359.99f, 359.9f, 354, director.updatedCurrentTime());
	}

	@Test
	public void sweepsClockwiseAndCanFreezeAtTheEnd() throws InterruptedException {
		AnalogClockDirector director = new AnalogClockDirector();
		director.setSwitchAnimationDuration(1000);
		director.freezeAt(at(10, 50, 30));

		// minutes go from 300 over 360 to 60 degrees, seconds from 180 over 360 to 180
		assertEquals(1000, director.animateTimeSwitchTo(at(11, 10, 30), true));
		assertTrue(director.isAnimatingTimeSwitch());
		Thread.sleep(200);
		AbstractTime onTheWay = director.updatedCurrentTime();
		// The bounds reach past 360, so mid-sweep angles are expected unwrapped, still climbing
		// clockwise.
		assertTrue(onTheWay.toString(), onTheWay.minuteValue > 300 && onTheWay.minuteValue < 420);
		assertTrue(onTheWay.toString(), onTheWay.secondValue > 180 && onTheWay.secondValue < 540);

		Thread.sleep(1000);
		// 11:10:30: hour 11×30 + 10×0.5 + 30/120 = 335.25, minute 10×6 + 30×0.1 = 63, second 180.
		assertAngles(335.25f, 63, 180, director.updatedCurrentTime());
		assertFalse(director.isAnimatingTimeSwitch());
		assertTrue(director.isFreezed());
	}

	@Test
	public void unfreezeWithAnimationSweepsBackToNow() throws InterruptedException {
		long now = System.currentTimeMillis();
		SystemClock.setCurrentTimeMillis(now);
		AnalogClockDirector director = new AnalogClockDirector();
		director.setSwitchAnimationDuration(1000);
		// The frozen angles are kept as a separate copy for comparison after the sweep.
		AbstractTime frozen = new AbstractTime(director.freezeAt(now - 60 * 60 * 1000));

		director.unfreeze(true);
		assertFalse(director.isFreezed());
		Thread.sleep(200);
		AbstractTime onTheWay = new AbstractTime(director.updatedCurrentTime());
		// One hour back puts the hour hand 30 degrees behind now, so mid-sweep it lies strictly
		// between the frozen angle and 30 degrees further on.
		assertTrue(onTheWay.hourValue > frozen.hourValue && onTheWay.hourValue < frozen.hourValue + 30);

		Thread.sleep(1000);
		director.updatedCurrentTime();
		AbstractTime atNow = director.updatedCurrentTime();
		assertFalse(director.isAnimatingTimeSwitch());
		// If the hour hand crossed 0 on its way to now, 360 is added before comparing it with
		// frozen + 30.
		assertEquals(frozen.hourValue + 30, atNow.hourValue + (atNow.hourValue < frozen.hourValue ? 360 : 0), 0.1f);
	}
}
