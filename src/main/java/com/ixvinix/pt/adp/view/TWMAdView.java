/*
 * A RelativeLayout that hosts a JSWebView and asks it to load an ad from a fixed endpoint. The
 * public activeAd overloads first set banner or interstitial mode. The four-argument overload then
 * checks the "WxH" format for banners, sizes this view, and checks connectivity. With a network it
 * passes the slot, vendor, test mark and, for banners, the format to JSWebView. Without one it
 * triggers JSWebView's failure callback directly. The host activity is held only through a
 * WeakReference, and every path that needs it returns early once the activity is gone.
 */
package com.ixvinix.pt.adp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixvinix.pt.adp.view.impl.JSWebView;
import com.ixvinix.pt.util.Log;

import java.lang.ref.WeakReference;

@SuppressLint("SetJavaScriptEnabled")
public class TWMAdView extends RelativeLayout {

	/**
	 * toString yields the "WxH" string that activeAd validates and convertAdFormatToId maps back
	 * to a layout size.
	 */
	public enum AdSize {
		BANNER_640x100,
		BANNER_320x320,
		BANNER_300x250,
		BANNER_1024x90,
		BANNER_728x90,
		BANNER_468x60,
		BANNER_110x700,
		BANNER_640x640;

		@Override
		public String toString() {
			switch (this) {
			case BANNER_640x100:
				return FORMAT_AD_640x100;
			case BANNER_320x320:
				return FORMAT_AD_320x320;
			case BANNER_300x250:
				return FORMAT_AD_300x250;
			case BANNER_1024x90:
				return FORMAT_AD_1024x90;
			case BANNER_728x90:
				return FORMAT_AD_728x90;
			case BANNER_468x60:
				return FORMAT_AD_468x60;
			case BANNER_110x700:
				return FORMAT_AD_110x700;
			case BANNER_640x640:
				return FORMAT_AD_640x640;
			default:
				return FORMAT_AD_640x100;
			}
		}

	}

	private static final String TAG = "TWMAdView";

	private JSWebView jsWebView = null;
	/**
	 * Set by the boolean overloads of activeAd before they delegate. Calling the string overload
	 * directly reuses whatever mode was set last, which is false initially.
	 */
	private boolean isInterstitial = false;
	private WeakReference<Activity> activityRef = null;
	/**
	 * Last computed layout size in pixels; width may be LayoutParams.MATCH_PARENT for a stretched
	 * 640x100 banner.
	 */
	private int width = 640;
	private int height = 100;

	private String loadUrl = "http://agent.tamedia.com.tw/rmadp/g/jsp/android-v5.jsp";

	public TWMAdView(Activity activity) {
		super(activity);
		initView(activity);
	}

