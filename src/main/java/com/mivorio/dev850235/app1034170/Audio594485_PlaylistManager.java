/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and tracks progress in a status value kept both in a field and in private SharedPreferences, so
 * static helpers can read it without a service instance. A load reads a file through a
 * Playlist.PlaylistLoader, rejects copies that are too old, and stores the result in a static
 * current playlist. An expand builds a new playlist from that current one plus string-array
 * resources, and can chain into a save. Outcomes go out as local broadcasts carrying filename,
 * playlist ID or status extras, while CANCEL intents are caught on the main thread in
 * onStartCommand, which flags the running loader or expander and stops the service.
 */
package com.mivorio.dev850235.app1034170;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594485_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and set by LOAD, EXPAND and setCurrentPlaylist; EXPAND and SAVE only
     * read it, so while it is null they end in ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * flag it on the main thread; it holds whichever loader ran last, for a load or a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never reset here, so once true, every later LOAD or EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio594485_PlaylistManager() {
        super("Audio594485_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * that extra defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager.action.LOAD", null, context, Audio594485_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist or null; on null the status field holds the reason: NOT_FOUND,
     * ERROR_LOADING, STALE, or still LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
            // Taken before the load, so the age is measured from the start of the request rather
            // than from when reading finished.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed())
                return playlist;

            // Example: now 10_000 and timestamp 4_000 give an age of 6_000 ms, fresh under a
            // one-day limit; a timestamp later than now gives a negative age, which counts as
            // stale; a limit of 0 or less skips the check.
            final long ageMillisecs = now - loader.timestamp;
            if (maxAgeMillisecs > 0
                    && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the load before onHandleIntent checks for cancellation, so a
            // cancel that lands after this point still reaches AudioService even though the
            // broadcast reports CANCELLED_LOADING.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes through a new loader that replaces the loader field; the SAVING status keeps
     * onDestroy from cancelling it. A null playlist, a null or empty filename, or an IOException
     * all end in ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent i = new Intent();
                i.setAction("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Because commit writes synchronously, getStatus called from another component sees the new
     * value once this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * The current status name tells receivers which failure happened; a null filename or ID is
     * just left out.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Every broadcast goes through this manager, so it must be set before any intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loads that are running or pending are marked
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load returns, because a CANCEL handled on the main thread may
                // have flagged the loader mid-load; an expander left from an earlier EXPAND in
                // this instance is checked too.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent i = new Intent();
                        i.setAction("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the current playlist; failures leave the
                        // previous one in place.
                        currentPlaylist = playlist;
                        i.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    return;
                } else {
                    final Intent i = new Intent();
                    i.setAction("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist left behind, such as NOT_FOUND or STALE.
                    i.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(i);
                    return;
                }
            } else if ("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // A snapshot of the static field, so a LOAD or setCurrentPlaylist that happens
                // meanwhile does not change the source of this expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each ID defaults to 0 when its extra is missing and is later passed to
                // getStringArray, so callers must supply real string-array resources.
                final int fileNamesResId = intent.getIntExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titleNamesResId = intent.getIntExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionNamesResId = intent.getIntExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypeNamesResId = intent.getIntExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so with the flag set the save still runs and
                // ends in ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // This branch does not return; with expanded still null, the checks below run too
                // and send a second error broadcast, ending in ERROR_EXPANDING, or in
                // CANCELLED_EXPANDING if an expander is flagged.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            final String[] fileNames = resources.getStringArray(fileNamesResId);
                            final String[] titleNames = resources.getStringArray(titleNamesResId);
                            final String[] descriptionNames = resources.getStringArray(descriptionNamesResId);
                            final String[] trackTypeNames = resources.getStringArray(trackTypeNamesResId);
                            final Playlist.PlaylistExpander currentExpander = this.expander;
                            // The expanded playlist keeps the source playlist's artist, genre,
                            // album and artwork.
                            currentExpander.artist = playlist.artist;
                            currentExpander.genre = playlist.genre;
                            currentExpander.album = playlist.album;
                            currentExpander.artwork = playlist.artwork;
                            expanded = currentExpander.addTracks(fileNames, titleNames, descriptionNames, trackTypeNames).build();
                        }
                    }
                }
                // A CANCEL arriving during addTracks or build flags the expander, and that wins
                // over any result it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent i = new Intent();
                        i.setAction("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current, so a later SAVE or EXPAND works
                        // on it.
                        currentPlaylist = expanded;
                        i.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(i);
                    }
                    // Runs after the expanded broadcast, moving the status to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With valid arguments savePlaylist sets SAVING again itself; invalid ones end in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value, so it works while no service is running; the result is UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Shared start of this service's action and broadcast strings; the extra keys use a different
     * prefix without the Audio594485 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager.";
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent takes queued intents
     * one at a time on the worker thread, so a CANCEL can reach a load or expansion already under
     * way. The intent still goes to super and is queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev850235.app1034170.Audio594485.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service brings onDestroy, which cancels again anything still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
