/*
 * Receives TWMAdViewInterstitial load results and passes them to an AdListener, with this bridge
 * as the Ad. A success marks the bridge ready before the listener hears of it. Each result,
 * success or failure, first detaches this bridge from the interstitial so no further events
 * arrive. Failures from the interstitial are always reported as NETWORK_ERROR. Both the listener
 * and the interstitial are held only weakly, so the owner of the interstitial must keep it alive
 * until a result comes.
 */
package com.ixvinix.pt.adp.mediation.bridge;

import android.view.View;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.ixvinix.pt.adp.view.TWMAdViewInterstitial;
import com.ixvinix.pt.adp.view.TWMAdViewListener;

import java.lang.ref.WeakReference;

public class TWMAdInterstitialListenerBridge extends ListenerBridge implements TWMAdViewListener {

    private WeakReference<TWMAdViewInterstitial> twmAdViewInterstitialRef;

    public TWMAdInterstitialListenerBridge(AdListener adMobListener, TWMAdViewInterstitial twmAdViewInterstitial) {
        super(adMobListener);
        setTWMAdView(twmAdViewInterstitial);
    }

    /**
     * Replaces the weakly held interstitial. Later results detach whichever interstitial was set
     * last.
     */
    public void setTWMAdView(TWMAdViewInterstitial twmAdViewInterstitial) {
        twmAdViewInterstitialRef = new WeakReference<TWMAdViewInterstitial>(twmAdViewInterstitial);
    }

    @Override
    public void onReceiveAd(View v) {

        // Done before the listener null check, so the interstitial is detached even when no
        // listener remains.
        releaseTWMAdViewListener();

        super.setIsReady(true);

        AdListener adMobListener = super.getAdMobListener();
        if (adMobListener == null)
            return;

        adMobListener.onReceiveAd(this);
    }

    @Override
    public void onFailedToReceiveAd(View v) {

        releaseTWMAdViewListener();

        AdListener adMobListener = super.getAdMobListener();
        if (adMobListener == null)
            return;

        adMobListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NETWORK_ERROR);
    }

    private void releaseTWMAdViewListener() {

        TWMAdViewInterstitial twmAdViewInterstitial = getTWMAdViewInterstitial();
        if (twmAdViewInterstitial != null)
            twmAdViewInterstitial.setTWMAdViewListener(null);
    }

    /**
     * Null once the weakly held interstitial has been collected, in which case nothing is
     * detached.
     */
    public TWMAdViewInterstitial getTWMAdViewInterstitial() {
        if (twmAdViewInterstitialRef == null)
            return null;

        return twmAdViewInterstitialRef.get();
    }
}
