/*
 * Stand-in for the legacy AdMob SDK, which no registry here serves: only the members that the
 * custom-event adapters in com.ixvinix.pt.adp.mediation call or implement.
 */
package com.google.ads;

/** An ad request; here only its error codes. */
public class AdRequest {

    /** Why a request failed. */
    public enum ErrorCode {
        /**
         * The SDK's enum also has NO_FILL and INTERNAL_ERROR.
         */
        INVALID_REQUEST,
        NETWORK_ERROR
    }
}
