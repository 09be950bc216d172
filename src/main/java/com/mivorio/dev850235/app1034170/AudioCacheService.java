/*
 * Runs an Android service that keeps the download state of audio items for one current cache file
 * in an AudioCacheMap, starts downloads through FileDownloader, and hands loading, saving and
 * updating other files to the AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services.
 * Those services report back through local broadcasts to four inner receivers registered in
 * onCreate. The receivers update the map, the pending key set and the active download count, then
 * re-broadcast AudioCache events to local listeners. A static table keyed by file name holds the
 * maps of loaded or saved files, and every map is registered there before its save starts. Each
 * status change stamps lastChangeTime, and the cache is saved when it is newer than the last
 * save's start, once the last counted download ends, and on destroy.
 */
package com.mivorio.dev850235.app1034170;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every MetadataRequest method works on cacheMap and checks it for null first, because onDestroy
 * sets it to null while a bound client may still hold this object.
 */
public class AudioCacheService extends Service implements MetadataRequest
{
    public AudioCacheService()
    {
        super();
    }

    /**
     * A null or empty name is ignored, and a null map removes the name's entry. For example,
     * putCacheMap("a", null) drops "a" and leaves the table itself in place. The table is created
     * on the first call that has a name.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCacheMap call has created the table,
     * and for a name with no entry.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 &&
                cacheMaps != null) {
            return (cacheMaps.get(filename));
        }
        return (null);
    }

    /**
     * Saves only the current file, with the current map, and only when a status change came after
     * the start of the last successful save.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Stores a flag under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. requestMerge reads this flag and never asks to merge that file again. apply
     * writes the change to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Refuses a second save of the file already being saved, but a save of a different file
     * replaces savingFile. The map is put in the static table under the name before the saver
     * starts, and only the name goes in the intent. savingStartTime is kept so that the SAVED
     * handler can date the save from its start.
     */
    private void startSaving(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 &&
                map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev850235.app1034170.extra.FILENAME", filename);
            savingFile = filename;
            savingStartTime = System.currentTimeMillis();
            // On newer platform versions, a service started this way must call startForeground
            // soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When no map is registered for the name, an empty map is made current and registered, and a
     * load is started. The loaded data shows up later, when the LOADED handler calls this method
     * again with load true. When a map is registered, both listeners are attached to it. With load
     * true, the items of a different current map are merged into it, so downloads recorded before
     * the load finished are kept.
     */
    private void switchTo(String filename, boolean load)
    {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalStatusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = internalStatusListener;
            if (load && cacheMap != null && newCacheMap != cacheMap)
                newCacheMap.mergeFrom(cacheMap);
            cacheMap = newCacheMap;
        }
        currentFile = filename;
    }

    /**
     * Both times start at 0, so this stays false until the first status change.
     */
    private boolean isChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Assigned in onCreate. Every broadcast method and status change sends through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Downloads started by startDownload that have not yet reported DOWNLOADED, CANCELLED or
     * ERROR. Every handler sets it back to 0 if it would drop to 0 or below.
     */
    private int activeDownloads;
    /**
     * Set from System.currentTimeMillis on each status change, on a merge and after a load.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last save that ended in SAVED, not the time it finished.
     */
    private long lastSaveTime;
    private long savingStartTime;

    /**
     * Empty means no file has been chosen yet. In that case setCurrentFile switches with load true
     * instead of saving first.
     */
    private String currentFile = "";
    /**
     * A file whose load waits for the running save to end. The saver receiver loads it after
     * SAVED, CANCELLED or ERROR, and loadFile clears it when it starts that load directly.
     */
    private String pendingFile = "";
    /**
     * Name of the file whose save is running. It is empty or null when no save runs, and onCreate
     * and onDestroy reset it to empty.
     */
    private String savingFile;
    /**
     * Name of the file whose plain load is running. loadFile uses it to refuse a repeat request
     * for the same file.
     */
    private String loadingFile;

