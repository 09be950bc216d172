package com.mivorio.dev850235.app1034170;

/**
 * The ad networks a banner or interstitial helper can stand for, as the int its getAdType()
 * returns.
 */
public final class AdType {
    /** No network: the null helpers. */
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    /**
     * Holds constants only; the private constructor keeps it from being created.
     */
    private AdType() {
    }
}
