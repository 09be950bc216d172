/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts that carry the filename, the playlist id or the
 * status name. A successful load or expand stores its result in the static loadedPlaylist, and
 * later expand and save requests read from it, so they depend on an earlier load. Every status
 * change is written synchronously to shared preferences, so the static query methods can read
 * progress without a service instance. Cancel requests are acted on in onStartCommand before
 * queuing, and they set flags that the worker checks after its steps.
 */
package com.mivorio.dev850235.app1034170;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594479_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the last status name, shared between setStatus and the
     * static query methods.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager";
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev850235.app1034170.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; load and expand replace it, and the static accessors read or replace it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so on this instance every later load or
     * expand reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio594479_PlaylistManager() {
        super("Audio594479_PlaylistManager");
    }

    @Override
    public void onCreate() {
		super.onCreate();
        // Broadcasts stay inside this process, so receivers must register with the same
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A saving loader is left running so destruction does not abort a write; a running or
        // pending load, or any expander, is marked cancelled for the worker to see at its next
        // check.
        if(status !=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio594479_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to one day.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename skips loading and reports ERROR_LOADING.
                if(filename != null && !"".equals(filename)){
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is tested before the result, so a playlist read before a cancel
                    // is discarded and loadedPlaylist keeps its old value.
                    if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist!=null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers that call getLoadedPlaylist see
                            // the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra, as set by loadPlaylist, tells receivers why nothing
                        // loaded, for example STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Read once, so the whole expansion works from one playlist even if loadedPlaylist
                // is replaced meanwhile.
                Playlist base = loadedPlaylist;
                String playlistId = null;
                if(base!=null) {
                    playlistId = base.id; //copy for error handling
                    Resources resources = this.getResources();
                    // The caller must supply all four string-array resource ids; a missing one
                    // defaults to 0, and each array is passed whole to addTracks.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename blocks saving, but a missing one still honours the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                    } else if(base != null && resources != null) {
                        // Kept in the field before building, so a cancel or onDestroy on the main
                        // thread can stop it.
                        this.expander = new Playlist.PlaylistExpander(base.id, base.folder);
                        if(this.expander != null) {
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] track_types = resources.getStringArray(track_types_res_id);

                            // Album-level metadata is copied from the loaded playlist, so the
                            // expanded one keeps it.
                            this.expander.artist = base.artist;
                            this.expander.artwork = base.artwork;
                            this.expander.album = base.album;
                            this.expander.genre = base.genre;

                            expanded = expander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }

                    // Checked after build, so a cancel that arrives during addTracks or build
                    // reports CANCELLED_EXPANDING instead of the result.
                    if(this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the new playlist before the broadcast and before
                        // the optional save.
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, each persisted in turn.
                        if(save_after_expanding) savePlaylist(expanded, filename);
                    } else {
                        // Reached when no expanded playlist was built and the expander reports no
                        // cancellation.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds; if nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) { //NB not run in a queue, this will be made on the main/UI thread
                // The worker thread reads these at its next check; nothing here interrupts it
                // directly.
                cancelled = true;
                if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader!= null) {
            try {
                long start_ms = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.isFailed()) {
                    // A cancel's status is set by the caller; a failure's here.
                    if(loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Age is the load start minus loader.timestamp. With the one-day limit of
                    // 86,400,000 ms, a timestamp two days old gives 172,800,000, which is over the
                    // limit, so the status is STALE and null is returned. A timestamp later than
                    // the start gives a negative age, which is also STALE.
                    long current_age_milliseconds = start_ms - loader.timestamp;
                    if(max_age_millisecs > 0L && (current_age_milliseconds < 0 || current_age_milliseconds > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a playlist within the age limit is read in full and passed to
                        // AudioService.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        // With no stored status the result is UNKNOWN; a stored name that matches no constant
        // makes valueOf throw.
        if(prefs != null && prefs.contains(PREF_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The field and the stored value change together, and commit finishes the write before
     * returning, so a read right after sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a service
     * instance; a stored LOADING or EXPANDING stays until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current_status = readStatus(context);
        return current_status ==PlaylistStatus.LOADING || current_status ==PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current_status = Audio594479_PlaylistManager.readStatus(context);
        return current_status ==PlaylistStatus.SAVING || current_status ==PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist, or an empty or missing filename, fails at once with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            boolean success = false;
            // Replacing the loader while the status is SAVING keeps onDestroy from cancelling this
            // save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Set only after the save and its broadcast complete; any IOException leaves
                    // it false.
                    success = true;
                } catch(IOException ioex) {
                    ioex.printStackTrace();
                }
            }
            if(!success) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is the current field, so callers set the failure status before calling.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlist_id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replacing the playlist changes what the next save or expand works on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
}
