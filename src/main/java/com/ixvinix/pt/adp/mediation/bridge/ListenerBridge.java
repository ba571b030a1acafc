/*
 * Base for the bridges handed to AdListener callbacks as their Ad argument. It holds the listener
 * weakly, so a bridge kept by a view never keeps that listener alive. It also keeps a readiness
 * flag that subclasses set after a load succeeds. Loading and stopping are no-ops.
 */
package com.ixvinix.pt.adp.mediation.bridge;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

import java.lang.ref.WeakReference;

public class ListenerBridge implements Ad {

    private WeakReference<AdListener> adMobListenerRef;
    private boolean isReady = false;

    public ListenerBridge(AdListener adMobListener) {
        setAdListener(adMobListener);
    }

    @Override
    public boolean isReady() {
        return isReady;
    }

    @Override
    public void loadAd(AdRequest adRequest) {
        // no use now
    }

    @Override
    public void stopLoading() {
        // no use now
    }

    public void setAdListener(AdListener adMobListener) {
        this.adMobListenerRef = new WeakReference<AdListener>(adMobListener);
    }

    /**
     * Null if no listener was set or it has been collected.
     */
    public AdListener getAdMobListener() {
        if (adMobListenerRef == null)
            return null;

        return adMobListenerRef.get();
    }

    /**
     * The subclasses only ever set this to true, so once ready a bridge stays ready.
     */
    public void setIsReady(boolean isReady) {
        this.isReady = isReady;
    }
}
