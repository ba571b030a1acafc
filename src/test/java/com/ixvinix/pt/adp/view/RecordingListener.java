/*
 * Both callbacks append an event name and the view they were handed to parallel lists, so
 * views.get(i) is the view behind events.get(i).
 */
package com.ixvinix.pt.adp.view;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Records what a TWMAdViewListener hears, and keeps the views it is handed. */
class RecordingListener implements TWMAdViewListener {

	final List<String> events = new ArrayList<String>();
	final List<View> views = new ArrayList<View>();

	@Override
	public void onReceiveAd(View twmAdView) {
		events.add("onReceiveAd");
		views.add(twmAdView);
	}

	@Override
	public void onFailedToReceiveAd(View twmAdView) {
		events.add("onFailedToReceiveAd");
		views.add(twmAdView);
	}
}
