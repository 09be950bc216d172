package com.mivorio.dev850235.app1034170;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed rate between start() and stop(). The screens give it a
 * task that flips the current time's visibility, so the time blinks while playback is paused.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Posting through a main-looper handler runs the task on the main thread, whichever thread
     * calls start() or stop().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The task may have stopped the blinking itself.
            if (running) {
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** A second start while running keeps the one schedule, so the rate does not double. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick runs at once rather than after INTERVAL_MILLIS, so the first flip is
            // immediate.
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending tick makes a stop take effect before the next flip instead of one
        // interval late.
        handler.removeCallbacks(tick);
    }
}
