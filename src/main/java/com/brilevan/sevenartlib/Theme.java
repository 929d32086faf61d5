package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Something the renderer draws: a wallpaper theme or a clock theme. Resources are loaded before
 * drawing and released when the theme is no longer shown; a theme with a product id is paid.
 */
public interface Theme {

	/**
	 * Reads the id, title and product id without loading the drawing resources; false means the
	 * theme is unusable.
	 */
	public boolean readBasicProperties(Context context);

	public boolean isResourcesUpdateNeeded(Context context);

	/**
	 * Makes the next loadResources call load even if the resources are already loaded.
	 */
	public void forceResourceUpdateOnNextLoad();

	public boolean loadResources(Context context);

	public void releaseResources();

	public boolean resourcesAreLoaded();

	public void renderBackground(Canvas c, int dt);

	public void renderForeground(Canvas c, int dt);

	public void onScreenSizeChanged(int width, int height);

	public void onBackgroundOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep);

	public void onTouchDown(float x, float y);

	public void onTouchMove(float x, float y);

	public void onTouchUp(float x, float y);

	public String getThemeId();

	public String getThemeTitle();

	public String getThemeDescription();

	public String getProductId();

	public void setProductId(String productId);
}
