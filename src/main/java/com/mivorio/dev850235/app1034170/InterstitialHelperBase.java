package com.mivorio.dev850235.app1034170;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial ad network as the base activity drives it: initializeInterstitial loads an ad,
 * showInterstitial shows a loaded one, and the listener hears when it closes or fails. While the
 * ad is on screen the app's audio is paused: the helper asks AudioService to pause and listens
 * for its PAUSED broadcast, which names the paused item so it can be resumed on close.
 */
public abstract class InterstitialHelperBase {
    /**
     * Must equal the action AudioService sends when it pauses, or the receiver never fires.
     */
    private static final String ACTION_PAUSED = "com.mivorio.dev850235.app1034170.broadcast.PAUSED";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev850235.app1034170.extra.AUDIO_ITEM";

    /** Told when a shown interstitial has closed or an ad failed to load. */
    public interface Listener {
        void onInterstitialClosed();

        void onInterstitialFailed();
    }

    /**
     * Set by the subclass before startListeningForPause is called.
     */
    protected LocalBroadcastManager broadcastManager;
    // The activity that showed the ad, kept until the close so the audio can be resumed from it.
    protected Context pendingContext;
    protected boolean audioServiceExists;
    // True from the pause request until the service's PAUSED broadcast arrives or the ad closes.
    protected boolean awaitingAudioPause;
    protected AudioItem pausedAudioItem;
    private BroadcastReceiver pauseReceiver;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected abstract int getAdType();

    protected abstract boolean isSupported();

    /** Shows a loaded ad; false when there is none, so the caller goes on at once. */
    protected abstract boolean showInterstitial(Activity activity);

    /** Starts loading an ad for the activity. */
    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean isInterstitialLoaded();

    protected abstract void destroyInterstitial();

    /** Drops the ad when the activity no longer needs it; a helper that holds none has nothing to do. */
    protected void releaseInterstitial() {
    }

    /**
     * Subclasses call this when the ad closes; with no listener set it does nothing.
     */
    protected void onInterstitialClosed() {
        if (listener != null) {
            listener.onInterstitialClosed();
        }
    }

    protected void onInterstitialFailed() {
        if (listener != null) {
            listener.onInterstitialFailed();
        }
    }

    /** Registers for AudioService's PAUSED broadcast on broadcastManager and keeps the paused item. */
    protected void startListeningForPause() {
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A PAUSED broadcast that arrives with no pause requested is ignored. Clearing the
                // flag keeps only the first reply, so a later pause cannot overwrite the item to
                // be resumed.
                if (awaitingAudioPause) {
                    // Null when the broadcast carries no item; there is then nothing to resume.
                    pausedAudioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                    awaitingAudioPause = false;
                }
            }
        };
        // Each call makes a new receiver. Call stopListeningForPause first, or the earlier
        // receiver stays registered with no reference left to unregister it.
        broadcastManager.registerReceiver(pauseReceiver, new IntentFilter(ACTION_PAUSED));
    }

    /**
     * Does nothing when not listening, so it may be called more than once.
     */
    protected void stopListeningForPause() {
        if (pauseReceiver != null) {
            broadcastManager.unregisterReceiver(pauseReceiver);
            pauseReceiver = null;
        }
    }
}
