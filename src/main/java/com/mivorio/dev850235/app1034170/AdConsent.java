package com.mivorio.dev850235.app1034170;

import android.app.Activity;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * What the ads may do and where the banner goes. The app asks no one for consent to personalized
 * ads, so requests ask for non-personalized ones. No banner network is configured, so the banner
 * helper is NullBannerHelper and the screens' ad containers stay empty.
 */
public final class AdConsent {
    /**
     * One helper serves the whole process. attachBanner shows a banner only when the helper
     * reports support and then initializes.
     */
    private static final BannerHelperBase bannerHelper = new NullBannerHelper();

    // The last screen and container a banner was attached to, for refresh(); weak so a closed
    // screen is not kept alive.
    private static WeakReference<Activity> bannerActivity = new WeakReference<>(null);
    private static WeakReference<ViewGroup> bannerContainer = new WeakReference<>(null);

    private AdConsent() {
    }

    /** No consent to personalized ads has been given, as the app never asks for it. */
    public static boolean isPersonalizedAdsAllowed() {
        return false;
    }

    /** Places the configured network's banner in the screen's ad container. */
    public static void attachBanner(Activity activity, ViewGroup container) {
        // Both references are stored before the helper check, so refresh() retries this container
        // even when no banner was shown.
        bannerActivity = new WeakReference<>(activity);
        bannerContainer = new WeakReference<>(container);
        if (bannerHelper.isSupported() && bannerHelper.initializeBanner(activity, container)) {
            bannerHelper.showBanner(activity, container, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /** Attaches a fresh banner to the last container, e.g. when its screen comes back. */
    public static void refresh() {
        Activity activity = bannerActivity.get();
        ViewGroup container = bannerContainer.get();
        // A cleared reference or a finishing screen skips the attach, so no banner goes into a
        // closing window.
        if (activity != null && container != null && !activity.isFinishing()) {
            attachBanner(activity, container);
        }
    }
}
