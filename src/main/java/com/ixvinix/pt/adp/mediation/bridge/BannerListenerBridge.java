/*
 * Gives the Google Ads interface an Ad that holds its AdListener only weakly. The readiness flag
 * stays false unless a subclass changes it. loadAd and stopLoading do nothing.
 */
package com.ixvinix.pt.adp.mediation.bridge;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

import java.lang.ref.WeakReference;

public class BannerListenerBridge implements Ad {

    protected WeakReference<AdListener> adMobListener;
    protected boolean isReady = false;

    public BannerListenerBridge(AdListener adMobListener) {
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

    /**
     * Each call replaces the weak reference, so any earlier listener is no longer reachable from
     * here.
     */
    public void setAdListener(AdListener adMobListener) {
        this.adMobListener = new WeakReference<AdListener>(adMobListener);
    }
}
