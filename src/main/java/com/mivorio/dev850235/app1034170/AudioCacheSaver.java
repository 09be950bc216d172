package com.mivorio.dev850235.app1034170;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCacheMap) to that file
 * in the app's files folder. The reply carries FILENAME: SAVED, CANCELLED when no map is
 * registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.mivorio.dev850235.app1034170.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates any earlier file, so the new map replaces it whole.
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeObject(map);
        } finally {
            // Closing flushes the buffered bytes to the file. It runs also when writeObject
            // throws.
            out.close();
        }
    }

    /**
     * The service starts this one with startForegroundService, which must be answered by going to
     * the foreground. It uses the channel AudioCacheService creates.
     */
    static void goForeground(android.app.Service service, int id) {
        // The same notification serves AudioCacheUpdater, which passes its own id.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // In onCreate, which runs once for each start of the service, before any intent is
        // handled.
        goForeground(this, R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // The saver makes no map of its own. With none registered under the name, the answer is
        // CANCELLED and nothing is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException x) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.mivorio.dev850235.app1034170.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, while the loader and updater return all the request's extras.
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
