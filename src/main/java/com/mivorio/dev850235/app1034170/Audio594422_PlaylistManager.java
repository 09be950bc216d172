/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action and reporting each outcome through local broadcasts. Progress
 * lives both in the status field and in shared preferences under the STATUS key, so static helpers
 * such as readStatus can query it from any ContextWrapper without a service instance. The loaded
 * or expanded playlist sits in the static currentPlaylist, so EXPAND and SAVE act on whatever LOAD
 * or setCurrentPlaylist stored before. Cancellation arrives through onStartCommand on the main
 * thread and reaches the worker through the volatile cancelled, loader and expander fields.
 */
package com.mivorio.dev850235.app1034170;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594422_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.mivorio.dev850235.app1034170.Audio594422.PlaylistManager";
    private static final String ACTION_LOAD = "com.mivorio.dev850235.app1034170.Audio594422.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev850235.app1034170.Audio594422.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev850235.app1034170.Audio594422.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev850235.app1034170.Audio594422.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev850235.app1034170.Audio594422.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev850235.app1034170.Audio594422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev850235.app1034170.Audio594422.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev850235.app1034170.Audio594422.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev850235.app1034170.Audio594422.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a prefix without the Audio594422 segment, while action names and getPrefix
     * include it.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev850235.app1034170.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev850235.app1034170.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev850235.app1034170.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev850235.app1034170.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev850235.app1034170.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev850235.app1034170.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev850235.app1034170.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance for as long as the process lives;
     * onHandleIntent replaces it before broadcasting a load or expand result.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread; once true it
     * stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Each load, save or expand replaces these, and onStartCommand and onDestroy cancel whichever
     * one is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio594422_PlaylistManager() {
        super("Audio594422_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent lacking this
     * extra gets one day (see onHandleIntent).
     */
    static Intent createLoadIntent(final Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD,null,context,Audio594422_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, cancelled, failed, missing or unreadable, leaving the
     * cause in status; a cancelled loader leaves status at LOADING for onHandleIntent to settle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (null != loader) {
            try {
                // now is taken before loading, so load time does not add to the age; with a
                // one-day limit, a file stamped two days ago is STALE, and so is any timestamp in
                // the future (negative age).
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != preferences) {
            if (preferences.contains("STATUS")) {
                // A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus
                // constant makes valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return "com.mivorio.dev850235.app1034170.Audio594422.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * without touching storage; otherwise status moves SAVING to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // While status is SAVING, onDestroy leaves this loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null != loader) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * commit() writes synchronously, so readStatus in any component sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the status first; receivers tell failures
     * apart by EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read preferences rather than the field, so they report the last persisted
     * status even with no service running, and that value changes only when setStatus runs again.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING == readStatus(ctx);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus s = readStatus(ctx);
        return PlaylistStatus.LOADING == s || PlaylistStatus.EXPANDING == s;
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus s = readStatus(ctx);
        return PlaylistStatus.SAVING == s || PlaylistStatus.EXPANDING == s;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this field, which the framework fills before any intent
        // reaches onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (PlaylistStatus.SAVING == status) {
            // Don't cancel save
        } else {
            // Cancels by writing the loader's state directly, and only while it is pending or
            // running.
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent i;
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD ends in exactly one broadcast: an error for a missing filename or for
            // cancellation, PLAYLIST_LOADED with the playlist id, or PLAYLIST_NOT_LOADED carrying
            // the status loadPlaylist left, such as STALE or NOT_FOUND.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading returns; a cancelled expander
                    // left over from an earlier EXPAND in this instance also counts.
                    if (cancelled
                            || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (null != playlist) {
                        if (null != playlist) {
                            i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        return;
                    } else {
                        i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from currentPlaylist plus four parallel string
                // arrays named by resource ids in the intent; with no current playlist it ends in
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still reads the flag, and savePlaylist later rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                    }
                    final Playlist expanded;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles =
                                        r.getStringArray(titlesResId);
                                String[] descriptions =
                                        r.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        r.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist so the expanded one
                                // keeps artist, genre, album and artwork.
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;
                                expander.album = playlist.album;
                                expander.artwork = playlist.artwork;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Cancellation wins over a finished build: the expanded playlist is dropped
                    // and only an error is broadcast.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (null != expanded) {
                            i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving runs synchronously on the same worker thread after the EXPANDED
                        // broadcast, moving status on through SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again and
                // handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel work was already done in onStartCommand; this queued copy has nothing
                // left to do.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
