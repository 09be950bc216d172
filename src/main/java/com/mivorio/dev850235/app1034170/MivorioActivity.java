package com.mivorio.dev850235.app1034170;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of the app's screens: it sets the screen's layout, makes the layout's toolbar the
 * action bar with an Up arrow to the screen's parent, tints the toolbar's icons and tells the
 * screen the toolbar's colours, and shows an interstitial when the user leaves with Back.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Created with the activity on the main thread, so delayedAdLoad runs there.
     */
    private final Handler handler = new Handler();
    private Toolbar toolbar;
    // The toolbar theme's foreground colour, or -1 without a toolbar theme.
    private int toolbarForegroundColor = -1;
    private InterstitialHelperBase interstitial;

    // Ads load once the screen is up, so they do not hold up its first draw.
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds where Up leads from a screen.
     */
    public static class ActivityHelper {
        /**
         * Whether Up reaches the activity's parent in the given navigation style: "material" has
         * the toolbar's Up arrow, so the parent is reachable when this app declares one of the
         * classes the activity names as its parent.
         */
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && activity.getParentIntent() != null;
        }
    }

    /** Sets the screen's layout; the toolbar is looked up in it afterwards. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether the toolbar shows Up to the parent that getParentClassNamesArray() names. */
    protected abstract boolean isParentReachable();

    /** A detail screen's Up returns to the screen it was opened from, not to a parent class. */
    protected abstract boolean isDetailActivity();

    /** Fully qualified class names of the activities Up may lead to, the first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    // The names the screen reports under; no analytics service is configured.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours its window itself; otherwise the status bar follows the toolbar. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Called once the toolbar's colours are known; -1 for a colour that is not. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // Without a toolbar, toolbar stays null and onPostCreate reports no colours.
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setActionBar(toolbar);
            // Up is shown for a detail screen even when no parent resolves. Selecting it then only
            // finishes the screen.
            getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());

            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // 0 means the theme sets no toolbar_theme, so the foreground colour stays -1.
            if (toolbarTheme != 0) {
                toolbarForegroundColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        }

        // Each screen makes its own interstitial. The load, show and destroy calls all go to this
        // one instance.
        interstitial = new AdMobInterstitial(getString(R.string.admob_interstitial_unit_id));
        interstitial.setListener(new InterstitialHelperBase.Listener() {
            @Override
            public void onInterstitialClosed() {
                // The ad was shown on Back, so leaving goes on now.
                finish();
            }

            @Override
            public void onInterstitialFailed() {
                // Nothing to show: Back leaves at once.
            }
        });
        // The post runs after onCreate and the first layout pass. onDestroy removes it if the
        // screen is gone before then.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the screen's onCreate, so the views the screen colours exist.
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // -1 marks a background that is not a plain ColorDrawable, whose colour cannot be
            // read.
            int backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            // A screen that colours its own window keeps its status bar colour.
            if (!getHandleCustomWindowColor() && backgroundColor != -1) {
                getWindow().setStatusBarColor(backgroundColor);
            }
            // Called whenever there is a toolbar, even with both colours -1.
            onToolbarSwatchReady(backgroundColor, toolbarForegroundColor);
        }
    }

    protected void setToolbarTitle(int resId) {
        // The action bar, and so the toolbar, shows the activity's title.
        setTitle(resId);
    }

    /** Loads the interstitial; screens add their banners. */
    public void onDelayedAdLoad() {
        // The return value is not used; a failed load reaches the listener's onInterstitialFailed.
        interstitial.initializeInterstitial(this);
    }

    /**
     * The base's part of the options menu, after the screen inflated its items with inflater:
     * unless keepIconColors, the icons take the toolbar theme's foreground colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        // Without a toolbar theme there is no colour to apply, so icons keep their own.
        if (!keepIconColors && toolbarForegroundColor != -1) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate, so other users of the drawable keep their colour
                    icon.mutate().setColorFilter(toolbarForegroundColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        // Activity's version returns true, so the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen starts nothing: finish uncovers the screen it was opened from.
            Intent parent = isDetailActivity() ? null : getParentIntent();
            if (parent != null) {
                // Back to the parent already in the task rather than a new copy on top of it
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
            }
            // Finishes even after starting the parent. Without a resolvable parent, Up behaves
            // like leaving the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A loaded interstitial is shown on the way out; the screen finishes when it closes.
        if (!interstitial.showInterstitial(this)) {
            // When an ad was shown, leaving waits: the listener's onInterstitialClosed calls
            // finish.
            super.onBackPressed();
        }
    }

    /** What a screen keeps across a configuration change; the base keeps nothing. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // final, so screens override onRetainCustomNonConfigurationInstance instead.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Removed first so a pending load cannot run after the interstitial is destroyed.
        handler.removeCallbacks(delayedAdLoad);
        interstitial.destroyInterstitial();
        super.onDestroy();
    }

    /** An intent for the first parent class this app declares as an activity, or null. */
    Intent getParentIntent() {
        // Order matters: the first name that resolves wins, and later names are fallbacks.
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            // null when the class is not declared as an activity in this app's manifest.
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }
}
