package com.mivorio.dev850235.app1034170;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app in its host, Robolectric, which records started services and
 * binds only registered binders: it delivers recorded service intents to the app's own services,
 * binds the bound ones with the binder their onBind returns, and gives the shadow MediaPlayer media
 * info (the audio device's stand-in). Used by the start command and the tests.
 */
public final class SystemPart {
    /** Length the shadow MediaPlayer gives every track. */
    public static final int TRACK_MS = 4000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    public SystemPart() {
        // Every source the shadow player opens is TRACK_MS long, and its preparation takes 10 ms
        // of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
        // Binding creates each bound service here, before any test code runs, so start intents
        // later reach that same instance. The app gets the binder only when it binds with an
        // intent equal to this one (action and component).
        bindable(AudioCacheService.class, "com.mivorio.dev850235.app1034170.AudioCache.action.START");
        bindable(AudioService.class, "com.mivorio.dev850235.app1034170.audio.action.START");
    }

    /** Registers the binder for the intent the app binds the service with. */
    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** The one running instance of a service, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once; later starts and binds reuse this instance, as the
            // system keeps one per service.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Delivers the recorded service intents and runs every looper until nothing is left to do. */
    public void settle() {
        // At most 200 rounds, so work that keeps rescheduling itself ends the loop instead of
        // hanging it. The method then returns without reporting it.
        for (int round = 0; round < 200; round++) {
            boolean delivered = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                delivered = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // Settled only when this round delivered nothing, no intent arrived while the loopers
            // ran, and the main looper has nothing due now.
            if (!delivered && shadowOf(app).peekNextStartedService() == null
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    private void deliver(Intent intent) {
        try {
            // Only explicit intents can be delivered: getComponent() is null for an implicit one.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            // Flags are 0. startId counts up from 1 across every service of this instance, not per
            // service.
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Settles until the condition holds (work on other threads, such as HTTP, takes real time). */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        // Wall-clock time, since the looper clock does not move for work on other threads.
        long end = System.currentTimeMillis() + timeoutMs;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Polls every 20 ms; each poll settles again, so callbacks posted from those
                // threads run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            settle();
        }
    }

    /** Moves the clock on, as time passing on the device. */
    public void advance(long ms) {
        // The main looper's clock moves on and runs the tasks that fall due; settle then delivers
        // any services they started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        settle();
    }
}
