/*
 * Draws frames onto the wallpaper surface on its own thread. Each pass locks the canvas, renders
 * the wallpaper background, then the clock translated so the dial is centred, then the wallpaper
 * foreground, and posts the canvas. When paused, the thread waits on its own monitor, and setters
 * that change the picture call notify so that a paused renderer draws another frame; when running,
 * it redraws continuously. Theme swaps and rendering share the surface holder's lock, so a theme
 * is never replaced in the middle of a frame.
 */
package com.brilevan.clockwallpaperlib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.brilevan.sevenartlib.Theme;

public class ClockWallpaperRenderer extends Thread {
	// settings
    private static final boolean REPORT_FPS = false;
    private static final int FPS_REPORT_TIME = 5000;    
    
    private final Paint mDebugPaint = new Paint();

    // current state
    private boolean mRunState;
    /**
     * True while paused; it is checked under this object's monitor after every frame.
     */
    private boolean mWaitState;
    
    // surface parameters
    private int mWidth;
    private int mHeight;
    private final SurfaceHolder mSurfaceHolder;
    
    // theme rendering parameters
    private boolean mIsPreview;
    private Theme mWallpaperTheme;
    private Theme mClockTheme;
    /**
     * Uptime of the previous frame; it is reset on resume so the first frame after a pause gets a
     * small delta rather than the whole paused time.
     */
    private long mLastUpdateTime;
    private boolean mShowClockEnabled;
    
    private int mCollectedFramesCount;
    private long mLastFpsMeasureStartTime;
    
    private final Point mClockRenderPos = new Point();

    public ClockWallpaperRenderer(SurfaceHolder surfaceHolder) {
    	super();
    	
        mSurfaceHolder = surfaceHolder;
        
        mDebugPaint.setColor(Color.RED);
        
        // Starts paused: after start, the loop draws one frame and waits. Running from here on, so
        // that a stop which comes before the thread is scheduled is not lost.
        mWaitState = true;
        mRunState = true;
        mShowClockEnabled = true;
    }
    
    public void resumePainting() {
    	mWaitState = false;
        mLastFpsMeasureStartTime = SystemClock.uptimeMillis();
        mLastUpdateTime = SystemClock.uptimeMillis();
        synchronized (this) {
        	notify();
        }
    }
    
    public void pausePainting() {
    	mWaitState = true;
    	synchronized (this) {
        	notify();
        }
    }
    
    public void stopPainting() {
        mRunState = false;
        // Clearing mWaitState as well keeps the loop from waiting again before it sees mRunState
        // false.
        mWaitState = false;
        synchronized (this) {
        	notify();
        }
    }
    
    public void setIsPreview(boolean isPreview) {
        mIsPreview = isPreview;
    }
    
    public void setWallpaperTheme(Theme theme) {
       // Holding the surface holder lock makes the swap wait for any frame in progress.
       synchronized (mSurfaceHolder) {
            mWallpaperTheme = theme;
        }
    }
    
    public void setClockTheme(Theme theme) {
        synchronized (mSurfaceHolder) {
            mClockTheme = theme;
            // The position depends on the new theme's dial size and the current surface size.
            updateClockRenderPosition();
        }
        // Wakes a paused loop so the new clock gets drawn.
        synchronized (this) {
        	notify();
        }
     }
    
    public Theme getWallpaperTheme() {
        return mWallpaperTheme;
    }
    
    public Theme getClockTheme() {
        return mClockTheme;
    }
    
    public Point getClockRenderPosition() {
        return mClockRenderPos;
    }
    
    public void setSurfaceSize(final int width, final int height) {
        mWidth = width;
        mHeight = height;
        
        if (mWallpaperTheme != null) {
            mWallpaperTheme.onScreenSizeChanged(mWidth, mHeight);
        }
        // Under the holder lock, so a frame never undoes its clock translation with a new position.
        synchronized (mSurfaceHolder) {
            updateClockRenderPosition();
        }
        
    	// Wakes a paused loop so the new size gets drawn.
    	synchronized (this) {
        	notify();
        } 	
    }
    
    public void setShowClockEnabled(boolean showClock) {
    	mShowClockEnabled = showClock;
    }
    
    public boolean isShowClockEnabled() {
    	return mShowClockEnabled;
    }
    
    public void setOffsetsChanged(float xOffset) {
    	if (mWallpaperTheme != null) {
    		// The y offset of 0 and both steps of 1.0 are fixed here, whatever the engine
    		// received.
    		mWallpaperTheme.onBackgroundOffsetsChanged(xOffset, 0.0f, 1.0f, 1.0f);
    	}
    	synchronized (this) {
        	notify();
        }
    }
    
    public void processTouchDown(float x, float y) {
        if (mWallpaperTheme != null) {
            mWallpaperTheme.onTouchDown(x, y);
        }
    }
    
    public void processTouchMove(float x, float y) {
        if (mWallpaperTheme != null) {
            mWallpaperTheme.onTouchMove(x, y);
        }
    }
    
    public void processTouchUp(float x, float y) {
        if (mWallpaperTheme != null) {
            mWallpaperTheme.onTouchUp(x, y);
        }
    }
   
    @Override
    public void run() {
        Canvas c = null;
        
        mLastFpsMeasureStartTime = SystemClock.uptimeMillis();
        mLastUpdateTime = SystemClock.uptimeMillis();
        
        while (mRunState) {
        	try {
        		c = mSurfaceHolder.lockCanvas();
        		if (c != null) {
        			synchronized (mSurfaceHolder) {
	                    final long curTime = SystemClock.uptimeMillis();
	                    // Elapsed milliseconds since the last frame, passed to every render call;
	                    // for example, a frame at 10016 after one at 10000 gives 16.
	                    final int timeDelta = (int)(curTime - mLastUpdateTime);
	                    mLastUpdateTime = curTime;

	                    if (mWallpaperTheme != null) {
	                        mWallpaperTheme.renderBackground(c, timeDelta);
	                    }
	                    
	                    if (mClockTheme != null && mShowClockEnabled) {
	                        // The clock draws with its origin at the dial's top-left corner, and
	                        // the translation is undone before the wallpaper foreground is drawn.
	                        c.translate(mClockRenderPos.x, mClockRenderPos.y);
	                        mClockTheme.renderForeground(c, timeDelta);
	                        c.translate(-mClockRenderPos.x, -mClockRenderPos.y);
	                    }
	                    
	                    if (mWallpaperTheme != null) {
	                        mWallpaperTheme.renderForeground(c, timeDelta);
	                    }
	                }
        		}
        	} finally {
        		// Posting in finally returns the canvas even if a theme throws while rendering.
        		if (c != null) {
        			mSurfaceHolder.unlockCanvasAndPost(c);
                }
        	}
        	
        	synchronized (this) {
        		// A paused loop blocks here until a notify; otherwise the next frame starts
        		// immediately, with no frame-rate limit.
        		if (mWaitState) {
        			try {
        				wait();
        			} catch (Exception e) {
        			}
        		}
        	}
        }
    }
    
    private void updateClockRenderPosition() {
        if (mClockTheme != null) {
            // The cast requires every clock theme to be an AnalogClockTheme. For example, a 200
            // pixel dial on a 480 by 800 surface gives halfSize 100 and a top-left corner of (140,
            // 300), which centres the dial.
            int halfSize = ((AnalogClockTheme)mClockTheme).getDialSize() / 2;
            mClockRenderPos.x = (mWidth / 2) - halfSize;
            mClockRenderPos.y = (mHeight / 2) - halfSize;
        }
    }
}
