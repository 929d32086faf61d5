/*
 * Reads a background bitmap through WallpaperThemeReader under a prefix and draws it scaled to the
 * surface height, shifted by the x offset. AbstractTheme's synchronized methods call the loading
 * and releasing hooks. Those hooks and renderBackground also synchronize on this object, so a
 * frame never draws a bitmap that is being recycled. The size and offset fields come from the
 * renderer's callbacks and are only read when drawing.
 */
package com.brilevan.clockwallpaperlib.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.brilevan.clockwallpaperlib.WallpaperThemeReader;
import com.brilevan.sevenartlib.AbstractTheme;

/**
 * A wallpaper theme whose title, description and background (cropped when a rect is given) come
 * from resources named by a prefix. The background fills the surface's height; what is wider than
 * the surface scrolls with the x offset.
 */
public class ExampleWallpaperTheme extends AbstractTheme {

	private final String mPrefix;
	private final WallpaperThemeReader mReader = new WallpaperThemeReader();
	private Bitmap mBackground;
	private int mWidth;
	private int mHeight;
	private float mXOffset;

	public ExampleWallpaperTheme(String prefix) {
		mPrefix = prefix;
	}

	@Override
	public boolean readBasicProperties(Context context) {
		return mReader.readThemeBasicProperties(context, mPrefix);
	}

	@Override
	protected synchronized Rect performResourceLoading(Context context) {
		// Returning null tells AbstractTheme that the load failed, so resourcesAreLoaded stays
		// false.
		if (!mReader.readTheme(context, mPrefix)) {
			return null;
		}
		mBackground = mReader.createBackgroundBitmap();
		return new Rect(0, 0, mBackground.getWidth(), mBackground.getHeight());
	}

	@Override
	protected synchronized void performResourceReleasing() {
		// The null check lets a release run safely before any load or after a failed one.
		if (mBackground != null) {
			mBackground.recycle();
			mBackground = null;
		}
	}

	@Override
	public void onScreenSizeChanged(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	@Override
	public void onBackgroundOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep) {
		mXOffset = xOffset;
	}

	@Override
	public synchronized void renderBackground(Canvas c, int dt) {
		// renderBackground relies on a successful load and a known surface size. For example, a
		// 480x800 surface and a 1000x1000 bitmap give scale 0.8, a scaled width of 800 and
		// scrollWidth 320, so an xOffset of 0.5 shifts by -160. A bitmap narrower than the surface
		// gives 0 and no shift.
		float scale = (float)mHeight / mBackground.getHeight();
		float scrollWidth = Math.max(0, mBackground.getWidth() * scale - mWidth);
		c.save();
		// The translate comes before the scale, so the shift is in surface pixels, not bitmap
		// pixels.
		c.translate(-mXOffset * scrollWidth, 0);
		c.scale(scale, scale);
		c.drawBitmap(mBackground, 0, 0, null);
		c.restore();
	}

	@Override
	public void renderForeground(Canvas c, int dt) {
	}

	@Override
	public void onTouchDown(float x, float y) {
	}

	@Override
	public void onTouchMove(float x, float y) {
	}

	@Override
	public void onTouchUp(float x, float y) {
	}

	@Override
	public String getThemeId() {
		return mPrefix;
	}

	@Override
	public String getThemeTitle() {
		return mReader.getThemeTitle();
	}

	@Override
	public String getThemeDescription() {
		return mReader.getThemeDescription();
	}
}
