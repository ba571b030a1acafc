/*
 * Stand-in for the legacy AdMob SDK, which no registry here serves: only the members that the
 * custom-event adapters in com.ixvinix.pt.adp.mediation call or implement.
 */
package com.google.ads;

/** Receives the events of an {@link Ad}. */
public interface AdListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
