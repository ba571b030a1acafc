/*
 * Adapts a TWMAdView banner to the Google Ads custom-event banner mediation interface.
 * requestBannerAd picks the best standard size for the slot and maps it to a TWMAdView size. It
 * then builds the view and registers a TWMAdBannerListenerBridge, which reports load results back
 * to this class as an AdListener. Each AdListener callback forwards to the mediation listener,
 * which is held only weakly and is dropped by destroy. Callbacks that arrive before a request,
 * after destroy, or after that listener is collected are ignored.
 */
package com.ixvinix.pt.adp.mediation;

import android.app.Activity;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.ixvinix.pt.adp.mediation.bridge.TWMAdBannerListenerBridge;
import com.ixvinix.pt.adp.view.TWMAdView;
import com.ixvinix.pt.util.Log;

import java.lang.ref.WeakReference;

public class TAMediaBanner implements CustomEventBanner, AdListener {

    private static final String TAG = TAMediaBanner.class.getSimpleName();
    
    /**
     * Null before the first request and after destroy. Otherwise it points weakly at the listener
     * passed to requestBannerAd.
     */
    private WeakReference<CustomEventBannerListener> customEventBannerListenerRef;

    /** The view being loaded, held so that it lives until its result comes. */
    private TWMAdView twmAdView;

    @Override
    public void destroy() {
        customEventBannerListenerRef = null;
    }

    @Override
    public void requestBannerAd(CustomEventBannerListener bannerListener, Activity activity,
            String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
            Object extra) {
        Log.d(TAG, "requestBannerAd(label=" + label + ",serverParameter=" + serverParameter
            + ",extra=" + extra + ")");

        customEventBannerListenerRef = new WeakReference<CustomEventBannerListener>(bannerListener);

        // Chooses one of the five listed standard sizes to fit the slot that mediation passed in.
        // The result replaces adSize, so the lookup below uses the chosen size, not the slot size.
        adSize = adSize.findBestSize(
            AdSize.BANNER,
            AdSize.IAB_BANNER, 
            AdSize.IAB_LEADERBOARD, 
            AdSize.IAB_MRECT,
            AdSize.IAB_WIDE_SKYSCRAPER);
        if (adSize == null) {
            // the slot is smaller than every listed size
            bannerListener.onFailedToReceiveAd();
            return;
        }
        
        // For example, a 300x250 choice gives "300x250", so the lookup below asks for the constant
        // BANNER_300x250. If the enum has no such constant, valueOf throws
        // IllegalArgumentException, and the catch supplies a fallback.
        String bestAdSize = adSize.getWidth() + "x" + adSize.getHeight();
        Log.d(TAG, "bestAdSize="+bestAdSize);
        TWMAdView.AdSize twmAdSize = null;
        try{
            twmAdSize = TWMAdView.AdSize.valueOf("BANNER_" + bestAdSize);
        }catch(IllegalArgumentException e) {
            // No TWM size of that name: skyscrapers map to the tall banner, everything else to the wide one
            if( bestAdSize.equals("160x600")) {
                twmAdSize = TWMAdView.AdSize.BANNER_110x700;
            } else {
                twmAdSize = TWMAdView.AdSize.BANNER_640x100;
            }
        }

        // The bridge gets this adapter as its AdListener and holds the new view only weakly. The
        // twmAdView field is what keeps the view reachable while it loads.
        twmAdView = new TWMAdView(activity);
        twmAdView.setTWMAdViewListener(new TWMAdBannerListenerBridge(this, twmAdView));
        // The interstitial adapter passes true in the place of this false.
        twmAdView.activeAd(serverParameter, label, false, twmAdSize);
    }

    @Override
    public void onReceiveAd(Ad ad) {

        // Only a bridge can hand back the loaded view. Any other Ad is reported as a failure, and
        // onFailedToReceiveAd ignores the error code.
        if (ad instanceof TWMAdBannerListenerBridge) {

            CustomEventBannerListener customEventBannerListener = getCustomEventBannerListener();
            if (customEventBannerListener == null)
                return;
            
            TWMAdBannerListenerBridge listenerBridge = (TWMAdBannerListenerBridge) ad;            
            // The view returned to mediation is the one the bridge was built with, which the
            // twmAdView field keeps alive.
            customEventBannerListener.onReceivedAd(listenerBridge.getTWMAdView());
        }
        else
            onFailedToReceiveAd(ad, AdRequest.ErrorCode.INVALID_REQUEST);
    }

    /**
     * The error code is dropped because the mediation failure callback takes no arguments.
     */
    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {

        CustomEventBannerListener customEventBannerListener = getCustomEventBannerListener();
        if (customEventBannerListener == null)
            return;

        customEventBannerListener.onFailedToReceiveAd();
    }

    @Override
    public void onDismissScreen(Ad ad) {

        CustomEventBannerListener customEventBannerListener = getCustomEventBannerListener();
        if (customEventBannerListener == null)
            return;

        customEventBannerListener.onDismissScreen();
    }

    @Override
    public void onLeaveApplication(Ad ad) {

        CustomEventBannerListener customEventBannerListener = getCustomEventBannerListener();
        if (customEventBannerListener == null)
            return;

        customEventBannerListener.onLeaveApplication();
    }

    @Override
    public void onPresentScreen(Ad ad) {
        CustomEventBannerListener customEventBannerListener = getCustomEventBannerListener();
        if (customEventBannerListener == null)
            return;

        // Opening a screen is reported to mediation as a click, followed by the screen being
        // presented, in that order.
        customEventBannerListener.onClick();
        customEventBannerListener.onPresentScreen();
    }

    /**
     * Returns null both when no listener was set or it was cleared by destroy, and when the weakly
     * held listener has been collected. Every callback checks for that null.
     */
    private CustomEventBannerListener getCustomEventBannerListener() {
        if (customEventBannerListenerRef == null)
            return null;

        return customEventBannerListenerRef.get();
    }
}
