package com.mivorio.dev850235.app1034170;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the system ringtone, notification or alarm sound, one request at a time on a
 * worker thread: the track is copied into the shared media folder for that sound type, added to
 * the MediaStore and set as the type's default. The outcome goes out as a local RINGTONE_SET or
 * ERROR broadcast, which the screens' SetRingtoneReceiver hears.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev850235.app1034170.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.mivorio.dev850235.app1034170.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev850235.app1034170.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev850235.app1034170.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev850235.app1034170.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The RingtoneManager type: 1 ringtone, 2 notification sound, 4 alarm sound
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless storing and setting the default both succeed.
        String action = ACTION_ERROR;
        try {
            // The default is set only after the MediaStore holds the copied file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            action = ACTION_RINGTONE_SET;
        } catch (IOException e) {
            Log.e(TAG, "Could not store " + item.uri + " as sound type " + type, e);
        }
        // The broadcast carries no extras; receivers learn only success or failure.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the track under its own file name into the shared media folder for the sound type
     * and adds it to the MediaStore as a sound of that type only. Returns its MediaStore URI.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            // Any type other than notification or alarm is stored as a ringtone.
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // For "sounds/bell.mp3" the file name is "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        // An empty or null title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of these three flags is true for each known type. IS_MUSIC false keeps the
        // sound out of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 an app reaches the shared folders through the MediaStore only: it
            // makes the file in the folder, and the track is written into it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI skips the copy and leads to the IOException below.
            if (uri != null) {
                copy(openTrack(item, folder), resolver.openOutputStream(uri));
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs returns false when the folder already exists; the copy goes ahead either way.
            dir.mkdirs();
            File file = new File(dir, name);
            // A file with the same name is overwritten.
            copy(openTrack(item, folder), new FileOutputStream(file));
            // Set after the copy, so that SIZE is the copied length.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + name);
        }
        return uri;
    }

    /**
     * Closes both streams even when the copy fails; callers pass their streams on to it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * An asset is read from the playlist's folder in the assets, as the screens play it; a remote
     * file from the cache when it has been downloaded, else from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetPath = item.uri;
            // An empty or null folder means the asset lies at the root of the assets.
            if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
            }
            return getAssets().open(assetPath);
        }
        // A screen's cache records are the map AudioCacheService keeps under "<Screen>_cache.dat",
        // and the screen is the first part of its playlist folder "<Screen>/playlist_...".
        if (folder != null && folder.indexOf('/') > 0) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(folder.substring(0, folder.indexOf('/')) + "_cache.dat");
            // The file must also still exist; otherwise the track is read from its URL.
            if (cacheMap != null && cacheMap.isInCache(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
                return new FileInputStream(cacheMap.getPath(item.uri));
            }
        }
        return new URL(item.uri).openStream();
    }
}
