/*
 * Reports ad type NONE and no support; each interstitial hook returns false or is empty, so
 * initialization, loading checks and showing never succeed.
 */
package com.mivorio.dev850235.app1034170;

import android.app.Activity;

public final class NullInterstitialHelperB extends InterstitialHelperBase {
	@Override protected final int getAdType() {return AdType.NONE;}
	@Override protected final boolean isSupported() {return false;}
	@Override protected final boolean showInterstitial(Activity activity) {return false;}
	@Override protected final boolean initializeInterstitial(Activity activity) {return false;}
	@Override protected final boolean isInterstitialLoaded() {return false;}
	@Override protected final void destroyInterstitial() {}
}
