/*
 * Receives TWMAdView load results and passes them to an AdListener, with itself as the Ad. The
 * listener can then get the view back through getTWMAdView. Each result first unregisters this
 * bridge from the view, so the view sends it nothing further. Every failure is reported as
 * NETWORK_ERROR.
 */
package com.ixvinix.pt.adp.mediation.bridge;

import android.view.View;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.ixvinix.pt.adp.view.TWMAdView;
import com.ixvinix.pt.adp.view.TWMAdViewListener;

import java.lang.ref.WeakReference;

public class TWMAdBannerListenerBridge extends ListenerBridge implements TWMAdViewListener {

    private WeakReference<TWMAdView> twmAdViewRef;

    public TWMAdBannerListenerBridge(AdListener adMobListener, TWMAdView twmAdView) {
        super(adMobListener);

        twmAdViewRef = new WeakReference<TWMAdView>(twmAdView);
    }

    @Override
    public void onReceiveAd(View v) {

        // Unregistering comes before the listener check, so the view lets go of this bridge even
        // when the listener is gone.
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

        TWMAdView twmAdView = getTWMAdView();
        if (twmAdView != null)
            twmAdView.setTWMAdViewListener(null);
    }

    /**
     * Null once the weakly held view has been collected.
     */
    public TWMAdView getTWMAdView() {
        if (twmAdViewRef == null)
            return null;

        return twmAdViewRef.get();
    }
}
