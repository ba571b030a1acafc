/*
 * Stand-in for the legacy AdMob SDK, which no registry here serves: only the members that the
 * custom-event adapters in com.ixvinix.pt.adp.mediation call or implement.
 */
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

/** A banner adapter that the mediation host makes by class name. */
public interface CustomEventBanner {

    void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
            String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
            Object customEventExtra);

    void destroy();
}
