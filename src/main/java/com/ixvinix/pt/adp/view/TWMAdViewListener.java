package com.ixvinix.pt.adp.view;

import android.view.View;

/**
 * The listener interface for receiving banner ad events. The class that is
 * interested in processing an event implements this interface, and the object
 * created with that class is registered with a component through its
 * {@code setTWMAdViewListener(TWMAdViewListener)} method.
 */
public interface TWMAdViewListener {
	/**
	 * This method will be invoked when a banner ad has been received by the
	 * client.
	 * 
	 * @param twmAdView
	 *            The received banner ad.
	 */
	public void onReceiveAd(View twmAdView);

	/**
	 * This method will be invoked when the banner ad request or loading failed.
	 * 
	 * @param twmAdView
	 *            The built/loaded banner ad.
	 */
	public void onFailedToReceiveAd(View twmAdView);
}
