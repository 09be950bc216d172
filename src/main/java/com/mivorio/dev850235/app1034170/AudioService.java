package com.mivorio.dev850235.app1034170;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a screen's playlist with one MediaPlayer: an asset track from the
 * playlist's folder in the assets, a remote file (the copy AudioCacheService holds when it has
 * one) or a live stream. The screens bind it for its state and start it with intents for the
 * controls; it answers with local broadcasts, which a screen heeds only while the service plays
 * its playlist. At the end of a track it moves on by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Names are sent in STATE_CHANGED and kept in the screens' preferences: don't rename. */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.mivorio.dev850235.app1034170.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev850235.app1034170.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev850235.app1034170.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev850235.app1034170.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev850235.app1034170.audio.action.PREVIOUS";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev850235.app1034170.audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev850235.app1034170.audio.action.PLAY_IF_PAUSED";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev850235.app1034170.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev850235.app1034170.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev850235.app1034170.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev850235.app1034170.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev850235.app1034170.broadcast.ERROR";
    private static final String BROADCAST_PAUSED = "com.mivorio.dev850235.app1034170.broadcast.PAUSED";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev850235.app1034170.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev850235.app1034170.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev850235.app1034170.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev850235.app1034170.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev850235.app1034170.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev850235.app1034170.extra.AUDIO_ITEM";
    private static final String EXTRA_STATE = "com.mivorio.dev850235.app1034170.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev850235.app1034170.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev850235.app1034170.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev850235.app1034170.extra.ERROR_MESSAGE";
    /**
     * Android keeps a channel once it is created, so a new id makes a second channel beside the
     * old one.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService running;

    /**
     * The track a start that waits for its playlist plays once the playlist arrives (see
     * waitForPlaylist). The screens reset it with setPendingStart(false) when they hand the
     * service a playlist themselves.
     */
    int startIndex;
    /**
     * True from a waiting PLAY until the list arrives, its load fails, stop() runs or a screen
     * clears it. Meanwhile it keeps the notification up.
     */
    private boolean pendingStart;
    private String pendingPlaylistId;
    private BroadcastReceiver loadFailureReceiver;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    // False when a pause came while the track was preparing: it stays paused once ready.
    private boolean playWhenPrepared;
    /**
     * True only while a URL plays over the network. Each load resets it.
     */
    private boolean streaming;
    private String nowPlayingText = "";

    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheService is null until this runs, so remote tracks stream until the cache
            // service is connected.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A playlist manager loaded a playlist. It calls from its worker thread, so the service takes
     * the playlist on the main thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handToService(playlist);
    }

    /** A playlist manager expanded a playlist: the service gets the expanded list. */
    static void onPlaylistExpanded(Playlist playlist) {
        handToService(playlist);
    }

    private static void handToService(final Playlist playlist) {
        // Posted even when the caller is on the main thread, so the list is taken after the
        // current message.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A list that arrives after the service is gone is dropped.
                if (running != null) {
                    running.playlistArrived(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android 8 (O). Below that, NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL,
                            getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Bound for the paths of downloaded tracks, which play from the cache instead of the net.
        bindService(new Intent("com.mivorio.dev850235.app1034170.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player goes first. running is cleared last, so no list is handed to a service that
        // is shutting down.
        releasePlayer();
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
        }
        unbindService(cacheConnection);
        // Cleared only when it still points here, so a newer instance set in its own onCreate is
        // left alone.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // START only brings the service up; the screens bind with it.
            if (ACTION_PLAY.equals(action)) {
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
                // A PLAY that names another list, or comes when no list is held, waits for it. A
                // PLAY without an id plays on the list held.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    waitForPlaylist(intent, playlistId, index);
                } else {
                    // Play with no track chosen (-1) starts where the play order starts.
                    if (index < 0 && playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL)) {
                        index = playlist.getCurrentIndex();
                    }
                    // play does nothing when there is no list or no item at the index.
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                // The interstitial waits for this answer, which names the item to resume after it,
                // or none when nothing played. Its filter has no category, so none is added.
                Intent paused = new Intent(BROADCAST_PAUSED);
                // && binds before ||, so this means Playing, or Preparing with playWhenPrepared. A
                // preparing track already paused counts as not playing.
                if (state == PlaybackState.Playing || state == PlaybackState.Preparing && playWhenPrepared) {
                    pause();
                    paused.putExtra(EXTRA_AUDIO_ITEM, currentItem);
                }
                broadcastManager.sendBroadcast(paused);
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                // Only the track the interstitial paused resumes. When another track was loaded
                // meanwhile, nothing happens.
                if (player != null && item != null && item.isSameTrackAs(currentItem)) {
                    resume();
                }
            }
        }
        // START_NOT_STICKY: once the process is killed, the service is not started again until a
        // new intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY sent ahead (a download's autoplay intent) can find the service restarted without its
     * playlist, or holding another screen's. The playlist manager then loads the playlist, and
     * the track starts when onPlaylistLoaded hands it over. Until then the notification shows
     * the title the intent carries.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent the PLAY is dropped: no state changes and the list held is kept.
        if (loadIntent == null) {
            return;
        }
        // The wait is set before the load intent is sent, so the list's arrival always finds it.
        startIndex = index;
        pendingStart = true;
        pendingPlaylistId = playlistId;
        String title = intent.getStringExtra(EXTRA_TITLE);
        setNowPlayingText(title != null ? title : "");
        // The receiver is registered before the load starts, so an early failure is not missed.
        listenForLoadFailure(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            // A cancelled load intent ends the wait at once, and updateNotification below then
            // drops the foreground unless a track plays.
            pendingStart = false;
        }
        // While pendingStart is true, this keeps the service in the foreground, showing the title
        // the intent carried.
        updateNotification();
    }

    /** The manager's broadcasts carry its prefix; a failed load ends the wait. */
    private void listenForLoadFailure(String managerPrefix) {
        // Only one receiver at a time: a new wait drops the last one's. A null prefix leaves none,
        // so only stop, a screen or the list's arrival ends the wait.
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver stays registered until the next wait or onDestroy.
                    pendingStart = false;
                    updateNotification();
                }
            };
            broadcastManager.registerReceiver(loadFailureReceiver, filter);
        }
    }

    /** Only a start waiting for this playlist takes it; the screens hand their lists over themselves. */
    private void playlistArrived(Playlist arrived) {
        if (pendingStart && arrived != null && pendingPlaylistId.equals(arrived.id)) {
            pendingStart = false;
            // No screen has set this list's modes, so the ones the screens saved apply.
            arrived.repeatMode = getDefaultRepeatMode();
            arrived.shuffleMode = getDefaultShuffleMode();
            playlist = arrived;
            play(startIndex);
        }
    }

    /** A track already in the player plays on where it is; another one is loaded. */
    private void play(int index) {
        // With no list or no item at the index, nothing changes, not even the current index.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index is set before loading, so the list knows its current track even when the load
        // fails.
        playlist.setCurrentIndex(index);
        if (player != null && item.isSameTrackAs(currentItem)) {
            resume();
        } else {
            load(item);
        }
    }

    private void load(AudioItem item) {
        // The old player is released first, so at most one MediaPlayer is held.
        releasePlayer();
        currentItem = item;
        streaming = false;
        // A new track starts when it is ready, even if the last one was paused.
        playWhenPrepared = true;
        // An untitled track shows its uri, for a stream its URL.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        sendLocal(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Asset uris are relative to the list's folder: "a.mp3" in folder "music" opens
                // "music/a.mp3". An empty or null folder means the assets root.
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                // openFd fails for an asset stored compressed. The IOException lands in fail().
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // The player does not need the descriptor once setDataSource returns, so it is
                    // closed on success too.
                    descriptor.close();
                }
            } else {
                // A live stream is never looked up and always plays from its URL.
                String cachedPath = item.isCacheable() ? getCachedPath(item.uri) : null;
                // A cache hit plays a local file, so streaming stays false.
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            // prepareAsync returns at once. onPrepared or onError follows later.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    private String getCachedPath(String uri) {
        // Until the cache service is connected, every remote track streams.
        if (cacheService != null && cacheService.isInCache(uri)) {
            String path = cacheService.getPath(uri);
            // The map can outlive the file, which the user or the system may have deleted.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pause while preparing leaves the track ready but not started, in Paused.
        if (playWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance decides by the repeat and shuffle modes. False ends playback and stops the
        // service.
        if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.COMPLETED)) {
            // Released first, so a repeated track loads again from its start.
            releasePlayer();
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // True marks the error handled, so MediaPlayer does not call onCompletion after it.
        return true;
    }

    /** Stopped goes out before the error, so the screens end up showing the error as the title. */
    private void fail() {
        String name = nowPlayingText;
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, name));
        sendLocal(intent);
    }

    private void pause() {
        // In Stopped or Paused, a pause does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            playWhenPrepared = false;
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Preparing) {
            playWhenPrepared = true;
        }
    }

    private void stop() {
        // A stop also ends any wait for a list, so a list that arrives later does not start
        // playing.
        pendingStart = false;
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state only. Screens still bound keep the service alive until
        // they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The list keeps the state of its track, which its screen's rows show.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        sendLocal(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocal(intent);
    }

    private void sendLocal(Intent intent) {
        // Every broadcast from here carries CATEGORY_DEFAULT, so receivers' filters must name it.
        // The PAUSED answer alone is sent without it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** In the foreground while a track plays or is about to, so the system lets it play on. */
    private void updateNotification() {
        // pendingStart keeps the notification while nothing plays yet.
        if (pendingStart || state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(nowPlayingText)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build();
            // Called again at each change. The same id updates the one notification and does not
            // add another.
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            // true also removes the notification, so Paused and Stopped show none.
            stopForeground(true);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Only the list changes: a track that plays goes on playing. */
    public void setPlaylist(Playlist playlist) {
        // The new list's current index and modes are taken as the screen set them.
        this.playlist = playlist;
    }

    /** Cleared by a screen that hands over its playlist, so a waiting start does not fire later. */
    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
        updateNotification();
    }

    /** The track in the player, or the last one there; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the track's title, or its uri when it has none. */
    public String getTitle() {
        return nowPlayingText;
    }

    public boolean hasTrack() {
        return player != null;
    }

    /** In milliseconds; -1 while no track is ready. */
    public int getPosition() {
        // The player is read only in Playing or Paused, after it has been prepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 while no track is ready or for a stream without an end. */
    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            // The broadcast carries the requested position at once, while the player may still be
            // seeking.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendLocal(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Busy with a track: preparing or playing it. */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    /** Nothing in the player. */
    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    /** The track comes over the network (a live stream or a remote file not in the cache). */
    public boolean isStreaming() {
        // False with no player, even when the last track streamed.
        return player != null && streaming;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no list held, the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** The repeat mode the screens saved last in their shared preferences. */
    public Playlist.RepeatMode getDefaultRepeatMode() {
        // valueOf throws on a saved name that is no longer in the enum.
        return Playlist.RepeatMode.valueOf(
                getScreenPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    public Playlist.PlaylistShuffleMode getDefaultShuffleMode() {
        return Playlist.PlaylistShuffleMode.valueOf(getScreenPreferences().getString("PLAYLIST_MODE",
                Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
    }

    private SharedPreferences getScreenPreferences() {
        // The screens' own preferences file, so a start without a screen uses the modes they
        // saved.
        return getSharedPreferences("com.mivorio.dev850235.app1034170.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The actions are private, so the screens build their intents from these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
