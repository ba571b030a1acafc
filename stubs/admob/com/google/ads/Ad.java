/*
 * Stand-in for the legacy AdMob SDK, which no registry here serves: only the members that the
 * custom-event adapters in com.ixvinix.pt.adp.mediation call or implement.
 */
package com.google.ads;

/** An ad, as handed to an {@link AdListener}. */
public interface Ad {

    /**
     * Unlike the legacy AdMob Ad interface, this stub declares no setAdListener, so no listener
     * can be attached through it.
     */
    boolean isReady();

    void loadAd(AdRequest adRequest);

    void stopLoading();
}
