/*
 * Contract for supplying hand angles each frame, together with their value ranges. It also covers
 * freezing the clock at a given time and animating a switch between times, with
 * animateTimeSwitchTo returning the duration.
 */
package com.brilevan.clockwallpaperlib;

public interface ClockDirector {

	
	public abstract AbstractTime updatedCurrentTime();
	
	public abstract Range getHourValueRange();
	
	public abstract Range getMinuteValueRange();
	
	public abstract Range getSecondValueRange();
	
	public abstract AbstractTime freezeAt(long timeInMillis);
	
	public abstract void unfreeze(boolean withAnimation);
	
	public abstract boolean isFreezed();
	
	public abstract int animateTimeSwitchTo(long timeInMillis, boolean freezeInTheEnd);
	
	public abstract boolean isAnimatingTimeSwitch();

}
