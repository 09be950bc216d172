/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (the ad service is not
 * served on Maven Central). Only the members the app calls; InterstitialAd calls them on the main
 * looper. Each does nothing unless overridden, as in the library.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
