/*
 * Draws an analog clock: a dial bitmap with three hand bitmaps, each rotated by the angles from
 * its own AnalogClockDirector. Loading reads the theme XML through AnalogClockThemeReader. It
 * takes the four bitmaps in the reader's order (dial, hour, minute, second) and the pivot points
 * of the hands. Rendering, loading, releasing and getBitmaps are synchronized on the instance, so
 * bitmaps are never swapped or recycled in the middle of a frame. Rendering needs a successful
 * load first, because it uses the bitmaps and pivot points without null checks.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.brilevan.sevenartlib.AbstractTheme;

/**
 * Analog clock theme.
 *
 */
public class AnalogClockTheme extends AbstractTheme {
	
	private int mResourceId;	
	/**
	 * Half the dial width in pixels. Every hand pivot is moved to the point (radius, radius) on
	 * the dial.
	 */
	private int mClockRadius;
	
	protected Bitmap mDialBitmap;
	protected Bitmap mHourBitmap;
	protected Bitmap mMinuteBitmap;
	protected Bitmap mSecondBitmap;
	
	/**
	 * Pivot of each hand in the coordinates of its own cropped bitmap, already scaled by display
	 * density.
	 */
	private Point mHourCenter;
	private Point mMinuteCenter;
	private Point mSecondCenter;
	private String mThemeId;
	
	
	private final Matrix mMatrix = new Matrix();
	private final Paint mSmoothPaint = new Paint(Paint.FILTER_BITMAP_FLAG); // filtering for bitmaps
	/**
	 * Created with the theme and exposed through getClockDirector, so callers can freeze or
	 * animate the same clock that renderForeground draws.
	 */
	private final AnalogClockDirector mClockDirector = new AnalogClockDirector();
	
	
	public AnalogClockTheme() {
	}
	
	public AnalogClockTheme(int resourceId) {
		setResourceId(resourceId);
	}
	
	
	/**
	 * Marks resources for reloading only when the id actually differs from the current one.
	 */
	public void setResourceId(int resourceId) {
		if (mResourceId != resourceId) {
			mResourceId = resourceId;
			forceResourceUpdateOnNextLoad();
		}
	}
	
	public int getResourceId() {
		return mResourceId;
	}
	
	/**
	 * size is dial width in px
	 */
	public synchronized int getDialSize() {
		return mDialBitmap != null ? mDialBitmap.getWidth() : 0;
	}
	
	@Override
	public String getThemeId() {
		return mThemeId;
	}
	
	
	/**
	 * Parses the theme XML only for its product and theme ids, without decoding any bitmaps.
	 */
	@Override
	public boolean readBasicProperties(Context context) {
		if (mResourceId == 0) {
			Log.d("7art", "clock theme resource id not specified");
			return false;
		}
		
		AnalogClockThemeReader themeReader = new AnalogClockThemeReader();
		
		boolean result;
		try {
			result = themeReader.readTheme(context, mResourceId);
		} catch (IllegalArgumentException ex) {
			Log.d("7art", "got exception while loading clock theme");
			result = false;
		}
		
		if (!result) {
			Log.d("7art", "failed to read clock theme: wrong xml format?");			
			return false;
		}
		
		setProductId(themeReader.getProductId());
		mThemeId = themeReader.getThemeId();
		
		return true;
	}
	
	/**
	 * Returns the dial bounds in pixels on success. Returns null when no resource id is set, when
	 * the XML cannot be read, or when bitmap creation fails.
	 */
	@Override
	public synchronized Rect performResourceLoading(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context parameter cannot be null");
		}
		
		if (mResourceId == 0) {
			Log.d("7art", "clock theme resource id not specified");
			return null;
		}
		
		AnalogClockThemeReader themeReader = new AnalogClockThemeReader();
		
		boolean result;
		try {
			result = themeReader.readTheme(context, mResourceId);
		} catch (IllegalArgumentException ex) {
			Log.d("7art", "got exception while loading clock theme");
			result = false;
		}
		
		if (!result) {
			Log.d("7art", "failed to read clock theme: wrong xml format?");			
			return null;
		}
		
