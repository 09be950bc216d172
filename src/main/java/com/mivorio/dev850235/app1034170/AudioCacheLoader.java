package com.mivorio.dev850235.app1034170;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the AudioCacheMap saved under FILENAME in the app's files folder and registers it with
 * AudioCacheService.putCacheMap, where the service picks it up. The reply, LOADED, FILE_NOT_FOUND
 * or ERROR, carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev850235.app1034170.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map saved under the name, or null when there is no such file. */
    static AudioCacheMap read(Context context, String filename)
            throws IOException, ClassNotFoundException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists())
            return null;
        // Closed in the finally, also when readObject throws or the cast below fails.
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else {
                // Registered before the reply goes out, so a receiver of LOADED finds the map at
                // AudioCacheService.
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (IOException | ClassNotFoundException | ClassCastException x) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev850235.app1034170.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras go back, so a receiver learns FILENAME and MERGE_AND_DELETE
        // from the reply itself.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
