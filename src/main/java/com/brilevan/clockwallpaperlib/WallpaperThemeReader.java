/*
 * Looks up a theme's Android resources by names built from a prefix plus fixed suffixes: a
 * required title string, an optional description, a background drawable and an optional
 * four-number crop rectangle. readTheme fills the title and description through
 * readThemeBasicProperties, then stores the context, drawable id, rectangle and screen density
 * that createBackgroundBitmap needs. createBackgroundBitmap returns null until a readTheme call
 * has found a drawable.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class WallpaperThemeReader {	
	private static final String LOG_TAG = "ThemeReader";
	
	private Context mContext;	

	private int mBackgroundResId;
	/**
	 * Null means the whole image is used; otherwise it holds left, top, right, bottom, since width
	 * is computed as index 2 minus index 0.
	 */
	private int[] mBackgroundRect; 
	private float mDensity;
	
	private String mThemeTitle;
	private String mThemeDescription;
	
	/**
	 * Returns false only when the title string is missing. A missing description is allowed and
	 * leaves any earlier description unchanged.
	 */
	public boolean readThemeBasicProperties(Context context, String themePrefixName) {
		boolean resultOK = true; 
		
		Resources res = context.getResources();

		// trying to find title and description			
		String titleResourceName = themePrefixName + "_title";			// = name_of_theme_title
		int titleResId =
				res.getIdentifier(titleResourceName, "string", context.getPackageName());
		
		if(titleResId == 0) {
			resultOK = false;
			Log.d(LOG_TAG, "Failed to find resource name: " + titleResourceName);
		} else {

			String descriptionResourceName = themePrefixName + "_description";			// = name_of_theme_description
			int descriptionResId =
					res.getIdentifier(descriptionResourceName, "string", context.getPackageName());
				
			mThemeTitle = context.getResources().getString(titleResId);
			if(descriptionResId != 0)
				mThemeDescription = context.getResources().getString(descriptionResId);
		}
		
		return resultOK;
	}

	public boolean readTheme(Context context, String themePrefixName) {
		boolean resultOK = true; 
		
		if (context == null) throw new IllegalArgumentException("Context argument cannot be null");
		if (themePrefixName == null) throw new IllegalArgumentException("Theme prefix argument cannot be null");
		
		if(readThemeBasicProperties(context, themePrefixName)) {		// getting title and description		
			mContext = context;
			Resources res = mContext.getResources();

			// trying to find background
			String imageResourceName = themePrefixName + "_background_resource";			// = name_of_theme_background_resource
			String imageResourceFile = themePrefixName + "_background";						// = name_of_theme_background		
			int imageResourceNameId =
						res.getIdentifier(imageResourceName, "string", context.getPackageName());
			
			String resourceName;
			
			// A "_background_resource" string, if present, names the drawable indirectly;
			// otherwise the drawable is looked up as prefix plus "_background".
			if(imageResourceNameId != 0) {
				resourceName = res.getString(imageResourceNameId);
			}
			else
				resourceName = imageResourceFile;
			 int resId =
					res.getIdentifier(resourceName, "drawable", context.getPackageName());
			
			if(resId == 0) {
				resultOK = false;
				Log.d(LOG_TAG, "Failed to find drawable resource: " + resourceName);
			} else {
			
				// trying to find rect
				String rectResourceName = themePrefixName + "_background_rect";		// = name_of_theme_background_rect
				int[] rect = null;
				
				int rectResId =
					res.getIdentifier(rectResourceName, "array", context.getPackageName());
				if(rectResId != 0) {
					rect = res.getIntArray(rectResId);
				}
				// A missing rectangle is accepted as full image, but one without exactly four
				// values fails and keeps the earlier background fields.
				if(rect != null && rect.length != 4) {
					resultOK = false;
				} else {
					mBackgroundResId = resId; 
					mBackgroundRect = rect;

					// Stored so that the rectangle values are scaled by density when the bitmap is
					// cropped.
					mDensity = res.getDisplayMetrics().density;					
				}									
			}
		}
		else resultOK = false;
		
		return resultOK;
	}
	
	public String getThemeTitle()
	{
		return mThemeTitle;
	}

	public String getThemeDescription()
	{
		return mThemeDescription;
	}
	
	public Bitmap createBackgroundBitmap() {
		Bitmap bitmapResult = null;
		// Zero means no successful readTheme found a drawable, so null is returned.
		if(mBackgroundResId != 0) {						
			bitmapResult = BitmapFactory.decodeResource(mContext.getResources(), mBackgroundResId);
			if(mBackgroundRect != null) {						
				// Adding 0.5 before truncating rounds to the nearest pixel; for rect
				// {10,20,110,70} at density 2.0 this gives left 20, top 40, width 200, height 100.
				int left = (int)(mBackgroundRect[0]*mDensity+0.5f);
				int top = (int)(mBackgroundRect[1]*mDensity+0.5f);
				int width = (int)((mBackgroundRect[2]-mBackgroundRect[0])*mDensity+0.5f);
				int height = (int)((mBackgroundRect[3]-mBackgroundRect[1])*mDensity+0.5f);
				
				bitmapResult = Bitmap.createBitmap(bitmapResult, left, top, width, height);
			}
		}		
		
		return bitmapResult;
	}
	
	public int[] getBackgroundRect() {
		return mBackgroundRect;
	}
}