		Bitmap[] bitmaps = themeReader.createBitmaps();
		if (bitmaps == null) {
			Log.d("7art", "failed to create clock bitmaps");
			return null;
		}
		
		// The index order follows AnalogClockThemeReader.createBitmaps.
		mDialBitmap = bitmaps[0];
		mHourBitmap = bitmaps[1];
		mMinuteBitmap = bitmaps[2];
		mSecondBitmap = bitmaps[3];
		
		// set centers
		mClockRadius = getDialSize() / 2; // FIXME: what if dial is not round?
		mHourCenter = themeReader.getHourCenterPoint();
		mMinuteCenter = themeReader.getMinuteCenterPoint();
		mSecondCenter = themeReader.getSecondCenterPoint();
		
		return new Rect(0, 0, mDialBitmap.getWidth(), mDialBitmap.getHeight());
	}
	
	/**
	 * Recycles every loaded bitmap, then clears the fields, so getBitmaps returns null until the
	 * next load.
	 */
	@Override
	public synchronized void performResourceReleasing() {
		Bitmap[] bmps = new Bitmap[] {mDialBitmap, mHourBitmap, mMinuteBitmap, mSecondBitmap};
		
		for (Bitmap bitmap: bmps) {
			if (bitmap != null)
				bitmap.recycle();
		}
		
		mDialBitmap = null;
		mHourBitmap = null;
		mMinuteBitmap = null;
		mSecondBitmap = null;
	}
	
	@Override
	public synchronized void renderBackground(Canvas c, int dt) {
	}
	
	/**
	 * Draws the dial at the canvas origin, then each hand in turn: hour, minute, second.
	 */
	@Override
	public synchronized void renderForeground(Canvas c, int dt) {
		AbstractTime clockValue = mClockDirector.updatedCurrentTime();
		
		// draw dial
		c.drawBitmap(mDialBitmap, 0, 0, null);
		
		// hour hand
		mMatrix.reset();
		// The hand is rotated about its own pivot, then translated so the pivot lands on the dial
		// centre. For example, with radius 200 and pivot (10, 80), the translation is (190, 120),
		// which puts the pivot at (200, 200).
		mMatrix.postRotate(clockValue.hourValue, mHourCenter.x, mHourCenter.y);
		mMatrix.postTranslate(mClockRadius - mHourCenter.x, mClockRadius - mHourCenter.y);
		c.drawBitmap(mHourBitmap, mMatrix, mSmoothPaint);
		
		// minute hand
		mMatrix.reset();
		mMatrix.postRotate(clockValue.minuteValue, mMinuteCenter.x, mMinuteCenter.y);
		mMatrix.postTranslate(mClockRadius - mMinuteCenter.x, mClockRadius - mMinuteCenter.y);
		c.drawBitmap(mMinuteBitmap, mMatrix, mSmoothPaint);
		
		// second hand
		mMatrix.reset();
		mMatrix.postRotate(clockValue.secondValue, mSecondCenter.x, mSecondCenter.y);
		mMatrix.postTranslate(mClockRadius - mSecondCenter.x, mClockRadius - mSecondCenter.y);
		c.drawBitmap(mSecondBitmap, mMatrix, mSmoothPaint);
	}
	
	@Override
	public void onTouchDown(float x, float y) {
	}
	
	@Override
	public void onTouchMove(float x, float y) {
		// NOP
	}
	
	@Override
	public void onTouchUp(float x, float y) {
	}
	
	@Override
	public String getThemeTitle() {
		return null;
	}
	
	@Override
	public String getThemeDescription() {
		return null;
	}
	
	
	
	/**
	 * Returns a new array of the same Bitmap objects. The dial alone decides whether null is
	 * returned.
	 */
	public synchronized Bitmap[] getBitmaps() {
		return mDialBitmap == null ? null : new Bitmap[] {
			mDialBitmap, mHourBitmap, mMinuteBitmap, mSecondBitmap };
	}
	
	
	/**
	 * Returns the director that renderForeground queries for hand angles each frame.
	 */
	public ClockDirector getClockDirector() {
		return mClockDirector;
	}

}
