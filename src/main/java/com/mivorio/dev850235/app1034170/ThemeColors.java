package com.mivorio.dev850235.app1034170;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

/**
 * The app's own colour and name as the screens show them.
 */
public final class ThemeColors {

    /**
     * Only static helpers; the private constructor keeps the class from being built.
     */
    private ThemeColors() {
    }

    /** The theme's accent colour, or -1 when the theme has none. */
    public static int accentColor(Context context) {
        // Opaque white is also -1 as an int, so a white accent reads the same as no accent.
        return ThemeUtils.resolveColor(context, android.R.attr.colorAccent);
    }

    /**
     * The app's name in the given accent colour (the share text's fallback); where only plain text
     * goes, as in the share text, the colour drops and the bare name stays.
     */
    public static CharSequence accentColor(Context context, int color) {
        SpannableString name = new SpannableString(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        // The span runs from 0 to the label's length, so the whole name takes the colour.
        name.setSpan(new ForegroundColorSpan(color), 0, name.length(), 0);
        return name;
    }
}
