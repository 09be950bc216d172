package com.mivorio.dev850235.app1034170;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache map that is not the service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, or else the one saved under that name, gets KEY marked
 * downloaded at PATH and is saved. The reply carries the request's extras back (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT): SAVED, CANCELLED when that map does not track KEY, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.mivorio.dev850235.app1034170.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this, R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A map the service holds is used before the file, so the change also shows in the map
            // in memory.
            if (map == null)
                map = AudioCacheLoader.read(this, filename);
            // A key the map does not track is never added: the answer is CANCELLED and the file is
            // left as it was.
            if (map != null && map.contains(key)) {
                // setPath comes first because a new name resets downloaded to false. setDownloaded
                // must follow it.
                map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException | ClassNotFoundException | ClassCastException x) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev850235.app1034170.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras go back, so the receiver gets AUTOPLAY and AUTOPLAY_INTENT to act on.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
