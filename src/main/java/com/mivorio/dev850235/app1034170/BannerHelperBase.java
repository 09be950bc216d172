package com.mivorio.dev850235.app1034170;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad network as AdConsent drives it: set a banner up for an activity, then place it in
 * the screen's ad container.
 */
public abstract class BannerHelperBase {
    /** One of the AdType values. */
    protected abstract int getAdType();

    /** False when the network cannot show banners here; AdConsent then leaves the container alone. */
    protected abstract boolean isSupported();

    /** Prepares the banner for the activity; false when there is none to show. */
    protected abstract boolean initializeBanner(Activity activity, View bannerView);

    /**
     * Adds the banner to the layout; layoutParams is the width it takes there (a
     * ViewGroup.LayoutParams size). Returns whether a banner was placed.
     */
    public abstract boolean showBanner(Activity activity, ViewGroup layout, int layoutParams);
}
