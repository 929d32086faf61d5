/*
 * Turns wall-clock time into hand angles in degrees, from 0 to 360, for an analog clock. Each
 * frame the caller asks for the current angles. The answer comes from one of two sources: a
 * running switch animation, which moves the hands forward at a constant speed toward a target
 * time, or the live or frozen time converted by calculateRotationsForTime. animateTimeSwitchTo
 * sets up the animation state that updatedCurrentTime consumes. Freezing pins the clock to one
 * instant until unfreeze is called.
 */
package com.brilevan.clockwallpaperlib;

import android.text.format.Time;

public class AnalogClockDirector implements ClockDirector {
	
	private static final String LOG_TAG = "AnalogClockDirector";
	
	public static final int DEF_SWITCH_DURATION = 400;
	private static final Range VALUE_RANGE = new Range(0.0f, 360.0f);
	
	/**
	 * Holds the time being shown: either now or the frozen instant. mHelperTimeObject is scratch
	 * space for computing the switch endpoints.
	 */
	private final Time mTime = new Time();
	private final Time mHelperTimeObject = new Time();
	/**
	 * Reused result object, so callers receive the same mutable instance on every call.
	 */
	private final AbstractTime mCurrentTime = new AbstractTime();
	
	/**
	 * Start and end angles of a switch animation. Both are reset to zero once the animation
	 * finishes.
	 */
	private final AbstractTime mSwitchStartTime = new AbstractTime();
	private final AbstractTime mSwitchEndTime = new AbstractTime();
	private int mSwitchAnimationDuration = DEF_SWITCH_DURATION;
	
	/**
	 * Forward distance in degrees each hand travels during a switch. The speeds are those
	 * distances in degrees per second.
	 */
	private float mHourAnimDistance;
	private float mMinuteAnimDistance;
	private float mSecondAnimDistance;
	private float mHourSwitchSpeed;
	private float mMinuteSwitchSpeed;
	private float mSecondSwitchSpeed;
	
	/**
	 * Wall-clock start of the switch animation in milliseconds. Zero means no animation is
	 * running. mFreezeAfterSwitchAnimTime is the time to freeze at when the animation ends, or
	 * zero for none.
	 */
	private long mSwitchAnimationStartTime;
	private long mFreezeAfterSwitchAnimTime;
	
	private boolean mFreezed;
	
	
	public void setSwitchAnimationDuration(int msec) {
		mSwitchAnimationDuration = msec;
	}
	
	public int getSwitchAnimationDuration() {
		return mSwitchAnimationDuration;
	}
	
	
	/**
	 * While animating, each hand sits at its start angle plus speed times elapsed seconds. For
	 * example, 30 degrees over 400 ms gives 75 degrees per second, so after 0.2 s the hand is 15
	 * degrees along. Otherwise the angles come straight from mTime.
	 */
	@Override
	public AbstractTime updatedCurrentTime() {
		final long uptime = System.currentTimeMillis();
		if (mSwitchAnimationStartTime != 0) {
			float animTime = (uptime - mSwitchAnimationStartTime) / 1000.0f;
			final float hourDist = mHourSwitchSpeed * animTime;
			final float minDist = mMinuteSwitchSpeed * animTime;
			final float secDist = mSecondSwitchSpeed * animTime;
			
			// anim finished?
			final boolean animFinished = hourDist > mHourAnimDistance;
			// Only the hour distance is tested. All hands share the same duration, so every hand's
			// distance passes its target at the same moment.
			if (!animFinished) {				
				mCurrentTime.hourValue = mSwitchStartTime.hourValue + hourDist;
				mCurrentTime.minuteValue = mSwitchStartTime.minuteValue + minDist;
				mCurrentTime.secondValue = mSwitchStartTime.secondValue + secDist;
				
			} else {
				// finish anim
				mCurrentTime.hourValue = mSwitchEndTime.hourValue;
				mCurrentTime.minuteValue = mSwitchEndTime.minuteValue;
				mCurrentTime.secondValue = mSwitchEndTime.secondValue;
				
				mSwitchAnimationStartTime = 0;
				mSwitchStartTime.reset();
				mSwitchEndTime.reset();
				
				// Freezing here uses the end time stored by animateTimeSwitchTo, so the hands stay
				// where the animation left them.
				if (mFreezeAfterSwitchAnimTime != 0) {
					mTime.set(mFreezeAfterSwitchAnimTime);
					mFreezed = true;
				}
			}
		} else {
			// update time unless we freezed
			if (!mFreezed) {
				mTime.setToNow();
			}
			calculateRotationsForTime(mTime, mCurrentTime);
			
			// A frozen clock uses 0 ms, so the second-hand offsets below never apply to it.
			final int ms = mFreezed ? 0 : (int)(uptime % 1000);
			
			// Within the current second, between 50 and 100 ms the second hand is drawn 0.6
			// degrees back, and between 150 and 200 ms it is drawn 0.3 degrees back. Outside those
			// windows no offset is applied.
			if (ms > 50 && ms <= 100) {
				mCurrentTime.secondValue -= 0.6f;
			} else if (ms > 150 && ms < 200) {
				mCurrentTime.secondValue -= 0.3f;
			}
			
		}
		
		
		return mCurrentTime;
	}
	
