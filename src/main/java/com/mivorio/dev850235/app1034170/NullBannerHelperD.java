/*
 * Banner helper with ad type NONE that is never supported; initializeBanner and showBanner always
 * return false, leaving the activity and layout untouched.
 */
package com.mivorio.dev850235.app1034170;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerHelperD extends BannerHelperBase {
	@Override
	protected final int getAdType() {
		return AdType.NONE;
	}

	@Override
	protected final boolean isSupported() {
		return false;
	}

	@Override
	protected final boolean initializeBanner(Activity activity, View bannerView) {
		return false;
	}

	@Override
	public final boolean showBanner(Activity activity, ViewGroup layout, int layoutParams) {
		return false;
	}
}
