/*
 * Exposes methods to page JavaScript through the JSWebView's "android" bridge: opening a URL in
 * the dialer, an in-app activity or a browser; reporting the view's encoded location; and
 * signalling that the page has finished. Bridge calls can arrive off the handler's thread, so the
 * calls that start activities or touch the view are posted to a Handler created with the executor.
 * All collaborators are held weakly and every entry point returns quietly once one of them is
 * gone.
 */
package com.ixvinix.pt.adp.view.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.ixvinix.pt.adp.view.TWMAdActivity;
import com.ixvinix.pt.util.Log;

import java.lang.ref.WeakReference;

/**
 * The Class JSWebViewExecutor. JavaScript interface exposed to the pages of a
 * {@link JSWebView}.
 */
@SuppressLint("SetJavaScriptEnabled")
public class JSWebViewExecutor {

	/** The Constant TAG. */
	private static final String TAG = JSWebViewExecutor.class.getSimpleName();
	/**
	 * Weak so the bridge, which the WebView keeps, does not keep the context or the view alive.
	 */
	private WeakReference<Context> contextRef = null;
	private WeakReference<JSExecutingListener> jsExecutingListenerRef = null;
	private WeakReference<JSWebView> jsWebViewRef = null;

	/**
	 * The private instance of {@link Handler}, used to run the JavaScript
	 * callbacks on the thread that created this executor.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * JSWebView passes itself as both the listener and the view.
	 */
	public JSWebViewExecutor(Context context, JSExecutingListener jsExecutingListener, JSWebView jsWebView) {
		this.contextRef = new WeakReference<Context>(context);
		this.jsExecutingListenerRef = new WeakReference<JSExecutingListener>(jsExecutingListener);
		this.jsWebViewRef = new WeakReference<JSWebView>(jsWebView);
	}

	/** Launch with WebView. */
	private static final int DISPLAY_WEBVIEW = 0;

	/** Launch with Browser. */
	private static final int DISPLAY_BROWSER = 1;

	/**
	 * Display the url by the given type.
	 * 
	 * @param displayUrl
	 *            the url to display.
	 * @param displayType
	 *            the display type, <code>$DISPLAY_WEBVIEW</code> or
	 *            <code>$DISPLAY_BROWSER</code>.
	 */
	@JavascriptInterface
	public void displayByType(final String displayUrl, final String displayType) {
		// Runs on the handler thread, because activities are started from here.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "displayByType(" + displayUrl + ", " + displayType + ") has been triggered.");
				if (contextRef == null) {
					return;
				}
				Context context = contextRef.get();
				if (context == null) {
					return;
				}
				// A display type that is not an integer becomes -1 and falls to the unknown
				// branch.
				int type = -1;
				try {
					type = Integer.parseInt(displayType);
				} catch (NumberFormatException e) {
					// not a known type: a tel: URL still dials, anything else does nothing
				}
				// The tel: check comes before the type switch, so a phone URL always opens the
				// dialer, whatever type is given. ACTION_DIAL fills in the number but does not
				// place the call.
				if (displayUrl.startsWith("tel:")) {
					Log.d(TAG, "displayByType invoked with url(" + displayUrl + ")");
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(displayUrl));
					// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
					// Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					return;
				}
				switch (type) {
				case DISPLAY_WEBVIEW: {
					Log.d(TAG, "displayByType(" + displayUrl + ", DISPLAY_WEBVIEW) has been invoked.");
					Intent intent = new Intent();
					// Type 0 opens TWMAdActivity and passes the URL under the extra key "_Url".
					intent.putExtra("_Url", displayUrl);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(context, TWMAdActivity.class);
					context.startActivity(intent);
				}
					break;
				case DISPLAY_BROWSER: {
					Log.d(TAG, "displayByType(" + displayUrl + ", DISPLAY_BROWSER) has been invoked.");
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Type 1 hands the URL to whatever app handles ACTION_VIEW.
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(displayUrl));
					context.startActivity(intent);
				}
					break;
				default:
					Log.d(TAG, "displayByType(" + displayUrl + ", UNKNOWN) can not be invoked.");
					break;
				}
			}
		});
	}

	/**
	 * Get the current location of the web view, as the Base64 encoded
	 * "longitude|latitude|accuracy" string, or an empty string if unknown.
	 * 
	 * @return the encoded location
	 */
	@JavascriptInterface
	public String getLocation() {
		// Runs synchronously so the value can be returned to the script. It refreshes the location
		// first, then returns the Base64 string, or "" if the view is gone or no fix exists.
		Log.d(TAG, "getLocation() invoked");
		if (jsWebViewRef == null) {
			return "";
		}
		JSWebView jsWebView = jsWebViewRef.get();
		if (jsWebView == null) {
			return "";
		}
		jsWebView.updateLocation();
		return jsWebView.getCurrentLocationStr();
	}

	/**
	 * Notifies the listener that the page has finished loading.
	 */
	@JavascriptInterface
	public void onloadFinish() {
		Log.d(TAG, "onloadFinish() invoked");
		// Posted so that JSWebView.onPageFinished, which changes layout parameters, runs on the
		// handler thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (jsExecutingListenerRef == null) {
					Log.e(TAG, "jsExecutingListener is null");
					return;
				}
				JSExecutingListener jsExecutingListener = jsExecutingListenerRef.get();
				if (jsExecutingListener == null) {
					Log.e(TAG, "jsExecutingListener is null");
					return;
				}
				jsExecutingListener.onPageFinished();
			}
		});
	}
}
