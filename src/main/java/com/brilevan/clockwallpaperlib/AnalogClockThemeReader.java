/*
 * Reads an analog clock theme from an XML resource and cuts the hand images out of one shared
 * drawable. readTheme parses several tags. The analogclocktheme tag must carry an id and may carry
 * a product_id. The dial and hands tags name drawables. The hour-hand, minute-hand and second-hand
 * tags each give a crop rectangle and a pivot. readTheme stores the results only after everything
 * has parsed and the drawable names resolve, so a failed read leaves earlier state unchanged.
 * createBitmaps and the center-point getters rely on a successful readTheme, and they scale every
 * coordinate by display density.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnalogClockThemeReader {

	private static final String LOG_TAG = "7art";
	
	private Context mContext;
	
	private String mProductId;
	private String mThemeId;
	private int mDialResId;
	private int mHandsResId;
	/**
	 * Each array holds six values in this order: x1, y1, x2, y2, xCenter, yCenter. The values are
	 * in theme units, before density scaling.
	 */
	private int[] mHourRectAndCenter;
	private int[] mMinuteRectAndCenter;
	private int[] mSecondRectAndCenter;
	/**
	 * Display density captured during readTheme. It converts theme coordinates to pixels.
	 */
	private float mDensity;
	
	
	/**
	 * 
	 * @param resId theme resource id
	 * @return true if successful, false otherwise
	 */
	public boolean readTheme(Context context, int resId) {
		// Any failure logs a message and returns false. A resource that is not found counts as a
		// failure, while a null context throws.
		if (context == null) {
			throw new IllegalArgumentException("Context argument cannot be null");
		}
		
		XmlResourceParser xml;
		Resources res = context.getResources();
		try {
			xml = res.getXml(resId);
		} catch (Resources.NotFoundException ex) {
			Log.d(LOG_TAG, "Resource xml not found, id:" + resId);
			return false;
		}
		
		String error = null;
		String dialRes = null;
		String handsRes = null;
		int[] hourRect = null;
		int[] minuteRect = null;
		int[] secondRect = null;
		String productId = null;
		String themeId = null;
		try {
			// Walks the pull-parser events and handles start tags only. The first invalid tag
			// breaks out with an error message.
			for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT;
					e = xml.next()) {
				if (e != XmlPullParser.START_TAG)
					continue;
				
				final String n = xml.getName();
				if (n.equals("analogclocktheme")) {
					// get some properties						
					productId = xml.getAttributeValue(null, "product_id");
					themeId = xml.getAttributeValue(null, "id");					
					if (themeId == null) {
						error = "theme id is not specified";
						break;
					}					
					
				}/*  if analogclocktheme */
				
				else if (n.equals("dial")) {
					dialRes = xml.getAttributeValue(null, "resourceId");
					if (dialRes == null) {
						error = "dial resource not found";
						break;
					}
					
				} /* if dial */
				
				else if (n.equals("hands")) {
					handsRes = xml.getAttributeValue(null, "resourceId");
					if (handsRes == null) {
						error = "hands resource not found";
						break;
					}
					
				} /* if hands */
				
				else if (n.equals("hour-hand")) {
					// The error text names the hand, and the check after the loop appends to it.
					hourRect = readClockHandAttributes(xml);
					if (hourRect == null) {
						error = "hour";
						break;
					}
					
				} /* if hour-hand */
				
				else if (n.equals("minute-hand")) {
					minuteRect = readClockHandAttributes(xml);
					if (minuteRect == null) {
						error = "minute";
						break;
					}
					
				} /* if minute-hand */
				
				else if (n.equals("second-hand")) {
					secondRect = readClockHandAttributes(xml);					
					if (secondRect == null) {
						error = "second";
						break;
					}
					
				} /* if second-hand */
			}
			
			// A theme that lacks any of the three hand tags also fails.
			if (hourRect == null || minuteRect == null || secondRect == null) {
				error = error + " hand rectangle not defined";
			}
			
		} catch (XmlPullParserException e) {
			Log.d(LOG_TAG, "failed to parse xml");
			error = "xml not read to the end";
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(LOG_TAG, "failed to parse xml");
			error = "xml not read to the end";
			e.printStackTrace();
		} finally {
			// The parser is closed on every path, including parse and I/O failures.
			xml.close();
		}
		
		if (error != null) {
			Log.d(LOG_TAG, "parse failed: " + error);
			return false;
		}
		
		// Resolves the dial and hands names as drawable resources in the context's own package. An
		// id of 0 means no such drawable exists.
		int dialId = res.getIdentifier(dialRes, "drawable", context
				.getPackageName());
		if (dialId == 0) {
			Log.d(LOG_TAG, "failed to find dial resource");
			return false;
		}
		
		int handsId = res.getIdentifier(handsRes, "drawable", context
				.getPackageName());
		if (handsId == 0) {
			Log.d(LOG_TAG, "failed to find hour hand resource");
			return false;
		}
		
		
		// all ok
		mContext = context;
		mDialResId = dialId;
		mHandsResId = handsId;
		mHourRectAndCenter = hourRect;
		mMinuteRectAndCenter = minuteRect;
		mSecondRectAndCenter = secondRect;
		mThemeId = themeId;
		mProductId = productId;
		mDensity = res.getDisplayMetrics().density;
		return true;
	}
	
	
	/**
	 * Returns null if any of the six attributes is missing or is not a decimal integer.
	 */
	private int[] readClockHandAttributes(XmlResourceParser xml) {
		String x1 = xml.getAttributeValue(null, "x1");
		String y1 = xml.getAttributeValue(null, "y1");
		String x2 = xml.getAttributeValue(null, "x2");
		String y2 = xml.getAttributeValue(null, "y2");
		String x = xml.getAttributeValue(null, "xCenter");
		String y = xml.getAttributeValue(null, "yCenter");
		
		int[] result = null;
		if (x1 == null || y1 == null || x2 == null || y2 == null || x == null || y == null) {
			Log.d(LOG_TAG, "some required rect attributes are missing");
			
		} else {				
			try {
				result = new int[] {Integer.parseInt(x1), Integer.parseInt(y1),
						Integer.parseInt(x2), Integer.parseInt(y2), Integer.parseInt(x), Integer.parseInt(y)};
				
			} catch(NumberFormatException ex) {
				Log.d(LOG_TAG, "failed to parse int value");
			}
		}
		
		return result;
	}
	
	
	/**
	 * Returns null if readTheme has not succeeded. Otherwise it returns the dial at index 0 and
	 * the hour, minute and second crops at indexes 1 to 3.
	 */
	public Bitmap[] createBitmaps() {
		Bitmap[] result = null;
		if (mDialResId != 0 && mHandsResId != 0) {
			result = new Bitmap[4];
			
			result[0] = BitmapFactory.decodeResource(mContext.getResources(), mDialResId);
			
			Bitmap hands = BitmapFactory.decodeResource(mContext.getResources(), mHandsResId);
			// Each crop scales x1 and y1 and the width and height by density, rounding to the
			// nearest pixel with +0.5. For example, at density 1.5, x1 = 11 gives (int)(17.0) =
			// 17, and a width of 10 gives 15.
			result[1] = Bitmap.createBitmap(	hands,
												(int)(0.5f + mHourRectAndCenter[0] * mDensity),
												(int)(0.5f + mHourRectAndCenter[1] * mDensity),
												(int)(0.5f + (mHourRectAndCenter[2] - mHourRectAndCenter[0]) * mDensity),
												(int)(0.5f + (mHourRectAndCenter[3] - mHourRectAndCenter[1]) * mDensity) );
			result[2] = Bitmap.createBitmap(	hands,
												(int)(0.5f + mMinuteRectAndCenter[0] * mDensity),
												(int)(0.5f + mMinuteRectAndCenter[1] * mDensity),
												(int)(0.5f + (mMinuteRectAndCenter[2] - mMinuteRectAndCenter[0]) * mDensity),
												(int)(0.5f + (mMinuteRectAndCenter[3] - mMinuteRectAndCenter[1]) * mDensity) );
			result[3] = Bitmap.createBitmap(	hands,
												(int)(0.5f + mSecondRectAndCenter[0] * mDensity),
												(int)(0.5f + mSecondRectAndCenter[1] * mDensity),
												(int)(0.5f + (mSecondRectAndCenter[2] - mSecondRectAndCenter[0]) * mDensity),
												(int)(0.5f + (mSecondRectAndCenter[3] - mSecondRectAndCenter[1]) * mDensity) );
		}
		return result;
	}
	
	
	/**
	 * The pivot is scaled and rounded the same way as the crop. AnalogClockTheme uses it as a
	 * point inside the cropped hand bitmap.
	 */
	public Point getHourCenterPoint() {
		return new Point((int)(0.5f + mHourRectAndCenter[4] * mDensity),
				(int)(0.5f + mHourRectAndCenter[5] * mDensity));
	}
	
	public Point getMinuteCenterPoint() {
		return new Point((int)(0.5f + mMinuteRectAndCenter[4] * mDensity),
				(int)(0.5f + mMinuteRectAndCenter[5] * mDensity));
	}
	
	public Point getSecondCenterPoint() {
		return new Point((int)(0.5f + mSecondRectAndCenter[4] * mDensity),
				(int)(0.5f + mSecondRectAndCenter[5] * mDensity));
	}
	
	public String getThemeId() {
		return mThemeId;
	}
	
	public String getProductId() {
		return mProductId;
	}
	
	public int[] getHourRectAndCenter() {
		return mHourRectAndCenter;
	}
	
	public int[] getMinuteRectAndCenter() {
		return mMinuteRectAndCenter;
	}
	
	public int[] getSecondRectAndCenter() {
		return mSecondRectAndCenter;
	}

}
