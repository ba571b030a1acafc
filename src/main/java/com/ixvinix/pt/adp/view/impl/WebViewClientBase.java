/*
 * Relays WebView page-load results to a single TWMAdViewListener: a finished page triggers a
 * redraw and then onReceiveAd, and a load error triggers onFailedToReceiveAd. The listener is held
 * weakly, and both callbacks do nothing until setListener has been called or after the listener
 * has been collected.
 */
package com.ixvinix.pt.adp.view.impl;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvinix.pt.adp.view.TWMAdViewListener;
import com.ixvinix.pt.util.Log;

import java.lang.ref.WeakReference;

/**
 * WebViewClient proxy definition, is the advance WebViewClient which supports
 * <code>${TWMAdViewListener}</code> for be notified as page loading either
 * successfully or failed.
 * 
 */
public class WebViewClientBase extends WebViewClient {

	/** The listener ref. */
	private WeakReference<TWMAdViewListener> listenerRef = null;

	/** The Constant TAG. */
	private static final String TAG = "WebViewClientBase";

	/**
	 * Sets the listener.
	 * 
	 * @param l
	 *            the new listener
	 */
	public void setListener(TWMAdViewListener l) {
		// Each call replaces the previous listener, and it is held weakly.
		listenerRef = new WeakReference<TWMAdViewListener>(l);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
	 * java.lang.String)
	 */
	@Override
	public void onPageFinished(WebView webView, String url) {
		Log.d(TAG, "onPageFinished invoked!!");
		if (listenerRef == null) {
			return;
		}
		TWMAdViewListener listener = listenerRef.get();
		if (listener == null) {
			return;
		}
		// The view is redrawn before the listener is told that the page has loaded.
		webView.invalidate();
		listener.onReceiveAd(webView);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView,
	 * int, java.lang.String, java.lang.String)
	 */
	@Override
	public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
		Log.d(TAG, "onReceivedError invoked!!");
		if (listenerRef == null) {
			return;
		}
		TWMAdViewListener listener = listenerRef.get();
		if (listener == null) {
			return;
		}
		// Only error reports that come through this callback signature reach the listener.
		listener.onFailedToReceiveAd(webView);
	}
}
