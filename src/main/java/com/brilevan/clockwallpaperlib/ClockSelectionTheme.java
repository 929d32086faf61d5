package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brilevan.sevenartlib.Theme;

public class ClockSelectionTheme implements Theme {
	
	// external communication messages
	public static final int MSG_CACHE_THREAD_FINISHED = 1;    // fired by cache thread when it's done updating the cache
	public static final int MSG_SWITCH_CLOCK_FINISHED = 2;    // fired when previous clock has been replaced by the new one

	// animation properties
	public static final int SWITCH_DURATION = 150;            // duration for clock switching animation in milliseconds	
	private float mAnimSpeed;                                 // clock switching animation speed (pixels/ms)
	private int mAnimMaxClockRadius;                          // holds max radius of current and new clock, while the animation is running

	// associated wallpaper theme rendered in background and foreground
	private static final Object mWallpaperThemeLock = new Object();
	private Theme mWallpaperTheme;
	
	// we keep both current and new clocks around for the duration of switching animation
	private static final Object mClockThemeLock = new Object();
	private int mClockThemeCount;                             // total count of clock themes stored in ThemeManager
	private int mClockThemeIndex;                             // index of current theme
	private Theme mClockTheme;                                // current theme
	private int mNewClockThemeIndex;                          // index of new theme
	private Theme mNewClockTheme;                             // while the animation is running, this holds new theme

	// stamps to draw on top of clock theme preview
	private Bitmap mPreviewStampBitmap;
	private int mStampOffsetX;                                // stamp offset relative to the theme
	private int mStampOffsetY;
	private boolean mDrawClockPreviewStamp;                   // selects whether to draw stamp or not
	private boolean mDrawNewClockPreviewStamp;                // same as above but for new theme	
	
	// properties for processing billing product states	
	private BillingProductStateManager mBillingStateManager;

	// properties for rendering number label
	private NinePatchDrawable mNumberLabel;
	private String mNumberLabelText = "0 of 0";
	private static final int NUM_LABEL_WIDTH = 75;            // number label width and height in dips
	private static final int NUM_LABEL_HEIGHT = 25;
	private static final int NUM_LABEL_TEXT_SIZE = 16;        // font size in dips
	private int mNumberLabelTextHeight;
	private final Paint mTextPaint = new Paint();             // paint used for rendering text
	
	// rendering properties
	private int mWidth;
	private int mHeight;
	private final Point mClockRenderPos = new Point();        // clock top left corner coordinates
	private final Point mNewClockRenderPos = new Point();
	
	// holds the ID of theme currently in use (it might differ from the current clock theme while animating)
	private String mThemeInUseId;	

	// caching stuff
	private static class CacheUpdaterThread extends Thread {

		private final int mIndex;
		private final Context mContext;
		private final Handler mHandler;
		private final String mKeepInCacheThemeId;
		
		public CacheUpdaterThread(int index, String themeInUse, Context context, Handler handler) {
			mIndex = index;
			mContext = context;
			mHandler = handler;
			mKeepInCacheThemeId = themeInUse;
		}