    /**
     * Keys of downloads this service is waiting on. It is created on the first add and set back to
     * null when it empties, so isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Given to every map that becomes current. Each delete outcome becomes a DELETED broadcast, or
     * an ERROR broadcast with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        public void onDelete(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The map of currentFile. It is replaced by switchTo and by a merge, and it is null only after
     * onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Static, so it outlives one service instance inside the same process and is shared by every
     * instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * When set, it gets each status change after the local broadcast has gone out.
     */
    private MetadataRequest.StatusListener statusListener;

    /**
     * Attached to every map that becomes current. Stamping lastChangeTime here makes any status
     * change count as unsaved for isChangedSinceSave.
     */
    private MetadataRequest.StatusListener internalStatusListener = new MetadataRequest.StatusListener()
    {
        public void onStatusChanged(String metadata, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev850235.app1034170.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev850235.app1034170.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev850235.app1034170.extra.FILE", metadata);
            localBroadcast.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(metadata, state);
        }
    };

    /**
     * Built once per service instance and reused. startForeground and the PROGRESS handler both
     * change the same builder, so the text and progress of the latest event replace the earlier
     * ones. The "audio_cache" channel is created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Nothing is saved when the name is null or empty, or when another file has no registered map,
     * because startSaving rejects a null map.
     */
    private void save(String filename)
    {
        // Another file is saved with its own registered map, never with the current one.
        startSaving(filename, filename != null && filename.equals(currentFile) ? cacheMap : getCacheMap(filename));
    }

    /**
     * Adding a key that is already there changes nothing, so DOWNLOADING events repeated for one
     * key keep a single entry.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE. A receiver can tell this from
     * broadcastFileError by the missing message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1034170.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1034170.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * A repeat request for the file already loading is ignored. The loader receiver clears
     * loadingFile on CANCELLED, FILE_NOT_FOUND, ERROR, and on LOADED for the current file.
     * Starting the waited-for file here also clears pendingFile, so the saver receiver does not
     * load it a second time.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev850235.app1034170.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Like the setters below, this only forwards to the current map and does nothing after
     * onDestroy.
     */
    @Override
    public final void setProgress(String metadata, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(metadata, progress);
    }

    @Override
    public final void setStatus(String metadata, CacheItem.CacheState status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(metadata, status);
    }

