/*
 * Shows one playlist of audio tracks with player controls, driving playback through a bound
 * AudioService and downloads through a bound, started AudioCacheService. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio594479_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into the
 * playlist field and adapter. onStart binds both services and registers four receivers, and onStop
 * saves, unbinds and unregisters them. Track info runs from context-menu group 6 through dialog 3,
 * which starts a metadata task, to dialog 2, filled from the trackInfo fields.
 */
package com.mivorio.dev850235.app1034170;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The player buttons, the adapter's row clicks and its row context menus are all routed to this
 * one object, which refreshPlaylistAdapter passes three times to PlaylistAdapter.
 */
public class Audio594479 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the key material.
     */
    private static MivorioActivity.ActivityHelper libraryHelper = new MivorioActivity.ActivityHelper();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means the accent color has not been read yet; onCreate reads it once from the theme, and
     * share text later passes it to ThemeColors.accentColor as the fallback.
     */
    int defaultAccentColor = -1;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and the row it was made for, kept
     * while a permission dialog or the system settings screen is open. -1 in either means no
     * request is waiting, and every end of the flow puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Set when cacheConnection connects and null until then; the context-menu download,
     * cache-and-play and delete actions fall back to sending intents to AudioCacheService while it
     * is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheListener cacheListener;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when none. It is used once, by
     * the service connection or by refreshPlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The text last given to setTrackTitle, kept even when the title view is missing. It is saved
     * across restarts, and it is compared with the no_track string to decide whether the service's
     * title may replace it.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh action only
     * while it is set, and it is saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * The refresh action found by onCreateOptionsMenu, or null before the menu exists or when the
     * action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was wanted before refreshItem existed; onCreateOptionsMenu sees
     * it and shows the spinner then.
     */
    private boolean refreshProgressRunning;

    private boolean autoPlayPending;
    /**
     * The list the rows show. Once the playback connection finds the service holding a playlist
     * that isSameAs this one, the field points to the service's own object, so changes made
     * through either are seen by both.
     */
    private Playlist playlist;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * serviceBindRequested is set before bindService is called and stays set until onStop. A
     * second onStart or playTrackAt therefore does not bind again while a connection is pending,
     * and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private StreamType streamType = StreamType.STREAM;

    private AudioService audioService;
    private boolean retainedInstance;

    /**
     * Both start at the same value. applyThemeColors replaces activeColor with the toolbar theme's
     * foreground and derives inactiveColor as a dimmed form of it; the shuffle and repeat icons
     * use one or the other to show on or off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    // Menu settings for context menu items
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Unlike the four flags above, this one governs the share button of the options menu:
     * onCreateOptionsMenu shows it as an action when set and removes it otherwise.
     */
    private boolean shareActionEnabled = true;

    // Other menu settings
    private boolean playlistExpandable;

    /**
     * The visibility the next blinker tick gives the current-time view; each tick applies it and
     * flips it, so the view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; lookup
     * results and failure toasts are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * One toast is kept and reused, so a new shuffle or repeat message replaces the text of the
     * one on screen instead of queuing behind it.
     */
    private Toast statusToast = null;

    // State
    private int displayRotation = -1;

    /**
     * The item whose track info is being fetched. It is saved as GettingTrackInfo and restored in
     * onCreate, and onPrepareDialog(3) starts a lookup for it. Completion, failure, cancel and
     * onDestroy set it back to null.
     */
    AudioItem pendingItem;
    /**
     * The running lookup: a PlaylistDownloadTask, AssetMetadataTask or RemoteMetadataTask.
     * Cancelling dialog 3 or destroying the activity cancels it, and handleItemResult and the
     * error paths clear it.
     */
    MetadataTask metadataTask;
    /**
     * Inflated once in onCreateDialog(2) and refilled by onPrepareDialog(2) each time the dialog
     * is shown; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The last stream URL the item listener stored as having no valid status page. isNewBadHtml
     * compares against it so the same live stream does not go through a network lookup again, and
     * it is saved across restarts.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment a result is shown until the user closes dialog 2 with OK or cancels it;
     * onPrepareDialog(2) only fills the views while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Values shown by dialog 2. Each is written by a result handler before showDialog(2), saved in
     * onSaveInstanceState and restored in onCreate; an empty or null value hides that section of
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of dialog 2, saved while it is showing and reapplied after its layout; a new
     * result sets it to 0 so fresh info starts at the top.
     */
    int trackInfoScrollY;

    /**
     * Runs when the bound AudioService connects: it reconciles the service's playlist with this
     * one, then plays a track asked for by the launching intent.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service rather than the service itself; the
            // null checks below cover a reference that is already empty.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshControls();
            // A paused service playing this list makes the time view blink, as
            // PlaylistManagerReceiver also does after a load.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A non-empty service playlist that is the same list replaces this one, so the rows
            // show the service's play state. An empty or missing service playlist is replaced by
            // this one. A different, non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Keep the service's playlist if it is the same
                    if (playlist.isSameAs(audioPlaylist)) {
                        // Make sure the playlist and adapter use the service's playlist (to get the playlist status)
                        playlist = audioPlaylist;
                        // The same reset of startIndex and of the pending-start flag is done in
                        // playTrackAt and in the context-menu pause, stop and reset actions.
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // Set the audio service's playlist and start index
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                }

                if (autoPlayTrack >= 0) {
                    // Play the requested track
                    playTrackAt(autoPlayTrack);

                    // We already did it
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs whether or not a playlist exists, so the shuffle and repeat icons show the
            // stored modes as soon as the service is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the last service object.
            serviceBound = false;
        }
    };

    /**
     * Runs each time the cache service connects, which can happen after every onStart, and each
     * time starts a fresh CacheSyncTask to reconcile the rows with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is merged in before the per-activity cache file is set, so the
            // service has both before any cache queries from CacheSyncTask run.
            cacheService.requestMerge("audio_cache.dat");
            cacheService.setCurrentFile("Audio594479_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio594479.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService is left set; only the flag and the listener are cleared.
            cacheListener = null;
        }
    };

    /**
     * BlinkController repeats this runnable while blinking is started; it only touches the
     * current-time view once setCurrentTimeText has found it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and current time in step while the service plays. Each run reads the
     * position and re-posts itself on the seek bar one second later, and it stops re-posting once
     * the service is not playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With title Song, album A, artist B and no year the text
     * is Song (A, B); with only artist B it is Song (B). A stream appends a space and its URI. An
     * item without a title gives its URI alone, and a null item gives an empty string. The result
     * always goes through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                result = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Names of the parent screens, read from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the parent screen can be reached depends on the shared libraryHelper's check for the
     * key material.
     */
    @Override
    protected boolean isParentReachable() {
        return libraryHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio594479_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The base class calls this hook to set the layout. audio_main must hold the ids looked up in
     * onCreate, among them recycler, which is used without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets things up in a fixed order: controls, then the list views, then restored state, then
     * the playlist. The last step may create the adapter, so recycler and layoutManager must exist
     * first.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the title text
        setToolbarTitle(R.string.Audio594479_activity_title);

        // Set up the music controls if this activity supports them
        ViewStub musicControls = findViewById(R.id.music_controls);
        // The music_controls stub is swapped for the music_controls layout. View.NO_ID keeps
        // whatever id that layout's root already has, and the stub is hidden if inflation yields
        // nothing.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility; the others only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that changes to the items do not change its own size.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = ThemeColors.accentColor(this);
        }

        // True when the restored state holds a pending lookup; it lowers the saved playlist's
        // allowed age to zero below.
        boolean isGettingTrackInfo = false;

        // Restore state
        if (icicle != null) {
            // Keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = pendingItem != null;

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            // A restored status text is shown right away, before the service connects and
            // refreshControls may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored here, these flags last until onCreateOptionsMenu, which runs later and acts
            // on them.
            refreshProgressRunning = icicle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // See if we were passed the index of a track to play
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Build the playlist unless the playlist manager is already working on it
        if (!Audio594479_PlaylistManager.isLoadingOrExpanding(this)) {
            // Set up the playlist and trigger an expansion of the playlist if required
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio594479_track_types, R.array.Audio594479_track_files);
            // An expandable list offers the refresh action and asks the manager for the saved
            // expansion. While a track info dialog is being restored or fetched a max age of 0 is
            // passed, otherwise DateUtils.DAY_IN_MILLIS (86,400,000 ms). PlaylistManagerReceiver
            // gets the answer as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts a new
            // expansion.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the saved expanded playlist
                loadPlaylist(isGettingTrackInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Build the playlist from the resource ids
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed list is built here from the four resource arrays and shown at once.
                // relativePath, source, modes and id are set the same way in startPlaylistExpand,
                // and the id, the class name, is what context-menu group 11 sends as PLAYLIST_ID.
                expander.relativePath = "Audio594479/playlist_1034170_850235_594479";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audio594479_track_files,
                        R.array.Audio594479_track_titles,
                        R.array.Audio594479_track_descriptions,
                        R.array.Audio594479_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // We have to wait for the playlist to load or expand in the background
            if (icicle == null) {
                // With no saved state the flags are worked out here; with saved state they were
                // restored above.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio594479_track_types, R.array.Audio594479_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The menu does not exist yet, so updateRefreshProgress only sets
            // refreshProgressRunning, and the spinner appears when onCreateOptionsMenu runs.
            if (Audio594479_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        // AdConsent uses NullBannerHelper, so the container stays empty; the call also remembers
        // this screen and container for AdConsent.refresh.
        AdConsent.attachBanner(this, adContainer);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme; onToolbarSwatchReady
        // calls it again later with the swatch's foreground.
        applyThemeColors(-1);
    }

    /**
     * Attaches the banner again once the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdConsent.attachBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The running lookup is cancelled and pendingItem dropped, so no result reaches
     * handleItemResult for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when the layout manager returns -1.
     * It also stores the playlist's player state name and current index, in this activity's own
     * preferences. refreshPlaylistAdapter scrolls back to listIndex, and commit writes
     * synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            // Save the scroll position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the list position survives both rotation and leaving the
        // screen.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup and dialog 2 state so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keep the pending track info request across a restart
        if (pendingItem != null) {
            // Saving the item lets onCreate restore pendingItem, which also makes the playlist
            // load ask for a max age of 0.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is only measured while dialog 2 is showing and its view exists; otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Preferences under a fixed file name, separate from the per-activity getPreferences file;
     * they hold the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev850235.app1034170.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none was stored; Enum.valueOf throws for a
     * name that is not a PlaylistShuffleMode constant. The fallbacks below run only while result
     * is null: the playlist's mode, then the service's default, then SEQUENTIAL.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            result = Playlist.PlaylistShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getDefaultShuffleMode();
            } else {
                result = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same pattern as getShuffleMode, for REPEAT_MODE, with OFF as the stored default and the last
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getDefaultRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Binds the playback service, starts and binds the cache service, and registers the four local
     * receivers. Each step is guarded so a repeated onStart neither binds nor registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start so a preference changed elsewhere is picked up.
        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev850235.app1034170.audio.action.START", null, this,
                    AudioService.class);
            // The same PLAYER_TYPE value 0 is sent by the play button and by the cache-and-play
            // intent.
            intent.putExtra("com.mivorio.dev850235.app1034170.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so a download goes on after this screen
        // stops.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev850235.app1034170.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // These are the actions AudioServiceReceiver handles. Registering through
            // LocalBroadcastManager means only broadcasts sent inside this app arrive.
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1034170.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1034170.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1034170.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1034170.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1034170.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // The ringtone service's result and error actions, sent after setSound starts
            // SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1034170.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev850235.app1034170.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist manager's actions carry this screen's prefix, so broadcasts for another
            // screen's manager are not received.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            // Status changes from the cache service redraw the rows.
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1034170.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Shows whatever service state is known; until the service connects, the controls show no
        // track.
        refreshControls();
    }

    /**
     * True only when the service is known and holds a playlist that isSameAs this one; seeking,
     * the play and pause display, and the previous and next service actions depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds needs the WRITE_SETTINGS permission, granted on a
     * system settings screen; earlier versions need nothing.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE counts as none.
     * Without a phone the ringtone menu item is hidden and setting a ringtone is refused.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon dimmed; SHUFFLE only changes the tint to
     * the active color and keeps whichever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's, stores it under PLAYLIST_MODE and
     * shows the optional message. Turning shuffle on reshuffles this playlist. The service's
     * playlist is reshuffled only when there is no local playlist or hasSameTracks reports that
     * the two differ.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameTracks(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon dimmed; ONE_TRACK switches to the repeat-one icon in the active
     * color; ALL_TRACKS shows the plain repeat icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Tells the service, sets this playlist's mode, updates the icon, stores REPEAT_MODE and shows
     * the optional message. With no service, only the local playlist and the stored value change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both icons take their modes from getShuffleMode and getRepeatMode, so they follow the stored
     * preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setAsSoundWithPermission(int requestCode, int index) {
        // Writing a sound file needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog is
        // shown first or the permission is requested at once. The sound code is the request code,
        // so onRequestPermissionsResult can map it back, and the pending fields stay set until
        // that result arrives. With the permission held, the sound is set now.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio594479.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
        switch (requestCode) {
            case 1:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only after the sound was set or the code was unknown; the permission paths above
        // return early and leave the fields for the result handlers.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Remembers the request, then offers the system write-settings screen for this package,
     * started with request code 50. onActivityResult checks canWriteSettings on return and resumes
     * the request. Declining or cancelling clears it.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev850235.app1034170"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // soundType: a RingtoneManager type (ringtone, notification or alarm sound)
    private void setSound(int index, int soundType) {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream and, for a ringtone only, a phone; the first that fails shows its toast and
        // stops. A row that passes is handed to SetRingtoneService with its item, the playlist
        // folder and the RingtoneManager type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index gives null here and reaches the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.streamInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev850235.app1034170.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev850235.app1034170.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev850235.app1034170.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a sound type to its display name; any type other than RingtoneManager's ringtone,
     * notification or alarm type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 50, the write-settings screen, is handled here. If the permission is now
        // held and a request is waiting, setAsSoundWithPermission resumes it and may still ask for
        // storage access; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types sent by setAsSoundWithPermission. An empty
     * result array or a denial sets nothing. The pending fields are cleared for every code,
     * including the ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back on each stop, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio594479_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // A sync still running is cancelled; its loop stops at the next item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again; a bind still pending, or one whose
        // service disconnected, is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The cache service keeps running after the unbind because onStart also started it.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Both views are found again on next use: setTrackTitle and refreshControls look them up
        // when the field is null.
        titleView = null;
        seekBar = null;

        // Removes any spinner and clears refreshProgressRunning.
        hideRefreshProgress();
    }

    /**
     * The playlist itself reaches the manager through setLoadedPlaylist, set before startService.
     * The intent carries only the file name Audio594479_playlist.json, the same name loadPlaylist
     * reads.
     */
    private void savePlaylist() {
        // Write the playlist to file
        Intent intent = new Intent("com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.action.SAVE", null, this,
                Audio594479_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME", "Audio594479_playlist.json");
        Audio594479_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play hands this playlist to the service and plays its current row, or row 0 with no
     * playlist; pause and stop send the service's actions. Previous and next go to the service
     * only while it plays this list; otherwise they move this playlist's cursor and redraw the
     * rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio594479.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev850235.app1034170.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev850235.app1034170.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio594479.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio594479.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            Audio594479.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio594479.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with its toast.
                if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called on start, on connect, on playback changes and after a load. It looks the seek bar up
     * again on each call and does nothing without one. While the service plays this list the bar
     * is enabled, sized to the duration and set to the position; otherwise the controls show no
     * track at 0:00 and blinking stops.
     */
    void refreshControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown text only when the title view is not
                    // found yet, no text was set, or the text is the no_track string, so a
                    // now-playing or error text already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. A drag seeks the service only while it
                // still plays this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The rows are redrawn to match the idle controls.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState keeps the
     * latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Used when playback stops: finds the seek bar if needed and puts it and the time label back
     * to zero.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Blinking is only stopped once the time view has been found, and the view is then forced
     * visible so a tick that hid it does not leave it hidden.
     */
    void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A path is only checked with a bound cache service and a non-empty path; the file checked is
     * the one getCachePath returns for it.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    // Called by our RecyclerView when a track item is clicked
    @Override
    public void onTrackClick(int position) {
        // A negative position is ignored; RecyclerView.NO_POSITION is -1.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    // Called by our RecyclerView when a track item is long-clicked
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item's id is the row position and its group id the action, which
        // onContextItemSelected reads back. Track info appears only for a row with an item; the
        // sound and share items follow the enabled flags, and the ringtone item also needs a
        // phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Group 6: track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1-4: ringtone, notification sound, alarm sound, share
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The share action is shown only while shareActionEnabled is set. The refresh action exists
     * only while refreshNeeded is set, and a spinner requested before the menu existed is applied
     * now through updateRefreshProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            // Customize the share button
            MenuItem shareBtn = menu.findItem(R.id.share);
            if (shareBtn != null) {
                shareBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareBtn != null) {
                    shareBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareBtn.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressRunning) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items for the current modes each time the menu opens; the repeat submenu
     * checks off unless the mode is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here set result to true, and anything else goes to the base class. The shuffle
     * items leave result false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The scroll position is saved first so the rebuilt list can scroll back to it in
            // refreshPlaylistAdapter.
            case R.id.refresh:
                savePlaybackState();
                startPlaylistExpand();

                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // The text uses the service's title when it has a track, adding the URI for a stream;
            // otherwise it is describeTrack of this playlist's current row.
            case R.id.share: {
                // Determine current track and stream url
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    // If this is a stream, append the URI
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeTrack(playlist.getItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeColors.accentColor(this, defaultAccentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                result = true;
                break;
            }

            // The repeat items do nothing without a playlist, and the base class then receives
            // them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;

            default:
                break;
        }

        if (!result) {
            // Let the base class handle more generic stuff
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // Context menu groups: 1-3 set sound, 4 share, 6 track info, 11 cache and play,
    // 12 download, 13 cancel download, 14/15 play, 16 pause, 17 stop, 18 reset position, 19 delete
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onCreateTrackContextMenu; -1 goes to the base
        // class, as does any unknown group. Groups 1 to 3 need the write-settings permission
        // first: with it, setAsSoundWithPermission goes on to check storage access; without it,
        // the settings screen is offered.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    // If we have permission, set it now. Otherwise, ask for it
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
            }

            case 4: {
                // Share builds the row's describeTrack text; no playlist or no item only shows a
                // toast and starts nothing.
                Intent intent = null;

                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ThemeColors.accentColor(this, defaultAccentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Showing dialog 3 starts the lookup, as onPrepareDialog(3) reads pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Only cacheable, non-live tracks are queued. The PendingIntent wraps an AudioService
            // PLAY intent for this row, carrying the playlist id, the manager's action prefix, the
            // title and a PendingIntent that reloads the saved playlist. It is handed to the cache
            // service to fire after the download.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                        // When we place the track on the queue, we use an
                        // intent to start playing the queued track once it's
                        // downloaded
                        int requestCode = RequestCodeGenerator.next();

                        Playlist audioPlaylist = playlist;
                        String audioTitle = audioItem.title;

                        Intent playTrackIntent = new Intent("com.mivorio.dev850235.app1034170.audio.action.PLAY",
                                null, this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev850235.app1034170.extra.TRACK_INDEX", position);
                        playTrackIntent.putExtra("com.mivorio.dev850235.app1034170.extra.PLAYER_TYPE", 0);

                        // Use the owner name as unique ID
                        if (audioPlaylist != null) {
                            playTrackIntent.putExtra("com.mivorio.dev850235.app1034170.extra.PLAYLIST_ID",
                                    audioPlaylist.id);
                        }

                        // Use the prefix so we can generate broadcasts for
                        // the correct playlist manager
                        playTrackIntent.putExtra("com.mivorio.dev850235.app1034170.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio594479_PlaylistManager.getActionPrefix());

                        // Add the track title for use in notification
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev850235.app1034170.extra.TITLE", audioTitle);
                        }

                        // Pass in the intent for loading the playlist in
                        // case the service gets restarted
                        Intent loadPlaylistIntent = Audio594479_PlaylistManager.createLoadIntent(this,
                                "Audio594479_playlist.json");
                        // A second RequestCodeGenerator.next() gives this PendingIntent its own
                        // request code. PendingIntents that differ only in extras match each
                        // other, so sharing a code would let one replace the other's intent.
                        playTrackIntent.putExtra("com.mivorio.dev850235.app1034170.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));

                        // A null PendingIntent ends the action with a toast; true is still
                        // returned, as the item was handled.
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                        if (pi == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound service is called directly; otherwise the same request goes by
                        // intent, which also starts the service.
                        if (cacheService != null) {
                            // Wait for the track to download and then play it
                            cacheService.startDownload(audioItem.uri, false, true, pi);
                        } else {
                            // Cache the audio and play it
                            Intent downloadIntent = new Intent("com.mivorio.dev850235.app1034170.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev850235.app1034170.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev850235.app1034170.extra.AUTOPLAY_INTENT", pi);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Download without playing. The same cacheable and non-live checks apply, and the
            // intent path sends AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev850235.app1034170.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev850235.app1034170.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both play groups play the row through playTrackAt.
            case 14:
            case 15: {
                playTrackAt(position);
                break;
            }

            case 16: {
                // Pause and stop act only when the service holds this list and the row is
                // playable; otherwise the item is still reported handled.
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    if (isSameList && playlist.isPlayableAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    if (isSameList && playlist.isPlayableAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // Sets the row's saved progress to zero. If the service holds this list and the row is
            // playable, the service also seeks to 0; otherwise only the cache progress changes,
            // which needs the bound cache service. The rows are redrawn when either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    if (isSameList && playlist.isPlayableAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file, through the bound service or by intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev850235.app1034170.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above returns true, even when its checks stopped it from doing
        // anything.
        return true;
    }

    // Dialog 2 shows the track info, dialog 3 is the progress shown while fetching it
    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id is created once until removeDialog. handleItemResult and the failure runnables
        // remove dialog 3 when done, so the next request builds a fresh one. Dialog 2 and its
        // trackInfoView are kept and refilled in onPrepareDialog.
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing dialog 2 either way clears the flag, so onPrepareDialog
                                // stops filling it and the saved state records it as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Acts only when a task is running: it cancels the task, forgets pendingItem and
                // removes dialog 3, so the next lookup gets a new spinner.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set. Artist, album, year, stream
        // status and description each have a heading, a line and a text view, shown together when
        // the value is non-empty and hidden together otherwise. A missing title shows
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll is reapplied only in the description branch.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after the dialog lays out its new text;
                            // ScrollView.scrollTo clamps to the content height, so scrolling now
                            // could stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Runs each time dialog 3 is shown and starts the lookup for pendingItem. Live streams
            // use PlaylistDownloadTask unless the URL is the one last stored as having no status
            // page. Assets are read by AssetMetadataTask and other files by RemoteMetadataTask.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                boolean isLive = audioItem.streamInfo.isLive();
                if (isLive) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        // The listener hands the result to handleItemResult; a failed lookup gives
                        // a null result, which still shows the dialog with empty stream info, and a
                        // stream with no valid status page is kept as lastBadHtml.
                        PlaylistDownloadTask task = new PlaylistDownloadTask(new Audio594479ItemListener(this, audioItem));
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // Nothing to read: the item's own title and description are shown.
                        handler.post(new Audio594479TrackInfoRunnable(this, audioItem));
                    }
                } else {
                    pendingItem = audioItem;

                    // Used only by RemoteMetadataTask below; the asset task reports through
                    // Audio594479LoadCallback instead.
                    RemoteMetadataTask.ResultCallback callback = new RemoteMetadataTask.ResultCallback() {
                        @Override
                        public void onError(String streamUrl, Exception e) {
                            // The file could not be read: the progress dialog closes with a toast.
                            metadataTask = null;
                            pendingItem = null;
                            handler.post(new Audio594479TrackInfoFailedRunnable(Audio594479.this));
                        }

                        @Override
                        public void onResult(String streamUrl, ItemResult result) {
                            handleItemResult(audioItem, result);
                        }
                    };

                    if (audioItem.isAsset()) {
                        // On a read error AssetMetadataTask still calls the load callback, with a
                        // null TrackInfo, so only an asset that cannot be opened takes the failure
                        // path below.
                        AssetMetadataTask task = new AssetMetadataTask(new Audio594479LoadCallback(this, audioItem));
                        metadataTask = task;
                        try {
                            // With folder music and uri song.mp3 the asset opened is
                            // music/song.mp3; an empty or null folder leaves the uri as it is.
                            String assetPath = audioItem.uri;

                            // Prefix the playlist folder if there is one
                            if (playlist != null) {
                                String playlistFolder = playlist.folder;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetPath = playlistFolder + "/" + assetPath;
                                }
                            }
                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed; the task closes the descriptor once it has read it.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio594479TrackInfoFailedRunnable(this));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        metadataTask = task;

                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without a pending item, only a no-track toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio594479.this, getString(R.string.no_track_selected), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Passing -1 takes the foreground of the toolbar_theme attribute's theme as the active color;
     * when that attribute is unset, activeColor keeps its value. inactiveColor is a dimmed form of
     * activeColor under the same theme, or equal to it without one. Play, pause, previous, next
     * and the texts get the active color, and the shuffle and repeat icons the inactive one, until
     * updateModeIndicators recolors them.
     */
    private void applyThemeColors(int playColor) {
        // Set up the other colors based on the current theme
        if (playColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                playColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, toolbarTheme));
                activeColor = playColor;
            }
        } else {
            activeColor = playColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.themedContext(this, themeId), activeColor);
        }

        ImageView playBtn = findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevBtn = findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the service's
     * playback. DOWNLOADED items with an existing file are marked downloaded, marked items without
     * one are unmarked, and stale PLAYING or STREAMING states are marked STOPPED. Returns true when
     * anything changed so the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task reads the playlist and both services through
         * it.
         */
        Audio594479 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the playback service known, rows also get their play state; without it,
                // only the downloaded marks are reconciled.
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another list in the service the current item is AudioItem.empty().
                    // Every use of isCurrent below is paired with isSame, so in that case no row
                    // counts as current.
                    AudioItem audioItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrackAs(audioItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A marked item keeps its mark only while caching is on and its
                                // file exists. A DOWNLOADED state with the file present gains the
                                // mark; without the file it drops back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.path))) {
                                        // Unmark the item
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        // Mark the item downloaded
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued cacheable non-live item is sent
                                // to download. Otherwise, a PLAYING or STREAMING state on a row
                                // the service is not playing becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.streamInfo.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isSame || !isCurrent)) {
                                    // The service isn't playing this item, mark it as stopped
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while it plays,
                            // and PAUSED while paused, whether or not isTracked reported it.
                            if (isSame && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        // Item can remain marked
                                        continue;
                                    }

                                    // Unmark the item
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        // Mark the item downloaded
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw is skipped after a cancel or when nothing changed.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Makes the loaded playlist the service's, first matching its position to what the service
     * plays. When the service's list neither matches this one nor isSameAs the loaded one, nothing
     * changes. A valid index found below becomes the loaded list's current row, and the service's
     * playback state is copied in.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.resetRandom();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // For example, if the service's list is at row 3 but that row is not the track
                    // the service plays, the loaded list is searched for the playing item and then
                    // for its URI. A result of -1 leaves the loaded list's current row unchanged.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, so the loaded list is handed over in
            // that case too.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's
     * playlist with the stored shuffle and repeat modes and refresh the adapter; LOADED also saves
     * a copy and refreshes the controls, and EXPANDED removes the spinner. NOT_LOADED starts an
     * expansion, and an expanding error also removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: false with no service, true when the
                // service has no playlist or one that isSameAs the current one. A true value
                // implies a service, so the later audioService calls in this branch have one.
                boolean wasAudioPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasAudioPlaylist = false;
                }
                // Make sure we have the correct shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static field rather than the
                // intent; a null there leaves the current playlist in place.
                Playlist currentPlaylist = Audio594479_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist != null) {

                    // Use our settings for these properties
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // Save a copy of the freshly loaded playlist
                    savePlaylist();

                    if (wasAudioPlaylist) {
                        // Make the loaded playlist the audio service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist
                startPlaylistExpand();
            } else if ("com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We're done expanding, set the playlist AND playlist adapter
                // but make sure we don't stop any current playback
                boolean wasAudioPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasAudioPlaylist = false;
                }

                // Make sure we have the correct shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio594479_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist != null) {

                    // Use our settings for these properties
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (wasAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner goes away even when no playlist was delivered.
                hideRefreshProgress();
            } else if ("com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved
            } else if ("com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, as Enum.valueOf throws
                // otherwise; only ERROR_EXPANDING needs UI work.
                String statusString = intent.getStringExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A null URL counts as already seen, so the item's own info is shown without a lookup.
     */
    private boolean isNewBadHtml(String m3uUrl) {
        return m3uUrl != null && !m3uUrl.equals(lastBadHtml);
    }

    /**
     * The trackInfo fields hold a new track's info: its view starts at the top (onPrepareDialog
     * fills the views from the fields).
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over once its result is shown: a task still running is cancelled, and a
     * cancel from the progress dialog then finds no task to stop.
     */
    void stopTrackInfoLookup() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
    }

    /**
     * Clears the lookup state at once, on the calling thread, and posts the UI work to the
     * handler. A null result, or ItemResult.empty() compared by identity, shows just the item
     * title with no stream status.
     */
    void handleItemResult(final AudioItem audioItem, final ItemResult result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (result != null && result != ItemResult.empty()) {
                        // Add now-playing info to title
                        String sep = System.getProperty("line.separator");

                        // With now-playing text, the title becomes the item title, two line
                        // separators and that text, so it shows as Song, a blank line, then the
                        // now-playing text; without it the title is the plain item title.
                        trackInfoTitle = result.getNowPlaying().length() > 0 ? audioItem.title + sep + sep + result.getNowPlaying() : audioItem.title;
                        // The stream status block has five lines: online or offline, current and
                        // unique listeners, peak, maximum and bitrate, each from its format
                        // string.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache record changed, and the rows show the records.
            if (recycler != null && recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts only while the service plays this list, so broadcasts about another playlist leave
     * the controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev850235.app1034170.broadcast.STATE_CHANGED".equals(action)) {
                // The audio playback state changed
                final String stateString = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.STATE");
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // missing or unknown name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service's title and the pause button with the time at
                    // 0:00. Stopped resets the position and clears the title unless it shows
                    // no_track. Playing refreshes the controls. Paused shows the play button and
                    // starts blinking. The rows are redrawn after every state.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking the position indicator and show it
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetPosition();

                        updatePlayPauseButtons(false);

                        // Stop blinking the position indicator and show it
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        refreshControls();

                        updatePlayPauseButtons(true);

                        // Stop blinking the position indicator and show it
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev850235.app1034170.broadcast.POSITION_CHANGED".equals(action)) {
                // The audio playback position changed
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev850235.app1034170.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev850235.app1034170.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text changed
                String trackTitle = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A text arriving while the service is
                // stopped becomes an empty title, unless the title already shows no_track.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }

                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev850235.app1034170.broadcast.TRACK_CHANGED".equals(action)) {
                // The audio's track changed
            } else if ("com.mivorio.dev850235.app1034170.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev850235.app1034170.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev850235.app1034170.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * -1 as background means no swatch color and leaves the player bar as it is. The foreground,
     * -1 included, goes to applyThemeColors, where -1 means use the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playerControls = findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Moves this playlist's cursor to the row even without a service. With a service and an
     * adapter item it hands the playlist over, sends the play action with the index, and forgets
     * titleView so the next title update finds it again. It then binds if not bound, or refreshes
     * the controls if bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev850235.app1034170.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while playing is true and the service plays
     * this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showAsPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showAsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showAsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load Audio594479_playlist.json, passing maxAge as MAX_AGE_MILLISECS;
     * PlaylistManagerReceiver gets PLAYLIST_LOADED or PLAYLIST_NOT_LOADED back.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.action.LOAD", null, this,
                Audio594479_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME", "Audio594479_playlist.json");
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Through setLoadedPlaylist, the manager gets a playlist with this screen's id, modes and
     * folder path but no tracks. The intent adds the resource ids of the four track arrays to
     * expand, the save file name and SAVE_AFTER_EXPANDING. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio594479_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.relativePath = "Audio594479/playlist_1034170_850235_594479";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio594479_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594479_track_files);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594479_track_titles);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594479_track_descriptions);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594479_track_types);

        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME", "Audio594479_playlist.json");

        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshProgress();
    }

    /**
     * With the refresh action present, a ProgressBar replaces its icon and nothing is left
     * pending; before the menu exists, the request is stored in refreshProgressRunning for
     * onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshProgressRunning = false;
        } else {
            refreshProgressRunning = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshProgressRunning = false;
    }

    /**
     * Creates the adapter on first use, with this activity for the three listener arguments, or
     * points the existing adapter at the current playlist. It then scrolls to the saved listIndex
     * and, once the service is known, handles a requested auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            // Set up the adapter for the playlist
            recycler.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio594479));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position for the playlist adapter
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        // Play a track?
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the requested track
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // The condition reads isActive() || (isPaused() && !isSameList): an active
                // service, or one paused on another list, plays the row. autoPlayTrack is cleared
                // either way, so the request is not retried.
                if (audioService.isActive() || audioService.isPaused() && !isSameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !isSameList) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Only an expandable playlist is refreshed on return. The banner is attached again, an
     * EXPANDED manager status starts a fresh expansion, and a SAVED one reloads the saved file
     * with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdConsent.refresh();

            PlaylistStatus status = Audio594479_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
}
