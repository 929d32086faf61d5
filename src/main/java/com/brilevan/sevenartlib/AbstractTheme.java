package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Rect;

/**
 * Keeps the loaded state, the forced-reload flag and the product id; subclasses do the actual
 * loading and releasing.
 */
public abstract class AbstractTheme implements Theme {

	private boolean mResourcesLoaded;
	private boolean mForceResourceUpdate;
	private String mProductId;

	/**
	 * Returns the bounds of the loaded theme, or null on failure.
	 */
	protected abstract Rect performResourceLoading(Context context);

	protected abstract void performResourceReleasing();

	@Override
	public synchronized boolean isResourcesUpdateNeeded(Context context) {
		return !mResourcesLoaded || mForceResourceUpdate;
	}

	@Override
	public synchronized void forceResourceUpdateOnNextLoad() {
		mForceResourceUpdate = true;
	}

	/**
	 * Reports success without loading when nothing has changed since the last load.
	 */
	@Override
	public synchronized boolean loadResources(Context context) {
		if (!isResourcesUpdateNeeded(context)) {
			return true;
		}
		mResourcesLoaded = performResourceLoading(context) != null;
		if (mResourcesLoaded) {
			mForceResourceUpdate = false;
		}
		return mResourcesLoaded;
	}

	@Override
	public synchronized void releaseResources() {
		performResourceReleasing();
		mResourcesLoaded = false;
	}

	@Override
	public synchronized boolean resourcesAreLoaded() {
		return mResourcesLoaded;
	}

	@Override
	public void onScreenSizeChanged(int width, int height) {
	}

	@Override
	public void onBackgroundOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep) {
	}

	@Override
	public String getProductId() {
		return mProductId;
	}

	@Override
	public void setProductId(String productId) {
		mProductId = productId;
	}
}