    /**
     * Sent both for a download of the current file and for one recorded by AudioCacheUpdater in
     * another file.
     */
    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1034170.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev850235.app1034170.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);

    }

    @Override
    public final void setDownloaded(String metadata, boolean downloaded)
    {
        if (cacheMap != null)
            cacheMap.setDownloaded(metadata, downloaded);
    }

    /**
     * Returns true without starting anything when the key is already pending or its cached file
     * still exists. Returns true after starting a download, and false for a null or empty key, a
     * null map, or a disabled cache. The notification is built before the checks so it is ready
     * for startForeground.
     */
    @Override
    public final boolean startDownload(String metadata, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(metadata))
            return true;
        Notification notification = getNotificationBuilder().
                setContentText("").build();
        if (cacheMap != null && metadata != null && metadata.length() > 0) {
            // A record whose file was removed from disk does not count. The download then goes
            // ahead and writes a new file.
            if (!overwrite && cacheMap.isInCache(metadata)) {
                String path = cacheMap.getPath(metadata);
                if (new File(path).exists()) {
                    cacheMap.setStatus(metadata, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev850235.app1034170.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI", metadata);
                    intent.putExtra("com.mivorio.dev850235.app1034170.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                // The item is QUEUED before the downloader starts, so cancelDownload can already
                // cancel it.
                cacheMap.setStatus(metadata, CacheItem.CacheState.QUEUED);
                // The result is not checked. mkdirs also returns false when the directory already
                // exists.
                new File(cacheMap.getDirectory()).mkdirs();
                String tempPath = cacheMap.getTempPath(metadata);
                // The record points at the temporary path, and the downloader gets that same path
                // through getPath.
                cacheMap.setPath(metadata, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI", metadata);
                intent.putExtra("com.mivorio.dev850235.app1034170.extra.TO_PATH", cacheMap.getPath(metadata));
                intent.putExtra("com.mivorio.dev850235.app1034170.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev850235.app1034170.extra.AUTOPLAY", autoplay);
                // Records which cache file the download belongs to. If the current file changes
                // before it ends, FileDownloaderReceiver sends the result to AudioCacheUpdater for
                // that file.
                intent.putExtra("com.mivorio.dev850235.app1034170.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev850235.app1034170.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev850235.app1034170.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev850235.app1034170.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev850235.app1034170.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a download that starts raises the count and enters the foreground: its
                // DOWNLOADED, CANCELLED or ERROR event lowers it again.
                ++activeDownloads;
                // Uses the same notification id as the PROGRESS handler, so progress updates
                // replace this foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPending(metadata);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1034170.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev850235.app1034170.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another file with MERGE_AND_DELETE. The LOADED handler then merges
     * that file into the current map and deletes it. Files flagged by markNotFound and the current
     * file are skipped.
     */
    @Override
    public final void requestMerge(String filename)
    {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null)
                    notfound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notfound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev850235.app1034170.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev850235.app1034170.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastFileError(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1034170.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1034170.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev850235.app1034170.extra.FILE", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Switching to a different name always happens, except when the name equals the current file.
     * With no current file, the startup map is kept and merged into a registered map for the name.
     * Otherwise the old file is registered and saved first, and the switch does not merge, so
     * items of file "a" are not copied into file "b". After onDestroy the name still becomes
     * current.
     */
    @Override
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(currentFile)) {
                    if (currentFile == null || currentFile.length() <= 0) {
                        switchTo(filename, true);
                    } else {
                        putCacheMap(currentFile, cacheMap);
                        save(currentFile);
                        switchTo(filename, false);
                    }
                }
            } else {
                switchTo(filename, false);
            }
        }
    }

    /**
     * False for a null key, and also when the set is null because it emptied.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null && key != null &&
                pendingDownloads.contains(key));
    }

    /**
     * Never overwrites a cached file, never autoplays, and sends no autoplay intent.
     */
    @Override
    public final boolean download(String metadata)
    {
        return startDownload(metadata, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader answers with a CANCELLED
     * broadcast, and that handler lowers the count and may leave the foreground.
     */
    @Override
    public final void cancelDownload(String metadata)
    {
        if (cacheMap == null || metadata == null || metadata.length() <= 0)
            return;
        CacheItem.CacheState status = cacheMap.getState(metadata);
        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING)
            return;
        Intent intent = new Intent("com.mivorio.dev850235.app1034170.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI", metadata);
        intent.putExtra("com.mivorio.dev850235.app1034170.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev850235.app1034170.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
    }

    /**
     * Returns false only for a null map, an empty key, a disabled cache or an item not in the
     * cache. An item with an empty path still returns true without any change. A file on disk is
     * deleted in the background, and the record is reset only after that succeeds.
     */
    @Override
    public final boolean deleteCachedFile(final String metadata)
    {
        if (cacheMap == null || metadata == null || metadata.length() <= 0)
            return false;
        if (!CacheSettings.isCacheEnabled() || !cacheMap.isInCache(metadata))
            return false;
        final String path = cacheMap.getPath(metadata);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                    @Override
                    public void onResult(boolean success)
                    {
                        if (success) {
                            cacheMap.setDownloaded(metadata, false);
                            cacheMap.setStatus(metadata, CacheItem.CacheState.READY);
                            broadcastDeleted(metadata, path);
                        } else {
                            broadcastFileError(metadata,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                cacheMap.setDownloaded(metadata, false);
                cacheMap.setStatus(metadata, CacheItem.CacheState.READY);
            }
            return true;
        }
        return true;
    }

    @Override
    public final CacheItem getItem(String metadata)
    {
        if (cacheMap != null)
            return (cacheMap.getItem(metadata));
        // Without a map, callers get CacheItem.empty() instead of null.
        return (CacheItem.empty());
    }

    @Override
    public final boolean isTracked(String metadata)
    {
        if (cacheMap != null)
            return (cacheMap.contains(metadata));
        return (false);
    }

    @Override
    public final boolean isInCache(String metadata)
    {
        if (cacheMap != null)
            return (cacheMap.isInCache(metadata));
        return (false);
    }

    @Override
    public final String getPath(String metadata)
    {
        if (cacheMap != null)
            return (cacheMap.getPath(metadata));
        // Returns an empty string, not null, when no map exists.
        return ("");
    }

    /**
     * Records keep only the file's name, so a screen turns it into the full path in the cache
     * directory before it looks at the file.
     */
    public final String getCachePath(String path)
    {
        // Joins the name to the map's directory with File, so a directory "d" and name "x.mp3"
        // give "d/x.mp3".
        if (cacheMap != null)
            return (new File(cacheMap.getDirectory(), path).getPath());
        return ("");
    }

    /**
     * Sent after a plain load of the current file and after a merge. FILENAME names the file that
     * was read.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1034170.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1034170.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike, with FILENAME naming the file.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1034170.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1034170.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Handles results of both plain loads and MERGE_AND_DELETE loads from AudioCacheLoader, and
     * tells them apart by that extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1034170.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev850235.app1034170.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge result only applies when the read file has a registered map and
                        // is not the current file.
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            AudioCacheMap newCacheMap = getCacheMap(filename);
                            if (newCacheMap != null) {
                                newCacheMap.deleteListener = deleteListener;
                                newCacheMap.statusListener = internalStatusListener;
                                // When both names point to the same map object, it is not merged
                                // into itself.
                                if (newCacheMap != cacheMap) {
                                    if (cacheMap != null) {
                                        newCacheMap.mergeFrom(cacheMap);
                                    }
                                }
                                // The merged map becomes current and is registered under
                                // currentFile, which putCacheMap ignores while currentFile is
                                // empty.
                                cacheMap = newCacheMap;
                                putCacheMap(currentFile, cacheMap);
                                // The merged file is found in the app's private files directory,
                                // and its delete result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Flagged even if the delete fails, so requestMerge never asks for
                                // this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Stamping the change time makes the next saveIfChanged write the
                                // merged items into the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load only applies if its file is still current. switchTo then
                        // finds the registered map and merges into it the items recorded while
                        // loading.
                        if (filename.equals(currentFile)) {
                            switchTo(filename, true);
                            if (filename.equals(pendingFile))
                                pendingFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev850235.app1034170.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev850235.app1034170.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev850235.app1034170.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev850235.app1034170.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev850235.app1034170.extra.MERGE_AND_DELETE", false);
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Every outcome for the file being saved clears savingFile and then starts any waiting
     * pendingFile load. Only SAVED moves lastSaveTime. Events for other files are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1034170.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FILENAME");
                // Example: a save starts at 1000, a status change comes at 1500 and SAVED arrives
                // at 2000. lastSaveTime becomes 1000, and since 1500 is greater than 1000 the
                // cache still counts as changed.
                if (filename != null && filename.equals(savingFile)) {
                    // Changes made while the save ran were not in it, so they stay unsaved.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev850235.app1034170.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev850235.app1034170.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(savedIntent);
                    // Cleared before loadFile so that a new save can start once the waiting load
                    // is under way.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev850235.app1034170.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev850235.app1034170.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * forCurrentFile tells whether the download was started while its cache file was current.
     * Events for other files still update the current map when it tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentFile = (filename != null && filename.equals(currentFile));
            if ("com.mivorio.dev850235.app1034170.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A key the current map tracks is also handled here, and is added to the
                    // pending set so its later end event lowers the count.
                    if (forCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        addPending(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev850235.app1034170.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.mivorio.dev850235.app1034170.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev850235.app1034170.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Stays true only when this event really lowered the count, so only that event
                    // can save and leave the foreground.
                    boolean decrementCount = false;
                    if (forCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.TO_PATH");
                        decrementCount = true;
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev850235.app1034170.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.mivorio.dev850235.app1034170.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException x) {
                                    // Unable to send autoplay intent
                                }
                            }
                        }
                        // The count drops only for the current file's downloads or keys still
                        // pending. Otherwise nothing counted ends here.
                        if (forCurrentFile || isPending(key))
                            --activeDownloads;
                        else
                            decrementCount = false;
                        // The set goes back to null when it empties, which keeps isPending's null
                        // check the only test needed.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (decrementCount) {
                            // Example: with two active downloads, the first DOWNLOADED gives 1 and
                            // nothing happens. The second gives 0, saves if changed and removes
                            // the foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download of another cache file is handed to AudioCacheUpdater with all
                    // original extras plus file, key and path. This happens even when the current
                    // map also tracks the key. The updater's results come back to
                    // AudioCacheUpdaterReceiver.
                    if (!forCurrentFile) {
                        String path = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.mivorio.dev850235.app1034170.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev850235.app1034170.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev850235.app1034170.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev850235.app1034170.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev850235.app1034170.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(key)) {
                        long progress = intent.getLongExtra("com.mivorio.dev850235.app1034170.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev850235.app1034170.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.TO_PATH");
                        // Show only the file name part of the path
                        String shortPath = "";
                        if (path != null) {
                            shortPath = path;
                            // Example: "/a/b/c.tmp" gives "c.tmp", and "a\b.mp3" with no forward
                            // slash gives "b.mp3". A path with neither separator is shown whole.
                            int index = path.lastIndexOf('/');
                            if (index < 0)
                                index = path.lastIndexOf('\\');
                            if (index >= 0)
                                shortPath = shortPath.substring(index + 1);
                        }
                        // Byte counts are cast to int for the progress bar, with total as the
                        // maximum.
                        Notification notification = getNotificationBuilder().
                                setContentText(shortPath).
                                setProgress((int) total, (int) progress, false).
                                build();
                        // Same id as the foreground notification, so this updates it rather than
                        // adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev850235.app1034170.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if (forCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev850235.app1034170.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev850235.app1034170.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The same extras as broadcastFileError: the message, and the failed key.
                            errorIntent.putExtra("com.mivorio.dev850235.app1034170.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.mivorio.dev850235.app1034170.extra.FILE", key);
                            localBroadcast.sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                        if (forCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to a non-current file. The
     * count drops only if the key is still pending, which happens when the DOWNLOADED handler
     * skipped it because the current map did not track the key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1034170.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean decrementCount = false;
                    String path = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev850235.app1034170.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev850235.app1034170.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException x) {
                                // Unable to send autoplay intent
                            }
                        }
                    }
                    if (isPending(key)) {
                        decrementCount = true;
                        --activeDownloads;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is broadcast even when the key was not pending, using the path
                    // the updater reports.
                    broadcastDownloaded(key, path);
                    if (decrementCount) {
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev850235.app1034170.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev850235.app1034170.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * When binding to the service, we return a special IBinder that clients can call
     * back through to communicate with the service.
     * @param intent An Intent
     * @return An IBinder object.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes the platform call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Sets the static map directory to "audio" under the app's cache directory before any map is
     * used. It creates the low-importance "audio_cache" channel that notifications need on Android
     * O and later. Each receiver is registered once, and savingFile and loadingFile start empty.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already makes a map, so this only replaces a null map or the
        // NULL_MAP sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.NULL_MAP)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = internalStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev850235.app1034170.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev850235.app1034170.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev850235.app1034170.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev850235.app1034170.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev850235.app1034170.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver  = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev850235.app1034170.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev850235.app1034170.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev850235.app1034170.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev850235.app1034170.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev850235.app1034170.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev850235.app1034170.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev850235.app1034170.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev850235.app1034170.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev850235.app1034170.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev850235.app1034170.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * The receivers are unregistered before cacheMap is cleared, so no event can reach a null map.
     * saveIfChanged must run while cacheMap still holds the current map. The listeners are then
     * detached, so a map kept in the static table no longer calls back into this instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE use
     * currentFile when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only unsaved
     * changes. DOWNLOAD and DELETE pass the key to startDownload and deleteCachedFile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev850235.app1034170.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev850235.app1034170.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev850235.app1034170.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave())
                save(filename);
        } else if (action.equals("com.mivorio.dev850235.app1034170.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev850235.app1034170.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev850235.app1034170.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev850235.app1034170.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev850235.app1034170.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.mivorio.dev850235.app1034170.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev850235.app1034170.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY stops the system from recreating the service after it is killed unless
        // new start intents are waiting.
        return (START_NOT_STICKY);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
}
