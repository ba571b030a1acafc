/*
 * App-facing entry point for interstitial ads. activeAd records the slot, vendor and test flag and
 * starts a load on an internal TWMAdView. show() then launches TWMAdViewActivity with those values
 * as string extras, and that activity builds its own TWMAdView. activeAd must be called before
 * show, or the activity finds no slotId and finishes at once.
 */
package com.ixvinix.pt.adp.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TWMAdViewInterstitial {

	private WeakReference<Activity> activityRef = null;
	private TWMAdView twmAdView = null;
	private WeakReference<TWMAdViewListener> twmAdViewListenerRef = null;
	/**
	 * Values are kept as strings because buildParams copies them with putString and
	 * TWMAdViewActivity reads them with getString. A repeated activeAd overwrites the keys, so the
	 * last call wins.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();

	public TWMAdViewInterstitial(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);

		twmAdView = new TWMAdView(activityRef.get());
	}

	/**
	 * The listener reaches only the internal view; TWMAdViewActivity builds its own TWMAdView and
	 * sets no listener on it.
	 */
	public void setTWMAdViewListener(TWMAdViewListener twmAdViewListener) {
		twmAdViewListenerRef = new WeakReference<TWMAdViewListener>(twmAdViewListener);

		if(twmAdView == null) {
			return;
		}

		twmAdView.setTWMAdViewListener(twmAdViewListenerRef.get());
	}

	public void activeAd(String slotId, String vendorId, boolean  isTest) {

		if(twmAdView == null) {

			popOnFailedToReceiveAdEvent();

			return;
		}

		params.put("slotId", slotId);
		params.put("vendorId", vendorId);
		params.put("isTest", String.valueOf(isTest));

		twmAdView.activeAd(slotId, vendorId, isTest);

	}

	public void show() {
		if(twmAdView == null) {

			popOnFailedToReceiveAdEvent();

			return;
		}

		Activity activity = activityRef.get();

		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(activity, TWMAdViewActivity.class);
		intent.putExtras(buildParams());

		activity.startActivity(intent);
	}

	private Bundle buildParams() {
		Bundle result = new Bundle();

		for (String key : params.keySet()) {

			result.putString(key, params.get(key));

		}

		return result;
	}

	/**
	 * Reports failure with a null view, and does nothing when no listener was set or the weakly
	 * held listener has been collected.
	 */
	private void popOnFailedToReceiveAdEvent() {
		if(twmAdViewListenerRef == null) {
			return;
		}

		TWMAdViewListener twmAdViewListener = twmAdViewListenerRef.get();
		if(twmAdViewListener == null) {
			return;
		}

		twmAdViewListener.onFailedToReceiveAd(null);

	}

}
