/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (the ad service is not
 * served on Maven Central). Only the members the app calls. The local ad service serves every
 * request alike, so a request keeps nothing of the test devices and per-network extras (e.g.
 * AdMobAdapter's "npa") it is built with.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    /** onAdFailedToLoad's code for a request the service cannot serve (e.g. no ad unit id). */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