	public TWMAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The inflating context is cast to Activity, so inflating this view with any other context
		// throws ClassCastException.
		initView((Activity) context);
	}

	private void initView(Activity activity){
		activityRef = new WeakReference<Activity>(activity);
		jsWebView = new JSWebView(activityRef.get());
		addView(jsWebView);
	}

	public void setTWMAdViewListener(TWMAdViewListener twmAdViewListener) {
		jsWebView.setTWMAdViewListener(twmAdViewListener);
	}

	/**
	 * Interstitial request: the format passed on is null, which is allowed only because
	 * isInterstitial skips the format check.
	 */
	public void activeAd(String slotId, String vendorId, boolean  isTest) {
		isInterstitial = true;
		if(isTest) {
			activeAd(slotId, vendorId, "1", null);
		} else {
			activeAd(slotId, vendorId, "0", null);
		}
	}

	/**
	 * adSize must be non-null, since its toString is called here.
	 */
	public void activeAd(String slotId, String vendorId, boolean isTest, AdSize adSize) {
		isInterstitial = false;
		if(isTest) {
			activeAd(slotId, vendorId, "1", adSize.toString());
		} else {
			activeAd(slotId, vendorId, "0", adSize.toString());
		}
	}

	/**
	 * testMark is "1" for test ads and "0" otherwise, as produced by the boolean overloads.
	 */
	public void activeAd(String slotId, String vendorId, String testMark, String format) {
		if (activityRef == null) {
			return;
		}
		Context context = activityRef.get();
		if (context == null) {
			return;
		}

		// interstitial ads fill the screen and carry no format
		if (!isInterstitial) {
			//format check : AAAxBBB
			if(format.indexOf("x") < 0) {
				Log.e(TAG, "Please input the valid format of the banner.");
				return;
			}

			String[] formatSize = format.split("x");
			if(formatSize.length != 2 ) {
				Log.e(TAG, "Please input the valid format of the banner.");
				return;
			}

			try {
				Integer.parseInt(formatSize[0]);
				Integer.parseInt(formatSize[1]);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Please input the valid format of the banner.");
				return;
			}
		}

		setBackgroundColor(Color.TRANSPARENT);

		// Sizing happens before the network check, so the view takes its final size even when the
		// load fails.
		setLayoutWidthAndHeight(format);

		ConnectivityManager conn = (ConnectivityManager)activityRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isConnected() ) {

			jsWebView.setIsInterstitial(isInterstitial);
			if (isInterstitial) {
				jsWebView.loadUrl(loadUrl, slotId, vendorId, testMark);
			} else {
				jsWebView.loadUrl(loadUrl, slotId, vendorId, testMark, format);
			}

		} else {

			Log.d(TAG, "There is no available network connection.");

			jsWebView.onFailedToReceiveAd(jsWebView);
		}
	}

	private void setLayoutWidthAndHeight(String format) {

		Log.d(TAG, "format = " + format);

		if (activityRef == null) {
			return;
		}
		Context context = activityRef.get();
		if (context == null) {
			return;
		}

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Log.d(TAG, "screen: width: " + display.getWidth() + ", height: " + display.getHeight() );

		// An interstitial takes the full display size.
		if (isInterstitial) {
			width = display.getWidth();
			height = display.getHeight();
			Log.d(TAG, "setLayout(interstitial): width: " + width + ", height: " + height );

			updateLayoutParams(height, width);

			return;
		}

		switch (convertAdFormatToId(format)) {
		case ID_AD_640x100:
			
			int displayWidth = display.getWidth();
			
			// screens up to 720 wide stretch the banner to full width, keeping its aspect ratio
			if (displayWidth <= 720) {
				Log.d(TAG, "adjust 640x100 size");

				this.width = LayoutParams.MATCH_PARENT;
				this.height = displayWidth * 100 /640;
				
			} else {
				Log.d(TAG, "fixed 640x100 size");
				
				this.width = 640;
				this.height = 100;
			}
			
			break;
		case ID_AD_320x320:
			this.width = 320;
			this.height = 320;
			break;
		case ID_AD_300x250:
			this.width = 300;
			this.height = 250;
			break;
		case ID_AD_1024x90:
			this.width = 1024;
			this.height = 90;
			break;
		case ID_AD_728x90:
			this.width = 728;
			this.height = 90;
			break;
		case ID_AD_468x60:
			this.width = 468;
			this.height = 60;
			break;
		case ID_AD_110x700:
			this.width = 110;
			this.height = 700;
			break;
		case ID_AD_640x640:
			this.width = 640;
			this.height = 640;
			break;
		default:
			this.width = 640;
			this.height = 100;
			break;
		}

		Log.d(TAG, "setLayout: width: " + width + ", height: " + height );

		updateLayoutParams(height, width);
	}

	/**
	 * Note the argument order: height first. With no params yet, plain ViewGroup.LayoutParams are
	 * created. Otherwise the existing params are changed in place, which keeps their
	 * parent-specific type and rules.
	 */
	private void updateLayoutParams(int height, int width) {
		if(getLayoutParams() != null) {
			Log.d(TAG, "getLayoutParams().getClass(): " + getLayoutParams().getClass());
		}
		ViewGroup.LayoutParams lp = getLayoutParams();
		if(lp == null) {
			setLayoutParams(new ViewGroup.LayoutParams(width,height));

		} else {
			lp.height = height;
			lp.width = width;
			setLayoutParams(lp);
		}
	}


	private static final String FORMAT_AD_640x100 = "640x100";
	private static final String FORMAT_AD_320x320 = "320x320";
	private static final String FORMAT_AD_300x250 = "300x250";
	private static final String FORMAT_AD_1024x90 = "1024x90";
	private static final String FORMAT_AD_728x90 = "728x90";
	private static final String FORMAT_AD_468x60 = "468x60";
	private static final String FORMAT_AD_110x700 = "110x700";
	private static final String FORMAT_AD_640x640 = "640x640";

	/**
	 * Used only as switch labels in setLayoutWidthAndHeight.
	 */
	private static final int ID_AD_640x100 = 0x0;
	private static final int ID_AD_320x320 = 0x01;
	private static final int ID_AD_300x250 = 0x02;
	private static final int ID_AD_1024x90 = 0x03;
	private static final int ID_AD_728x90 = 0x04;
	private static final int ID_AD_468x60 = 0x05;
	private static final int ID_AD_110x700 = 0x06;
	private static final int ID_AD_640x640 = 0x07;

	/**
	 * Maps a format string to its layout id; unknown formats map to 640x100.
	 */
	private int convertAdFormatToId(String format) {
		if (FORMAT_AD_640x100.equals(format)) {
			return ID_AD_640x100;
		} else if(FORMAT_AD_320x320.equals(format)) {
			return ID_AD_320x320;
		} else if(FORMAT_AD_300x250.equals(format)) {
			return ID_AD_300x250;
		} else if(FORMAT_AD_1024x90.equals(format)) {
			return ID_AD_1024x90;
		} else if(FORMAT_AD_728x90.equals(format)) {
			return ID_AD_728x90;
		} else if(FORMAT_AD_468x60.equals(format)) {
			return ID_AD_468x60;
		} else if(FORMAT_AD_110x700.equals(format)) {
			return ID_AD_110x700;
		} else if(FORMAT_AD_640x640.equals(format)) {
			return ID_AD_640x640;
		} else {
			return ID_AD_640x100;
		}
	}

}
