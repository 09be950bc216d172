/*
 * Banner helper for ad type NONE that reports no support; initializeBanner and showBanner always
 * return false, so nothing is created or added to a layout.
 */
package com.mivorio.dev850235.app1034170;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerHelper extends BannerHelperBase {
	@Override protected final int getAdType() {return AdType.NONE;}
	@Override protected final boolean isSupported() {return false;}
	@Override protected final boolean initializeBanner(Activity activity, View bannerView) {
		return false;
	}
	@Override
	public final boolean showBanner(Activity activity,	ViewGroup layout, int layoutParams) {
		return false;
	}
}
