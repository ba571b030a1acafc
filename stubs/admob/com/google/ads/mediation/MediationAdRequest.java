/*
 * Stand-in for the legacy AdMob SDK, which no registry here serves: only the members that the
 * custom-event adapters in com.ixvinix.pt.adp.mediation call or implement.
 */
package com.google.ads.mediation;

/** The host's request details, handed to the adapters; they read none of them. */
public class MediationAdRequest {
}
