/*
 * Holds three float values, one per hand (hour, minute, second), that the clock directors fill in
 * as hand angles. The class is final and its fields are public so that callers can mutate one
 * shared instance in place instead of allocating a new one every frame.
 */
package com.brilevan.clockwallpaperlib;

public final class AbstractTime {
	public float hourValue;
	public float minuteValue;
	public float secondValue;
	
	
	public AbstractTime() {
		reset();
	}
	
	public AbstractTime(float h, float m, float s) {
		hourValue = h;
		minuteValue = m;
		secondValue = s;
	}
	
	public AbstractTime(AbstractTime other) {
		this.hourValue = other.hourValue;
		this.minuteValue = other.minuteValue;
		this.secondValue = other.secondValue;
	}
	
	
	public void reset() {
		hourValue = 0.0f;
		minuteValue = 0.0f;
		secondValue = 0.0f;
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		
		if (!(o instanceof AbstractTime))
			return false;
		
		final AbstractTime other = (AbstractTime)o;
		// Compares the values with exact float equality, so values that differ only by rounding
		// are unequal.
		if (other.secondValue != secondValue || other.minuteValue != minuteValue || other.hourValue != hourValue)
			return false;
		else
			return true;
	}
	
	// hashCode not implemented
	@Override
	public int hashCode() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Produces text such as [105.0:180.0:0.0] for hour 105, minute 180 and second 0.
		sb.append('[').append(hourValue).append(':').append(minuteValue).append(':').append(secondValue).append(']');
		return sb.toString();
	}
}
