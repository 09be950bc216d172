/*
 * Stand-in for Google Mobile Ads' AdMob adapter, com.google.ads.mediation.admob.AdMobAdapter (not
 * served on Maven Central). The app only names its class, as the key of the AdMob network's extras
 * in an AdRequest.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