	// ClockDirector implementation
	@Override
	public Range getHourValueRange() {	return VALUE_RANGE; }
	@Override
	public Range getMinuteValueRange() { return VALUE_RANGE; }
	@Override
	public Range getSecondValueRange() { return VALUE_RANGE; }
	
	/**
	 * The flag is set before computing. If a switch animation is running, the returned values
	 * still follow the animation.
	 */
	@Override
	public AbstractTime freezeAt(long time) {
		mFreezed = true;
		mTime.set(time);
		return updatedCurrentTime();
	}
	
	/**
	 * With animation, the switch runs from the frozen time to now. The freeze is then lifted, so
	 * live time resumes after the animation ends.
	 */
	@Override
	public void unfreeze(boolean withAnimation) {
		if (withAnimation) {
			animateTimeSwitchTo(System.currentTimeMillis(), false);
		}
		
		mFreezed = false;
	}
	
	@Override
	public boolean isFreezed() {
		return mFreezed;
	}
	
	/**
	 * The hands start from the frozen time if the clock is frozen, and from the current time
	 * otherwise. The return value is the duration in milliseconds.
	 */
	@Override
	public int animateTimeSwitchTo(long time, boolean freezeInTheEnd) {		
		// set start time
		mHelperTimeObject.setToNow();
		calculateRotationsForTime((mFreezed ? mTime : mHelperTimeObject), mSwitchStartTime);
		
		// set end time
		mHelperTimeObject.set(time);		
		calculateRotationsForTime(mHelperTimeObject, mSwitchEndTime);		
		
		// set animation distances
		mHourAnimDistance = mSwitchEndTime.hourValue - mSwitchStartTime.hourValue;
		mMinuteAnimDistance = mSwitchEndTime.minuteValue - mSwitchStartTime.minuteValue;
		mSecondAnimDistance = mSwitchEndTime.secondValue - mSwitchStartTime.secondValue;
		
		// A zero or negative distance has 360 added, so hands always move clockwise. For example,
		// a second hand going from 300 to 60 degrees travels 120 degrees. Equal start and end
		// angles give a full turn. The animated angles can exceed 360 along the way.
		if (mHourAnimDistance <= 0) mHourAnimDistance += VALUE_RANGE.end;
		if (mMinuteAnimDistance <= 0) mMinuteAnimDistance += VALUE_RANGE.end;
		if (mSecondAnimDistance <= 0) mSecondAnimDistance += VALUE_RANGE.end;
		
		// Speeds are in degrees per second, derived from the configured duration in milliseconds.
		final float animDuration = mSwitchAnimationDuration / 1000f;
		mHourSwitchSpeed = mHourAnimDistance / animDuration;
		mMinuteSwitchSpeed = mMinuteAnimDistance / animDuration;
		mSecondSwitchSpeed = mSecondAnimDistance / animDuration;
		
		// set animation start time
		mSwitchAnimationStartTime = System.currentTimeMillis();
		mFreezeAfterSwitchAnimTime = freezeInTheEnd ? time : 0;
		
		return (int)(animDuration * 1000);
	}
	
	@Override
	public boolean isAnimatingTimeSwitch() {
		return mSwitchAnimationStartTime != 0;
	}
	
	
	/**
	 * For 15:30:00, hour 15 becomes 3, totalMinutes is 30 and totalHours is 3.5. That gives an
	 * hour angle of 105, a minute angle of 180 and a second angle of 0. The second hand uses whole
	 * seconds only.
	 */
	private static void calculateRotationsForTime(Time time, AbstractTime outRotations) {
		float totalMinutes = time.minute + time.second / 60.0f;
		float totalHours = (time.hour < 12 ? time.hour : time.hour - 12) + totalMinutes / 60.0f;
		
		outRotations.hourValue = VALUE_RANGE.end * totalHours / 12.0f;
		outRotations.minuteValue = VALUE_RANGE.end * totalMinutes / 60.0f;
		outRotations.secondValue = time.second * VALUE_RANGE.end / 60.0f;		
	}
}
