/*
 * Adapts TWMAdViewInterstitial to the Google Ads custom-event interstitial mediation interface.
 * requestInterstitialAd stores its arguments, builds the interstitial and registers a
 * TWMAdInterstitialListenerBridge. That bridge routes load results into this class's AdListener
 * methods, which forward them to the mediation listener. Mediation must call requestInterstitialAd
 * before showInterstitial has an interstitial to show.
 */
package com.ixvinix.pt.adp.mediation;

import android.app.Activity;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.ixvinix.pt.adp.mediation.bridge.TWMAdInterstitialListenerBridge;
import com.ixvinix.pt.adp.view.TWMAdViewInterstitial;
import com.ixvinix.pt.util.Log;

import java.lang.ref.WeakReference;

public class TAMediaInterstitial implements CustomEventInterstitial, AdListener {

    private static final String TAG = TAMediaInterstitial.class.getSimpleName();

    /**
     * Used only while building the interstitial in requestInterstitialAd.
     */
    private WeakReference<Activity> activityRef;
    /**
     * All of these but the interstitial are held weakly, so a collected listener turns the
     * matching call into a no-op. The interstitial is held as long as this adapter.
     */
    private WeakReference<CustomEventInterstitialListener> interstitialListenerRef;
    private TWMAdViewInterstitial twmAdViewInterstitial;
    private WeakReference<String> labelRef;
    private WeakReference<String> serverParameterRef;

    @Override
    public void destroy() {
        // Only the listener is cleared. Later callbacks are ignored, while showInterstitial still
        // reaches the requested interstitial.
        interstitialListenerRef = null;
    }

    @Override
    public void onDismissScreen(Ad ad) {

        CustomEventInterstitialListener interstitialListener = getCustomEventInterstitialListener();
        if (interstitialListener == null)
            return;

        interstitialListener.onDismissScreen();
    }

    /**
     * The error code is discarded, since the mediation failure callback takes no arguments.
     */
    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {

        CustomEventInterstitialListener interstitialListener = getCustomEventInterstitialListener();
        if (interstitialListener == null)
            return;

        interstitialListener.onFailedToReceiveAd();
    }

    @Override
    public void onLeaveApplication(Ad ad) {

        CustomEventInterstitialListener interstitialListener = getCustomEventInterstitialListener();
        if (interstitialListener == null)
            return;

        interstitialListener.onLeaveApplication();
    }

    @Override
    public void onPresentScreen(Ad ad) {

        CustomEventInterstitialListener interstitialListener = getCustomEventInterstitialListener();
        if (interstitialListener == null)
            return;

        interstitialListener.onPresentScreen();
    }

    @Override
    public void onReceiveAd(Ad ad) {
        Log.d(TAG, "onReceiveAd");

        // The bridge instance serves only as a type check here, because the interstitial
        // listener's success callback takes no view. Any other Ad is turned into a failure.
        if (ad instanceof TWMAdInterstitialListenerBridge) {

            CustomEventInterstitialListener interstitialListener = getCustomEventInterstitialListener();
            if (interstitialListener == null)
                return;

            interstitialListener.onReceivedAd();
        }
        else
            onFailedToReceiveAd(ad, AdRequest.ErrorCode.INVALID_REQUEST);
    }

    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener interstitialListener,
            Activity activity, String label, String serverParameter, MediationAdRequest adRequest,
            Object customEventExtra) {

        Log.d(TAG, "requestInterstitialAd");

        // Each weak reference below is read back within this same call, while the parameters still
        // hold the objects strongly. So the get calls at the end return exactly the values passed
        // in.
        interstitialListenerRef = new WeakReference<CustomEventInterstitialListener>(
            interstitialListener);
        activityRef = new WeakReference<Activity>(activity);
        serverParameterRef = new WeakReference<String>(serverParameter);
        labelRef = new WeakReference<String>(label);

        twmAdViewInterstitial = new TWMAdViewInterstitial(activityRef.get());
        twmAdViewInterstitial.setTWMAdViewListener(
            new TWMAdInterstitialListenerBridge(this, twmAdViewInterstitial));
        // The banner adapter passes false in the place of this true.
        twmAdViewInterstitial.activeAd(serverParameterRef.get(), labelRef.get(), true);
    }

    @Override
    public void showInterstitial() {
        Log.d(TAG, "showInterstitial");
        // Does nothing if no ad was requested.
        if (twmAdViewInterstitial == null)
            return;

        // The ad is shown only on this explicit call, not when loading finishes.
        twmAdViewInterstitial.show();
    }

    /**
     * Returns null before a request, after destroy, or once the weakly held listener has been
     * collected. Each callback then does nothing.
     */
    private CustomEventInterstitialListener getCustomEventInterstitialListener() {
        if (interstitialListenerRef == null)
            return null;

        return interstitialListenerRef.get();
    }
}
