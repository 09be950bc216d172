package com.mivorio.dev850235.app1034170;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads the theme: attribute lookups, and the colours of a theme overlay such as the toolbar
 * theme. -1 and 0 stand for "not in the theme", as the screens expect.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute points to (a style, for toolbar_theme), or 0 when it is unset. */
    public static int getAttrResourceId(Context context, int attr) {
        // A one-attribute array, so the value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        // Recycled before returning; the TypedArray must not be read after this.
        a.recycle();
        return resId;
    }

    /** The colour an attribute holds, or -1 when it is unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // The default of -1 is also opaque white, so callers cannot tell a white colour from an
        // unset one.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** The context seen through a theme overlay, to read that overlay's colours. */
    public static Context themedContext(Context context, int themeId) {
        // A new wrapper at each call; the base context's own theme is left as it is.
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's colour for text and icons: its primary text colour. */
    public static int getForegroundColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The colour as the theme dims it for inactive things: faded by its disabledAlpha. */
    public static int getDimmedColor(Context themedContext, int color) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // When the theme sets no disabledAlpha, the colour is faded by 0.5.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha changes. An opaque 255 at 0.5 gives 128 (127.5 rounded), and red, green and
        // blue stay.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