		@Override
		public void run() {
			ThemeManager manager = ThemeManager.getInstance();
			int count = manager.getClockThemeCount();
			// Preloads the immediate neighbours (index+1 and index-1) so the next switch in either
			// direction has resources ready; the isResourcesUpdateNeeded result is discarded.
			if (mIndex+1 < count) {
				Theme t = manager.getClockTheme(mIndex+1);
				t.isResourcesUpdateNeeded(mContext);
				t.loadResources(mContext);
			}
			if (mIndex-1 >= 0) {
				Theme t = manager.getClockTheme(mIndex-1);
				t.isResourcesUpdateNeeded(mContext);
				t.loadResources(mContext);
			}
			// Themes two steps away are released to bound memory, except the one currently in use
			// as the wallpaper clock, which must stay loaded.
			if (mIndex-2 >= 0) {
				Theme t = manager.getClockTheme(mIndex-2);
				if (t.resourcesAreLoaded() && !t.getThemeId().equals(mKeepInCacheThemeId))
					t.releaseResources();
			}
			if (mIndex+2 < count) {
				Theme t = manager.getClockTheme(mIndex+2);
				if (t.resourcesAreLoaded() && !t.getThemeId().equals(mKeepInCacheThemeId))
					t.releaseResources();
			}
			
			// Completion goes through the handler so mIsUpdatingCache is cleared on the handler's
			// thread, not on this worker.
			mHandler.sendEmptyMessage(MSG_CACHE_THREAD_FINISHED);
		}
	}	
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CACHE_THREAD_FINISHED) {
				mIsUpdatingCache = false;
			}
			else
			if (msg.what == MSG_SWITCH_CLOCK_FINISHED) {
				if (mOnSwitchFinishedListener != null)
					mOnSwitchFinishedListener.onSwitchFinished();
			}
		}
	}
	private final MyHandler mHandler;
	private CacheUpdaterThread mCacheUpdateThread;
	private boolean mIsUpdatingCache = false;
	private boolean mEnableHandlerFailsToDeliverWorkaroundHack = false;
	private int mLastResUpdateScreenWidth;             // screen parameters at the moment of the last resource update
	private int mLastResUpdateScreenHeight;
	private boolean mForceResLoadFlag;                 // forces loadResources function to load resources w/o checking isResourcesUpdateNeeded()
	private boolean mResourcesLoaded;                  // set to true once loadResources call has successfully finished	
	float mDensity;                                    // density value used for dps/dips conversion
	private Context mContext;	                       // stored here for the benefit of cache updater thread
	private boolean mLastResourceLoadWasSkipped;	


	public ClockSelectionTheme(){

		// init text paint
		mTextPaint.setColor(Color.WHITE);		
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);		

		// init handler
		mHandler = new MyHandler();		
		
		// for safety, reset this (might be unnecessary)
		mNewClockThemeIndex = -1;
	}

	/**
	 * Returns true only when both a clock theme and a wallpaper theme were obtained and loaded; a
	 * null clock theme or zero wallpaper themes yields false without early return.
	 */
	private boolean setupThemes() {

		boolean loaded = false;

		// load clock and wallaper themes
		ThemeManager manager = ThemeManager.getInstance();
		onThemeConfigurationUpdated();

		// load clock theme
		if (mClockThemeCount == 0) {
			Log.d("7art", "unexpected: no clock themes are loaded");
		} else {
			Theme clockTheme = manager.getClockTheme(mClockThemeIndex);
			if (clockTheme != null) {
				if (!clockTheme.loadResources(mContext)) {
					Log.d("7art", "failed to load clock theme");
					return false;
				}				
			}
			// The cache thread is started before the wallpaper theme loads, so neighbouring clocks
			// load in parallel.
			updateResourceCache();
			if (manager.getWallpaperThemeCount() == 0) {
				Log.d("7art", "unexpected: no wallpaper themes are loaded");
			} else {
				// load wallpaper theme
				Theme wpTheme;
				synchronized (mWallpaperThemeLock) {
					// An explicitly set wallpaper theme takes precedence over the manager's
					// default.
					if (mWallpaperTheme == null)
						wpTheme = manager.getDefaultWallpaperTheme();
					else
						wpTheme = mWallpaperTheme;
				}
				if (wpTheme != null) {
					if (!wpTheme.loadResources(mContext)) {
						Log.d("7art", "failed to load wallpaper theme");
						return false;
					}
				}

				if (clockTheme != null && wpTheme != null) {
					// store themes in class variables and exit
					synchronized (mClockThemeLock) {
						mClockTheme = clockTheme;			
					}
					synchronized (mWallpaperThemeLock) {
						mWallpaperTheme = wpTheme;
					}				

					loaded = true;
				}	
			}
		}

		return loaded;
	}
	
	private void updateClockRenderPosition() {
		synchronized(mClockThemeLock) {
			if (mClockTheme != null) {
				// Centres the dial on screen; the stamp offset centres the stamp on the dial,
				// relative to the clock's top-left corner.
				int radius = ((AnalogClockTheme)mClockTheme).getDialSize()/2;
				mClockRenderPos.x = mWidth/2 - radius;
				mClockRenderPos.y = mHeight/2 - radius;	
				
				if (mPreviewStampBitmap != null) {
					mStampOffsetX = radius - mPreviewStampBitmap.getWidth()/2;
					mStampOffsetY = radius - mPreviewStampBitmap.getHeight()/2;
				}
			}
		}
	}
	
	/**
	 * Only one cache thread may run at a time; a still-running one is joined first, blocking the
	 * caller.
	 */
	private void updateResourceCache() {	
		if (isUpdatingCache()) {
			Log.d("7art", "previous cache update didn't finish, waiting...");
			waitForCacheUpdateToFinish(); // if cache is being updated, wait until the update is completed
		}
		// The flag is set before start so isUpdatingCache reports true even if the thread finishes
		// before this method returns.
		mIsUpdatingCache = true;
		mCacheUpdateThread = new CacheUpdaterThread(mClockThemeIndex, mThemeInUseId, mContext, mHandler);
		mCacheUpdateThread.start();		
	}
	/**
	 * Interrupts are logged and the join retried, so this only returns once the thread has ended.
	 */
	private void waitForCacheUpdateToFinish() {
		boolean retry = true;
		while (retry) {
			try {
				mCacheUpdateThread.join();
				mCacheUpdateThread = null;
				mIsUpdatingCache = false;
				// the ended thread's finished message must not clear the flag of the next one
				mHandler.removeMessages(MSG_CACHE_THREAD_FINISHED);
				retry = false;
			} catch (InterruptedException e) {
				Log.d("7art", "catched interrupt exception while waiting for cache update thread!");
			}			
		}								
	}	
	private void updateNumberLabel() {
		// Shows a one-based position, e.g. index 0 of 5 themes gives "1 of 5".
		mNumberLabelText = "" + (mClockThemeIndex+1) + " of " + mClockThemeCount;
	}	
	
	public void updatePreviewStamps() {
		mDrawClockPreviewStamp = false;
		mDrawNewClockPreviewStamp = false;
	}
	public void setWallpaperTheme(String id) {
		synchronized (mWallpaperThemeLock) {
			// A reload is forced only when the wallpaper theme actually changes; an unknown id
			// keeps the previous theme.
			if (mWallpaperTheme == null || !mWallpaperTheme.getThemeId().equals(id)) {
				Theme wpTheme = ThemeManager.getInstance().getWallpaperTheme(id);
				if (wpTheme == null)
					Log.d("7art", "failed to load theme with id " + id);
				else {
					mWallpaperTheme = wpTheme;
					forceResourceUpdateOnNextLoad();
				}
			}
		}	
	}
	public void setBillingProductStateManager(BillingProductStateManager manager) {
		mBillingStateManager = manager;
		updatePreviewStamps();
	}	
	
	// --- interface functions ---

	@Override
	public boolean isResourcesUpdateNeeded(Context context) {
		
		// A forced reload or an unloaded state always reloads; otherwise a reload is needed only
		// when the screen size differs from the last successful load, and a zero stored size also
		// forces one.
		if (!resourcesAreLoaded() || mForceResLoadFlag)
			return true;
		
		int currentScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int currentScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
		return !(mLastResUpdateScreenWidth != 0 && mLastResUpdateScreenWidth == currentScreenWidth &&
				 mLastResUpdateScreenHeight != 0 && mLastResUpdateScreenHeight == currentScreenHeight);
	}

	@Override
	public void forceResourceUpdateOnNextLoad() {
		mForceResLoadFlag = true;
	}
	
	@Override
	public boolean readBasicProperties(Context context) {
		return true;
	}	

	/**
	 * Only when a reload is needed are themes, label and text metrics rebuilt; the screen size and
	 * forced flag are recorded only on success, so a failed load is retried next time.
	 */
	@Override
	public synchronized boolean loadResources(Context context) {
		
		boolean failed = false;

		if (!isResourcesUpdateNeeded(context)) {
			mLastResourceLoadWasSkipped = true;
		} else {		
        	// Cleared first so a failure part-way leaves the theme reported as not loaded.
        	mResourcesLoaded = false;    // the flag will be set to true at the end of the function, if no failures have occured
        	mLastResourceLoadWasSkipped = false;
        	mContext = context;	        	

			// load themes
			if (!setupThemes()) {
				failed = true;
			}

			// load number label background drawable
			mNumberLabel = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.nice_background);

			// store density value for dps/dips conversion needed in other methods
			mDensity = mContext.getResources().getDisplayMetrics().density;
			// Text size in pixels is rounded to nearest, e.g. 16 dip at density 1.5 gives 24 px.
			mTextPaint.setTextSize((int)(NUM_LABEL_TEXT_SIZE * mDensity + 0.5f));
			Rect rect = new Rect();
			// Text height is measured from the label text current at this point, before
			// updateNumberLabel refreshes it; digits keep the height comparable.
			mTextPaint.getTextBounds(mNumberLabelText, 0, mNumberLabelText.length(), rect);
			mNumberLabelTextHeight = rect.height();
			updateNumberLabel();	
			
			mResourcesLoaded = !failed;

			if (mResourcesLoaded) {
        		mLastResUpdateScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        		mLastResUpdateScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
        		mForceResLoadFlag = false;
	        }		
		}
	
		return !failed;
	}

	/**
	 * Releases every cached clock except the one in use, after any running cache thread has ended,
	 * so the worker never touches themes being released.
	 */
	@Override
	public synchronized void releaseResources() {

		// waiting for cache to finish updating
		if (isUpdatingCache()) {
			Log.d("7art", "waiting for cache update to finish...");
			waitForCacheUpdateToFinish();
		}

		// release cached clock resources
		int count = ThemeManager.getInstance().getAllClockThemeCount();
		for (int i=0 ; i<count ; ++i) {
			Theme t = ThemeManager.getInstance().getClockTheme(i);
			if (t != null && !t.getThemeId().equals(mThemeInUseId)) {
				t.releaseResources();
			}
		}

		mResourcesLoaded = false;
	}

	@Override
	public synchronized boolean resourcesAreLoaded() {
		return mResourcesLoaded;
	}

	@Override
	public synchronized void renderForeground(Canvas c, int dms) {
	}

	/**
	 * Draw order is wallpaper background, new clock, current clock, wallpaper foreground, then the
	 * number label; both clocks are drawn through a translate that is undone afterwards.
	 */
	@Override
	public void renderBackground(Canvas c, int dms) {

		// render wallpaper theme background
		synchronized (mWallpaperThemeLock) {
			mWallpaperTheme.renderBackground(c, dms);
		}

		// render clock themes
		boolean finished = false;
		synchronized (mClockThemeLock) {
			if (mNewClockTheme != null) {

				// move theme
				int d = ((int)(mAnimSpeed * dms + 0.5f));
				boolean right = mNewClockThemeIndex > mClockThemeIndex;
				if (right) d *= -1;
				mNewClockRenderPos.x += d;
				mClockRenderPos.x += d;

				// stop it if it has reached its final desired position
				if (right && mNewClockRenderPos.x <= mWidth/2 - mAnimMaxClockRadius
					|| !right && mNewClockRenderPos.x >= mWidth/2 - mAnimMaxClockRadius) {
					mNewClockRenderPos.x = mWidth/2 - mAnimMaxClockRadius;					
					finished = true;
				}

				// draw new clock
				c.translate(mNewClockRenderPos.x, mNewClockRenderPos.y);
				mNewClockTheme.renderBackground(c, dms);
				mNewClockTheme.renderForeground(c, dms);

				// draw stamp if needed
				if (mDrawNewClockPreviewStamp) {
					c.drawBitmap(mPreviewStampBitmap, mStampOffsetX, mStampOffsetY, null);
				}				

				c.translate(-mNewClockRenderPos.x, -mNewClockRenderPos.y);
			}

			// draw clock
			c.translate(mClockRenderPos.x, mClockRenderPos.y);
			mClockTheme.renderBackground(c, dms);
			mClockTheme.renderForeground(c, dms);
			
			// draw stamp if needed
			if (mDrawClockPreviewStamp) {
				c.drawBitmap(mPreviewStampBitmap, mStampOffsetX, mStampOffsetY, null);
			}

			c.translate(-mClockRenderPos.x, -mClockRenderPos.y);
		}

		// render associated wallpaper theme foreground
		synchronized (mWallpaperThemeLock) {
			mWallpaperTheme.renderForeground(c, dms);
		}

		// render number label
		mNumberLabel.draw(c);
		c.drawText(mNumberLabelText, mNumberLabel.getBounds().centerX(), mNumberLabel.getBounds().centerY() + mNumberLabelTextHeight / 2, mTextPaint);
		
		// finalize switching animation if it's finished
		if (finished) {
			onSwitchThemeFinished();
		}
	}

	@Override
	public void onScreenSizeChanged(int width, int height) {
		
	    // notify wallpaper theme
		synchronized (mWallpaperThemeLock) {
			if (mWallpaperTheme != null) {
				mWallpaperTheme.onScreenSizeChanged(width, height);
			}
		}
		
		// update clock render position
		mWidth = width;
		mHeight = height;
		updateClockRenderPosition();

		// update number label bounds
		if (mNumberLabel != null) {
			// Label is placed in the top-right corner with a 10 dip margin; all sizes are rounded
			// to nearest pixel.
			int labelWidth = (int)(NUM_LABEL_WIDTH * mDensity + 0.5f);
			int labelHeight = (int)(NUM_LABEL_HEIGHT * mDensity + 0.5f);
			int offset = (int)(10 * mDensity + 0.5f);
			int offsetX = mWidth - labelWidth - offset;
			mNumberLabel.setBounds(offsetX, offset, offsetX + labelWidth, offset + labelHeight);
		}
	}

	@Override
	public void onBackgroundOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep) {}

	@Override
	public String getThemeTitle() {
		return null;
	}

	@Override
	public String getThemeDescription() {
		return null;
	}

	@Override
	public String getThemeId() {
		return "clock_selection_theme";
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
	
	// --- public stuff ---
	
	public interface OnSwitchFinishedListener {
		public void onSwitchFinished();
	}
	// onSwitchFinished will be called once the clock theme switch has finished
	private OnSwitchFinishedListener mOnSwitchFinishedListener;
	public void setOnSwitchFinishedListener(OnSwitchFinishedListener listener) {
		mOnSwitchFinishedListener = listener;
	}
	
	public void setCurrentlyUsedClockThemeId(String id) {
		mThemeInUseId = id;
	}
	public String getCurrentlyUsedClockThemeId() {
		return mThemeInUseId;
	}
	
	public Theme getCurrentTheme() {
		synchronized(mClockThemeLock) {
			return mClockTheme;
		}
	}
	public boolean isAnimatingClockSwitch() {
		synchronized(mClockThemeLock) {
			return mNewClockTheme != null;
		}
	}	
	
	public void onThemeConfigurationUpdated() {
		mClockThemeCount = ThemeManager.getInstance().getClockThemeCount();
		updateNumberLabel();			
	}	
	
	public void switchToNext() {
		switchToTheme(mClockThemeIndex + 1);
	}	
	public void switchToPrev() {
		switchToTheme(mClockThemeIndex - 1);
	}
	private void switchToTheme(int index) {
		
		// Out-of-range indexes are ignored silently, so switchToNext/switchToPrev at either end do
		// nothing.
		if (index < 0 || index >= mClockThemeCount) {
			return;
		}	
		
		// do not switch while cache thread is running
		if (isUpdatingCache()) {
			Log.d("7art", "ignoring button press: cache is not ready");
			return;
		}	
		if (isAnimatingClockSwitch()) {
			Log.d("7art", "ignoring button press: another switch is in progress");
			return;
		}			

		// try to load theme resources
		ThemeManager manager = ThemeManager.getInstance();
		Theme newTheme = manager.getClockTheme(index);		
		if (newTheme == null) {
			Log.d("7art", "failed to get next theme");
			return;
		}
		// Resources of the target theme are loaded on the calling thread before the animation
		// starts, so renderBackground can draw it on the first frame.
		if (!newTheme.loadResources(mContext)) {
			Log.d("7art", "failed to load next theme resources");
			return;
		}

		// setup animation
		synchronized(mClockThemeLock) {			
			mNewClockTheme = newTheme;
			mNewClockThemeIndex = index;

			int curClockRadius = ((AnalogClockTheme)mClockTheme).getDialSize()/2;
			int newClockRadius = ((AnalogClockTheme)mNewClockTheme).getDialSize()/2;
			// Speed is chosen so covering half the screen width takes SWITCH_DURATION ms; actual
			// duration also depends on how far the start position is from the centre.
			mAnimSpeed = mWidth/2.0f/SWITCH_DURATION;
			mAnimMaxClockRadius = Math.max(curClockRadius, newClockRadius);			
			// A higher index enters from the right edge (x = width); a lower one starts fully off
			// the left edge, one max-diameter left of zero.
			mNewClockRenderPos.x = mNewClockThemeIndex > mClockThemeIndex ? mWidth : -2 * mAnimMaxClockRadius;
			mNewClockRenderPos.y = mHeight/2 - newClockRadius;
			
			updatePreviewStamps();
		}
	}
	/**
	 * Order matters: the index must be updated before updateResourceCache so the cache thread
	 * centres on the new clock, and positions are recomputed from the new dial size.
	 */
	private void onSwitchThemeFinished() {

		// update clock theme
		synchronized(mClockThemeLock) {
			mClockTheme = mNewClockTheme;
			mClockThemeIndex = mNewClockThemeIndex;
			mNewClockTheme = null;
			mNewClockThemeIndex = -1;
			mNewClockRenderPos.set(-mWidth, -mHeight); // just to reset it
		}
		updateClockRenderPosition();		
		updateNumberLabel();
		updatePreviewStamps();

		// update cache
		updateResourceCache();
		
		// notify the listener about what is happening
		mHandler.sendEmptyMessage(MSG_SWITCH_CLOCK_FINISHED);		
	}
	public Theme getWallpaperTheme() {
		synchronized (mWallpaperThemeLock) {
			return mWallpaperTheme;
		}
	}
	public Point getClockRenderPosition() {
		return mClockRenderPos;
	}
	public int getCurrentThemeIndex() {
		return mClockThemeIndex;
	}
	public int getThemeCount() {
		return mClockThemeCount;
	}
	public int getNewThemeIndex() {
		return mNewClockThemeIndex;
	}
	public String getNumberLabelText() {
		return mNumberLabelText;
	}	
	public Drawable getNumberLabel() {
		return mNumberLabel;
	}	
	public Bitmap getStampBitmap() {
		return mPreviewStampBitmap;
	}
	public boolean isDrawCurClockPreviewStamp() {
		return mDrawClockPreviewStamp;
	}
	public boolean isDrawNewClockPreviewStamp() {
		return mDrawNewClockPreviewStamp;
	}
	/**
	 * With the workaround enabled, the flag set by the handler is ignored and the thread's
	 * liveness is checked instead; a never-started or cleared thread counts as not updating.
	 */
	public boolean isUpdatingCache() {
		// when handler messages may not be delivered, check the cache thread directly
		return mEnableHandlerFailsToDeliverWorkaroundHack ? mCacheUpdateThread != null ? mCacheUpdateThread.isAlive() : false :
				mIsUpdatingCache;	
	}
	public void setEnableHandlerFailsToDeliverWorkaroundHack() {
		mEnableHandlerFailsToDeliverWorkaroundHack = true;
	}
	@Override
	public void setProductId(String productId) {}
	@Override
	public String getProductId() {
		return null;
	}
	public boolean isLastResourceLoadSkipped() {
		return mLastResourceLoadWasSkipped;
	}	
}
