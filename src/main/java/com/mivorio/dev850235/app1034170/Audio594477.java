/*
 * Presents a list of audio tracks and drives playback by forwarding row taps, transport buttons,
 * shuffle and repeat toggles, and context menu commands to a bound playback service (AudioService)
 * and a bound cache service (AudioCacheService), as intents or as direct calls. The playlist is
 * either built at once from resource arrays or loaded and expanded in the background by
 * Audio594477_PlaylistManager, which answers through local broadcasts that the inner receivers
 * handle. Both service connections are made in onStart and released in onStop, and they may
 * complete in any order, so most handlers first check audioService, audioCacheService and playlist
 * for null. Shuffle and repeat modes persist in a private preferences file, while the list scroll
 * position and player state go to the activity preferences in onPause. Track info dialogs fetch
 * metadata through async tasks, and setting a track as a ringtone first walks through the
 * write-settings and storage permission steps.
 */
package com.mivorio.dev850235.app1034170;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/** The main activity that presents the general user interface: a list of tracks
 * that are played by the player service.
 */
public class Audio594477 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
               PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean initialFlag = true;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * Background color from the toolbar swatch, painted onto the music controls bar by
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText. It is saved in the instance state, and several
     * handlers compare it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; it stays null until the
     * first bind completes, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects; onStart starts and binds the cache service only while this is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconciles cache records with the playlist; a new one starts on each cache service connect,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track info dialog and filled by onPrepareDialog;
     * onSaveInstanceState reads the description scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description; saved across recreation and reset to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog displays. fillTrackInfo writes them and
     * onPrepareDialog reads them, and they go into the saved state so a recreated dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; non-null while the progress dialog works. A value
     * restored from saved state marks track info as being restored in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, cancelled in onDestroy or when the user cancels the progress dialog.
     */
    MetadataTask metadataTask;

    /** URL of the last stream whose status page gave no usable metadata. */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track arrays need the playlist manager. It selects
     * the load-from-file path in onCreate and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or the service connection plays track 0 once both a playlist
     * and the service exist; onCreate clears it.
     */
    private boolean needsStartPlayback;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action while the menu contains it, else null; startRefreshSpinner and
     * stopRefreshSpinner attach and remove the progress view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu starts
     * the spinner when it sees this flag.
     */
    private boolean refreshSpinnerActive;
    /**
     * Whether the options menu keeps the refresh action; set in onCreate when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be shown. It is saved in instance state, and
     * onPrepareDialog fills that dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list the rows show. It is replaced when the manager loads or expands a list, or by the
     * service's own list when the two are the same.
     */
    private Playlist playlist;
    private CacheListener pendingCacheLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate then reads the accent color from the theme.
     */
    int accentColor = -1;
    /**
     * Context menu group and row waiting for a permission answer, or -1 when none is waiting. The
     * pair is always set and cleared together, so a request can resume after the user returns from
     * a dialog or Settings.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Created once by showToast and reused with setText, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons and the time and title texts.
     * secondaryTint is a dimmed form of it, used for the shuffle and repeat indicators in their
     * off state. applyToolbarColors overwrites both.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags are never changed in this class; they gate both the context menu entries and
     * their handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share action is shown in the toolbar with its icon; otherwise it is removed
     * from the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Toggled by the blinker runnable, which hides and shows the current time while playback is
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Handler on the main thread, used to move dialog changes out of task callbacks and out of
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;
    /**
     * Row to play on arrival, from the AutoPlayTrack intent extra. -1 means none, and it is reset
     * to -1 once consumed so the play happens at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Private preferences file for the repeat and shuffle modes. The list position and player
     * state go instead to getPreferences, the activity's own file.
     */
    private static final String AUDIO_PREFERENCES_NAME = "com.mivorio.dev850235.app1034170.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * File name the playlist manager loads from, saves to and expands into.
     */
    private static final String PLAYLIST_FILENAME = "Audio594477_playlist.json";

    /**
     * Relative path given to each PlaylistExpander built here, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_SOURCE_SUBFOLDER = "Audio594477/playlist_1034170_850235_594477";
    /**
     * Keys under which onSaveInstanceState stores its values and onCreate reads them back.
     */
    private static final String TRACKINFO_STATE = "ShowingTrackInfo";
    private static final String PENDING_ITEM_STATE = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String REFRESH_SPINNER_ACTIVE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Kept in a constant because both the receiver's filter and its dispatch compare against this
     * action.
     */
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev850235.app1034170.Audio594477.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Menu group IDs for onContextItemSelected
    private static final int CONTEXT_RINGTONE_GROUP = 1;
    private static final int CONTEXT_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_ALARM_GROUP = 3;
    private static final int CONTEXT_SHARE_GROUP = 4;
    private static final int CONTEXT_TRACK_INFO_GROUP = 6;
    private static final int CONTEXT_DELETE_GROUP = 19;
    private static final int CONTEXT_RESET_POSITION_GROUP = 18;
    private static final int CONTEXT_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int CONTEXT_STOP_GROUP = 17;
    private static final int CONTEXT_PAUSE_GROUP = 16;
    private static final int CONTEXT_PLAY_GROUP = 14;
    private static final int CONTEXT_PLAY_OFFLINE_GROUP = 15;
    private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP = 13;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio594477_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Called by the base class to inflate this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Runs each time the activity leaves the foreground, so the list position and player state
        // are written even if the process is later killed.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The helper decides from this activity and the given "material" string whether the parent
        // is reachable.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private SharedPreferences getPlayerPreferences() {
        // MODE_PRIVATE keeps the mode settings readable only by this app.
        return getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. Example: stored "ALL_TRACKS"
     * gives ALL_TRACKS. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. The playlist, the service default and OFF are consulted only while
     * mode is still null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;

        // First try to get it from shared preferences
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String modeName = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getDefaultRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatModeSetting for the shuffle mode, defaulting to SEQUENTIAL; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.PlaylistShuffleMode getShuffleModeSetting() {
        Playlist.PlaylistShuffleMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String modeName = preferences.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getDefaultShuffleMode();
            }
            mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    public void onDelayedAdLoad() {
        // Attaches the banner again once the base class performs its delayed ad load.
        super.onDelayedAdLoad();
        AdConsent.attachBanner(this, findViewById(R.id.contentAdLayout));
    }

    /** Handle callbacks from requestPermissions. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the context menu groups that requestStorageAndSet passed in, and
        // the target row comes from pendingRequestArg. Only the first result counts, and an empty
        // results array, as after an interrupted request, sets nothing.
        switch (requestCode) {
            case CONTEXT_RINGTONE_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_NOTIFICATION_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_ALARM_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every outcome, including codes this activity does not own, so a stale
        // request cannot resume later.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /** Handle the return from the Settings' WRITE_SETTINGS permission management UI for Android 6+. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the user returns from the write-settings screen, the request goes on to the
        // storage permission step only if the permission is now granted and a request is still
        // waiting; otherwise the waiting request is dropped. Every code is also passed to super.
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        requestStorageAndSet(pendingRequestCode, pendingRequestArg);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSystemSettings() {
           // Before API 23 (M) writing system settings needs no runtime grant, so it counts as
           // allowed.
           return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** Requests the external storage permission if needed, then sets the selected row as a sound.
     *
     * @param requestCode The context menu group (1 = ringtone, 2 = notification, 3 = alarm).
     */
    private void requestStorageAndSet(int requestCode, int selectedRow) {
        // Stored first so the dialog callbacks and onRequestPermissionsResult can find the
        // request. If storage permission is missing, the rationale dialog or the system prompt
        // runs and the answer arrives asynchronously; if it is granted, the sound is set at once.
        pendingRequestCode = requestCode;
        pendingRequestArg = selectedRow;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale only after an earlier denial; in that case the user
            // confirms before the prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(getString(R.string.file_save_permission_request),
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              switch (which) {
                                                  case Dialog.BUTTON_POSITIVE:
                                                      // pendingRequestCode still equals requestCode here,
                                                      // so the result comes back under the same group id.
                                                      ActivityCompat.requestPermissions(Audio594477.this,
                                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                              pendingRequestCode);
                                                      break;
                                                  case Dialog.BUTTON_NEGATIVE:
                                                      pendingRequestCode = -1;
                                                      pendingRequestArg = -1;
                                                      break;
                                                  default:
                                                      pendingRequestCode = -1;
                                                      pendingRequestArg = -1;
                                                      break;
                                              }
                                          }
                                      },
                                      new DialogInterface.OnCancelListener() {
                                          @Override
                                          public void onCancel(DialogInterface dialog) {
                                              pendingRequestCode = -1;
                                              pendingRequestArg = -1;
                                          }
                                      });
            }
            else {
                // requestCode is reused as the permission request code, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // An unknown code sets nothing, but the pending pair is still cleared below.
            switch (requestCode) {
                case CONTEXT_RINGTONE_GROUP:
                    setItemAsSound(selectedRow, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_NOTIFICATION_GROUP:
                    setItemAsSound(selectedRow, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ALARM_GROUP:
                    setItemAsSound(selectedRow, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void requestWriteSettingsAndSet(int requestCode, int selectedRow) {
        // Stored first, because the flow leaves for Settings and resumes in onActivityResult,
        // which reads this pair. OK opens Settings; Cancel, back and touching outside all clear
        // the pair.
        pendingRequestCode = requestCode;
        pendingRequestArg = selectedRow;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case Dialog.BUTTON_POSITIVE:
                                          // onActivityResult continues once the user returns from Settings.
                                          Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The URI names this app's own package, so Settings
                                          // opens the permission page for this app.
                                          permissionIntent.setData(Uri.parse("package:com.mivorio.dev850235.app1034170"));
                                          startActivityForResult(permissionIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                                          break;
                                      case Dialog.BUTTON_NEGATIVE:
                                          pendingRequestCode = -1;
                                          pendingRequestArg = -1;
                                          break;
                                      default:
                                          pendingRequestCode = -1;
                                          pendingRequestArg = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingRequestArg = -1;
                              }
                          });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The one listener serves both buttons, so callers switch on the which argument; the
        // cancel listener covers back and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Set the given item as a sound -- alarm, ringtone or notification. */
    private void setItemAsSound(int selectedRow, int ringtoneType) {
        // Make sure we have external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Read once into a local, so the item and folder below come from the same playlist.
            final Playlist inPlaylist = this.playlist;
            if (inPlaylist != null) {
                AudioItem item = null;
                if (inPlaylist.isValidIndex(selectedRow)) {
                    item = inPlaylist.getItem(selectedRow);
                }
                if (item != null) {
                    // A live stream cannot be set as a sound
                    if (item.streamInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }

                    // Check for telephony when setting ringtone
                    else if (!(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }

                    else {
                        // Start asynchronous service to save the sound
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev850235.app1034170.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev850235.app1034170.SetRingtoneService.AUDIO_FOLDER", inPlaylist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev850235.app1034170.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is available, and reports none only when the
        // phone type is PHONE_TYPE_NONE.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            final int type = manager.getPhoneType();
            result = TelephonyManager.PHONE_TYPE_NONE != type;
        }
        return result;
    }

    private String getSoundTypeLabel(int ringtoneType) {
        // Maps the three RingtoneManager types to labels. Any other value throws
        // IllegalArgumentException, so callers must pass one of those three.
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created with empty text and filled by setText, so the one instance is reused
                // across messages.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in this order: inflate the controls stub, wire the buttons, set up the list,
        // restore saved state, then choose the startup path, because the restored track info flags
        // change how old a saved playlist may be.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio594477_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up only when null; updatePlayPauseVisibility reuses the same fields.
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

        ImageButton prevBtn = findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // No null check here, so the layout must contain the recycler view. A fixed size lets the
        // view skip relayout when adapter contents change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.accentColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo starts from the saved showing flag and is forced true when a
            // metadata fetch was in progress.
            restoringTrackInfo = savedInstanceState.getBoolean(TRACKINFO_STATE);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
            pendingItem = savedInstanceState.getParcelable(PENDING_ITEM_STATE);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the last status text back into the title view at once; a null value leaves the
            // layout's default.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinnerActive = savedInstanceState.getBoolean(REFRESH_SPINNER_ACTIVE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Absent extra gives -1, meaning no automatic play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        needsStartPlayback = false;

        // There are two ways to start up. If the manager is not loading and the tracks can be
        // expanded, the playlist manager service loads the list in the background and the list
        // view fills later from PLAYLIST_LOADED. Otherwise the list is built at once from the
        // resource arrays.
        if (!Audio594477_PlaylistManager.isLoadingOrExpanding(this)) {
            // Worked value for the limit below: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in
            // int arithmetic before widening to long.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio594477_track_types,
                R.array.Audio594477_track_files);

            // The refresh action is kept whenever the list is expandable, so the user can ask for
            // a fresh expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info is being restored
                long maxOldAgeMs = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    // A zero age limit is passed instead of a day while track info is showing or
                    // being restored.
                    maxOldAgeMs = 0;
                }
                loadPlaylist(maxOldAgeMs);
            }

            // Otherwise build the playlist straight from the track resource arrays.
            else {
                // Builds the list from four parallel resource arrays; source, modes and id are set
                // the same way as in expandPlaylist, so both paths give lists with the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.relativePath = PLAYLIST_SOURCE_SUBFOLDER;
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
                        R.array.Audio594477_track_files,
                        R.array.Audio594477_track_titles,
                        R.array.Audio594477_track_descriptions,
                        R.array.Audio594477_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleModeSetting();
                filledExpander.repeatMode = getRepeatModeSetting();
                // The id is the activity class name.
                filledExpander.id = getClass().getName();

                playlist = filledExpander.build();
                // Attaches the adapter and, when the service is already bound, may start playback.
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already busy. Expandability is recomputed only on a fresh start,
            // because a restored state already holds the saved flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio594477_track_types,
                    R.array.Audio594477_track_files);
            }
            // Shows the spinner while an expansion runs. Without a menu item yet, the request is
            // deferred through refreshSpinnerActive.
            if (Audio594477_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdConsent.attachBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the foreground color from the toolbar theme until a
        // swatch arrives.
        applyToolbarColors(-1);
    }

    /** Load in the playlist from file. */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver reacts to
        // the latter by starting an expansion.
        Intent intent = new Intent("com.mivorio.dev850235.app1034170.Audio594477.PlaylistManager.action.LOAD", null, this, Audio594477_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onStart() {
        // Receiver registration and binding are guarded by null and flag checks, so a repeated
        // onStart does not register or bind twice; onStop clears them all for the next start.
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // Bind to the audio service unless already bound or binding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and player type extra go with the bind; the connection callback
            // does the rest.
            Intent intent = new Intent("com.mivorio.dev850235.app1034170.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev850235.app1034170.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so a download goes on after this screen
        // stops.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev850235.app1034170.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Listen for the main audio service broadcasts.
        if (audioServiceReceiver == null) {
            String[] action = {
                "com.mivorio.dev850235.app1034170.broadcast.STATE_CHANGED",
                "com.mivorio.dev850235.app1034170.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "com.mivorio.dev850235.app1034170.broadcast.POSITION_CHANGED",
                "com.mivorio.dev850235.app1034170.broadcast.TRACK_CHANGED",
                "com.mivorio.dev850235.app1034170.broadcast.ERROR" };
            // The filter is built from the first action, and the remaining ones are added in a
            // loop.
            IntentFilter filter = new IntentFilter(action[0]);
            for (int i = 1; i < action.length; i++) {
                filter.addAction(action[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for the ringtone service broadcasts
        if (setRingtoneReceiver == null) {
            String[] action = {
                "com.mivorio.dev850235.app1034170.SetRingtoneService.RINGTONE_SET",
                "com.mivorio.dev850235.app1034170.SetRingtoneService.ERROR" };
            IntentFilter filter = new IntentFilter(action[0]);
            for (int i = 1; i < action.length; i++) {
                filter.addAction(action[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // And listen for PlaylistManager broadcasts
        if (playlistManagerReceiver == null) {
            String[] action = {
                "com.mivorio.dev850235.app1034170.Audio594477.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "com.mivorio.dev850235.app1034170.Audio594477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "com.mivorio.dev850235.app1034170.Audio594477.PlaylistManager.broadcast.PLAYLIST_SAVED",
                PLAYLIST_EXPANDED_BROADCAST,
                "com.mivorio.dev850235.app1034170.Audio594477.PlaylistManager.broadcast.ERROR" };
            IntentFilter filter = new IntentFilter(action[0]);
            for (int i = 1; i < action.length; i++) {
                filter.addAction(action[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // And for changes to the cache records the rows show
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1034170.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Runs before the service connects, so the controls first show the idle state;
        // onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop only if the manager is not saving or expanding it.
        if (playlistExpandable && !Audio594477_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background loop, which also checks isCancelled on
            // each track; onPostExecute is then skipped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared, so the next onStart binds again; a bind still pending, or one whose
        // service disconnected, is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Dropped so the next setTrackTitleText and refreshPlaybackUi look the views up again
        // instead of reusing stale ones.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its callback does not post dialogs for a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int color) {
        // When color is -1 and the toolbar theme resolves, primaryTint becomes that theme's
        // foreground color. If the theme attribute is missing, primaryTint keeps its previous
        // value.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, themeResId));
                primaryTint = color;
            }
        }
        else {
            primaryTint = color;
        }
        // secondaryTint is the dimmed form of primaryTint when a toolbar theme exists, else equal
        // to it. Play, pause, previous, next, title and times get primaryTint; shuffle and repeat
        // get secondaryTint.
        secondaryTint = primaryTint;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryTint = ThemeUtils.getDimmedColor(ThemeUtils.themedContext(this, themeResId), primaryTint);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryTint);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryTint);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryTint);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // Only expandable lists react. The manager's status picks the action: EXPANDED starts a
        // new expansion, SAVED reloads the file with a one-day age limit (86,400,000 ms), and any
        // other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdConsent.refresh();
            PlaylistStatus status = Audio594477_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The description scroll is read from the live dialog only while it is showing; otherwise
        // no offset is stored and onCreate reads the default 0.
        super.onSaveInstanceState(savedState);
        if (pendingItem != null) {
            // Stored only when a fetch is pending; its presence on restore means track info is
            // being restored.
            savedState.putParcelable(PENDING_ITEM_STATE, pendingItem);
        }
        savedState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
        savedState.putBoolean(TRACKINFO_STATE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedState.putInt(TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedState.putString(TRACKINFO_TITLE, trackInfoTitle);
        savedState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
        savedState.putString(TRACKINFO_ARTIST, trackInfoArtist);
        savedState.putString(TRACKINFO_YEAR, trackInfoYear);
        savedState.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(REFRESH_SPINNER_ACTIVE, refreshSpinnerActive);
        savedState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedState.putString(STATUS_TEXT, statusText);
    }

    /** Inflates the options menu and adjusts the share and refresh actions. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as an always-visible action when enabled and removed otherwise. Refresh
        // is kept only when needRefreshAction is set, and a spinner requested earlier starts now
        // that the item exists. The menu then goes to the base class's three-argument overload.
        MenuInflater inflater = getMenuInflater();
        MenuItem item;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Kept so the spinner methods can attach a progress view to it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        boolean handled = true;
        switch (menuId) {
            case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                    handled = false;
                    break;
            case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                    handled = false;
                    break;
            case R.id.repeat_mode_off:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                    }
                    else {
                        handled = false;
                    }
                    break;
            case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    }
                    else {
                        handled = false;
                    }
                    break;
            case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    }
                    else {
                        handled = false;
                    }
                    break;
            case R.id.stop:
                    // The stop action name comes from the service, so the intent targets that
                    // service's own class.
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass());
                        startService(intent);
                    }
                    break;
            case R.id.goto_current_track:
                    // Only shows a toast; the list does not scroll.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    break;
            case R.id.refresh:
                    // The list position is saved before expanding, so refreshPlaylistView can
                    // scroll back to it when the new list arrives.
                    savePlaybackState();
                    expandPlaylist();
                    break;
            case R.id.share:
                {
                    String textMessage = "";
                    // Uses the service's title unless it equals the no_track string, and appends
                    // the stream URI for stream items. Without a current service track it
                    // describes the playlist's current item instead.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getTitle();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            textMessage = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isStream()) {
                            if (textMessage.length() > 0) {
                                textMessage += " ";
                            }
                            textMessage += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        textMessage = describeTrack(playlist.getItem());
                    }

                    if (textMessage.length() == 0) {
                        textMessage = getString(R.string.listening_to, ThemeColors.accentColor(this, accentColor));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
                    startActivity(sendIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
    }

    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message) {
        // The activity's list and the service's list both get the mode. The service's list is
        // shuffled separately only when hasSameTracks does not report it as holding the activity's
        // just-shuffled tracks. The mode is committed synchronously, and a toast appears only for
        // a non-empty message; menu callers pass null.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with primaryTint. SEQUENTIAL and any
        // other value set the shuffle drawable with secondaryTint and return early.
        int tintColor = secondaryTint;
        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (mode) {
                case SHUFFLE:
                    tintColor = primaryTint;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told first, then the activity's list; the icon, the preference and the
        // optional toast follow, as in setShuffleMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS end with primaryTint applied after the switch, ONE_TRACK with
        // the repeat-one drawable. OFF and any other value show the plain repeat drawable with
        // secondaryTint and return early.
        int tintColor = secondaryTint;
        ImageView repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (mode) {
                case ALL_TRACKS:
                    tintColor = primaryTint;
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    tintColor = primaryTint;
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case OFF:
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatBtn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Reads the stored settings, not the playlist, so the icons match what the menus show.
        updateShuffleIcon(getShuffleModeSetting());
        updateRepeatIcon(getRepeatModeSetting());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu and checks the submenu entry that matches the
        // stored shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistShuffleMode mode = getShuffleModeSetting();
                item = submenu.findItem(mode == Playlist.PlaylistShuffleMode.SEQUENTIAL ?
                               R.id.shuffle_mode_off :
                               R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the OFF entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the row index and its group id the action, which
        // onContextItemSelected reads back. No playlist or an invalid index leaves the menu empty,
        // and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private String describeTrack(AudioItem item) {
        // Example: title "Song", year "1999", genre "Jazz", no language gives "Song (1999, Jazz)";
        // a stream adds a space and its URI. With no title the URI is used, or empty text. The
        // result is wrapped in the listening_to string, and a null item yields that string with
        // empty text.
        String trackString = "";
        if (item != null) {
            trackString = item.title;
            if (trackString != null && trackString.length() > 0) {
                String year = item.year;
                String genre = item.genre;
                String language = item.language;
                String extraInfo = "";
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasLanguage = (language != null && language.length() > 0);
                if (hasYear || hasGenre || hasLanguage) {
                    extraInfo += " (";
                    if (hasYear) {
                        extraInfo += year;
                        if (hasGenre) {
                            extraInfo += ", " + genre;
                        }
                        if (hasLanguage) {
                            extraInfo += ", " + language;
                        }
                    }
                    else if (hasGenre) {
                        extraInfo += genre;
                        if (hasLanguage) {
                            extraInfo += ", " + language;
                        }
                    }
                    else if (hasLanguage) {
                        extraInfo += language;
                    }
                    extraInfo += ")";
                }
                trackString += extraInfo;
                if (item.isStream()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += item.uri;
                }
            }
            else {
                trackString = item.uri;
                if (trackString == null || trackString.length() <= 0) {
                    trackString = "";
                }
            }
        }
        return getString(R.string.listening_to, trackString);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Showing the progress dialog triggers onPrepareDialog, which starts the metadata
            // fetch for pendingItem.
            case CONTEXT_TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem inItem = playlist.getItem(trackIndex);
                    if (inItem != null) {
                        pendingItem = inItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                return true;
            case CONTEXT_RINGTONE_GROUP:
                if (ringtoneMenuEnabled) {
                    // With write-settings access the request goes straight to the storage step;
                    // otherwise the user is first sent to Settings, and onActivityResult continues
                    // from there.
                    if (canWriteSystemSettings()) {
                        requestStorageAndSet(CONTEXT_RINGTONE_GROUP, trackIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(CONTEXT_RINGTONE_GROUP, trackIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_NOTIFICATION_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageAndSet(CONTEXT_NOTIFICATION_GROUP, trackIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(CONTEXT_NOTIFICATION_GROUP, trackIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_ALARM_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageAndSet(CONTEXT_ALARM_GROUP, trackIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(CONTEXT_ALARM_GROUP, trackIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_SHARE_GROUP:
                if (shareMenuEnabled) {
                    // sendIntent stays null when the playlist or the item is missing; a toast then
                    // explains the failure.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem inItem = playlist.getItem(trackIndex);
                        if (inItem != null) {
                            String trackString = describeTrack(inItem);
                            if (trackString.length() == 0) {
                                trackString = getString(R.string.listening_to, ThemeColors.accentColor(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackString);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_DOWNLOAD_AND_PLAY_GROUP:
                // Only cacheable items that are not live streams can be downloaded. The play
                // intent is wrapped in a PendingIntent for the cache service to fire once the
                // download finishes, and it carries the row, the playlist id, the manager prefix,
                // the title and a PendingIntent that reloads the playlist file.
                if (playlist != null) {
                    AudioItem inItem = playlist.getItem(trackIndex);
                    if (inItem != null && inItem.isCacheable() && !inItem.streamInfo.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator,
                        // so the system does not treat the play and load PendingIntents as the
                        // same one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String title = inItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev850235.app1034170.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev850235.app1034170.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev850235.app1034170.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev850235.app1034170.extra.PLAYLIST_ID", audioPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev850235.app1034170.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio594477_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev850235.app1034170.extra.TITLE", title);
                        }
                        Intent loadIntent =
                            Audio594477_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        playIntent.putExtra("com.mivorio.dev850235.app1034170.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(inItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev850235.app1034170.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI", inItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev850235.app1034170.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev850235.app1034170.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem inItem = playlist.getItem(trackIndex);
                    // Same eligibility as download-and-play, but with no autoplay.
                    if (inItem != null && inItem.isCacheable() && !inItem.streamInfo.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(inItem.uri);
                            return true;
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev850235.app1034170.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI", inItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev850235.app1034170.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD_GROUP:
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem inItem = playlist.getItem(trackIndex);
                    if (inItem != null) {
                        audioCacheService.cancelDownload(inItem.uri);
                        return true;
                    }
                }
                break;
            case CONTEXT_PLAY_GROUP:
            // Both play groups go through playTrackAt, which uses the cached file or the network
            // as the service decides.
            case CONTEXT_PLAY_OFFLINE_GROUP:
                playTrackAt(trackIndex);
                return true;
            case CONTEXT_PAUSE_GROUP:
                // Acts only when the service holds this list and the row is playable. startIndex
                // and the pending start are reset before the pause action, as everywhere else this
                // class commands the service.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case CONTEXT_STOP_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case CONTEXT_RESET_POSITION_GROUP:
                if (audioService != null && playlist != null) {
                    boolean stopped = false;
                    // Resetting the service's own track also halts it and rewinds to 0. Any other
                    // track only has its cache progress reset. Nothing happens when the cache
                    // service is not bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        stopped = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        stopped = true;
                    }

                    // Returns true only when an adapter exists to redraw the rows; otherwise the
                    // break below still ends in true.
                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_DELETE_GROUP:
                // A bound cache service deletes the file directly; otherwise a DELETE intent
                // carries the URI.
                if (playlist != null) {
                    AudioItem inItem = playlist.getItem(trackIndex);
                    if (inItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(inItem.uri);
                            return true;
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev850235.app1034170.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev850235.app1034170.extra.FROM_URI", inItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
    }

    private boolean isCachedFileValid(String fileName) {
        // Requires a bound cache service, a non-empty name and an existing file at the service's
        // cache path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles each playlist track's cache record with the files on disk and, when the service
     * is bound, with its playback state. It runs off the main thread and returns whether any
     * record changed. owner must be set before execute, since doInBackground reads all its data
     * from it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio594477 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                final boolean useCache = CacheSettings.isCacheEnabled();
                final boolean useQueue = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays another list, serviceTrack is AudioItem.empty(), the
                    // value each track is compared with below.
                    boolean isSame =
                        owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem serviceTrack =
                        (isSame ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isServiceTrack = track.isSameTrackAs(serviceTrack);
                            if (owner.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
                                // A record marked downloaded whose file is gone, or for which
                                // caching is off, loses the flag.
                                if (cacheItem.downloaded) {
                                    if (!(useCache && owner.isCachedFileValid(cacheItem.path))) {
                                        owner.audioCacheService.setDownloaded(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && owner.isCachedFileValid(cacheItem.path)) {
                                        owner.audioCacheService.setDownloaded(trackUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records start downloading when auto-download is on, but
                                // only for cacheable tracks that are not live streams.
                                if (useQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.streamInfo.isLive()) {
                                        owner.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isServiceTrack)) {
                                    // Items marked as playing that the service is not playing are stopped
                                    owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes its state from the service:
                            // playing and streaming gives STREAMING, playing gives PLAYING, paused
                            // gives PAUSED, and anything else leaves the record unchanged.
                            if (isSame && isServiceTrack) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                owner.audioCacheService.setStatus(trackUri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the file checks run; playback states are left as
                    // they are.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (owner.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    if (useCache && owner.isCachedFileValid(cacheItem.path)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(trackUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && owner.isCachedFileValid(cacheItem.path)) {
                                        owner.audioCacheService.setDownloaded(trackUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Skipped when the task was cancelled, nothing changed or the list view is gone;
            // otherwise every row is redrawn.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void playTrackAt(int itemIndex) {
        // The current index is set first, so the list highlights the row even if the service is
        // not available. The item is read through the adapter, and an item plus a service are both
        // needed to send the play command.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ?
                                adapter.getItem(itemIndex) :
                                null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev850235.app1034170.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // While not bound, the play intent is reused to bind, and the UI refresh waits for
            // onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and only swaps its playlist afterwards. It scrolls
        // to the row saved by savePlaybackState (0 by default), then may start playback once,
        // given a playlist and a bound service.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio594477));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Re-scroll to the position stored in the saved preferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Because && binds tighter than ||, playback starts when the service is idle, or
            // paused on another list. Example: paused on this same list means no autoplay. The
            // index is consumed either way.
            if (autoPlayTrackIndex >= 0) {
                boolean serviceHasSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle() || audioService.isPaused() && !serviceHasSamePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without an autoplay index, track 0 plays only when needsStartPlayback was set,
                // under the same idle or paused-elsewhere test.
                if (!needsStartPlayback) {
                    return;
                }
                boolean serviceHasSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle() || audioService.isPaused() && !serviceHasSamePlaylist) {
                    playTrackAt(0);
                }
            }

            needsStartPlayback = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(
                                      R.layout.audio_track_info,
                                      null);
                result = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a fetch exists; otherwise the dialog is simply dismissed
                        // by the cancel.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // A dialog shown again after its flag was cleared keeps its old contents.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView  titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                            trackInfoTitle :
                                            getString(R.string.track_has_no_title)));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because the scroll view must be laid out before scrolling to
                            // the saved offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem item = pendingItem;
                // No pending fetch, for example after a restore where none was saved; the removal
                // is posted so it runs after this prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                    return;
                }
                // A live stream is queried through PlaylistDownloadTask unless its URL is the one
                // recorded in lastBadHtml, which gets info without metadata at once.
                if (item.streamInfo.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(ItemResult result) {
                                // Remember a stream that gave no metadata so it is not queried again
                                if (result == null || result == ItemResult.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        PlaylistDownloadTask task = new PlaylistDownloadTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{ item.uri });
                        return;
                    }
                    showTrackInfo(item, ItemResult.empty());
                    return;
                }
                pendingItem = item;
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(ItemResult result) {
                        showTrackInfo(item, result);
                    }
                };
                // An asset is opened from the app's assets, prefixed by the playlist folder.
                // Example: folder "a" and uri "b.mp3" open "a/b.mp3"; a null or empty folder opens
                // the uri alone.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;
                    try {
                        String assetPath = item.uri;
                        String folder = playlist.folder;
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and the info
                        // is shown without metadata.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ItemResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched remotely by its URI.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                break;
            }
        }
    }

    void showTrackInfo(final AudioItem item, final ItemResult result) {
        // Fetch state is cleared at once, while the dialog work is posted to the main thread.
        // showingTrackInfo is set before showDialog so onPrepareDialog fills the views.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * The trackInfo fields hold a new track's info: its view starts at the top (onPrepareDialog
     * fills the views from the fields).
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * With metadata the title gains a blank line and the now-playing text when that is non-empty,
     * and the shoutcast text lists online status, listeners, peak, maximum and bitrate on separate
     * lines. A null or empty result keeps only the item title. Artist, album and year are always
     * cleared, so those sections hide.
     */
    private void fillTrackInfo(AudioItem item, ItemResult result) {
        String shoutcastText;
        if (result != null && result != ItemResult.empty()) {
            String newLine = System.getProperty("line.separator");
            if (result.getNowPlaying().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getNowPlaying();
            }
            else {
                trackInfoTitle = item.title;
            }
            shoutcastText = getString((result.online != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline)) + newLine;
            shoutcastText += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + newLine;
            shoutcastText += getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + newLine;
            shoutcastText += getString(R.string.metadata_max_listeners,
                    result.maxListeners) + newLine;
            shoutcastText += getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String url) {
        // True for a non-null URL that differs from lastBadHtml. Example: lastBadHtml null and url
        // "x" gives true; url equal to lastBadHtml gives false; a null url gives false.
        return (url != null && url.equals(lastBadHtml) == false);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /** Receives broadcasts from the playback service. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore any tracks not playing from our playlist
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.mivorio.dev850235.app1034170.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.STATE");
                // A missing or unknown state string makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the pause button, stops the blink and resets the
                        // position display to 0.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        updatePlayPauseVisibility(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Looked up again because onStop drops the seek bar field.
                        if (seekBar == null) {
                           seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        resetTimeBlink();
                        // Clears the title on stop, unless it already shows the no_track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        // A full refresh sets the seek bar maximum and starts the once-per-second
                        // progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev850235.app1034170.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int playbackTime = intent.getIntExtra("com.mivorio.dev850235.app1034170.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playbackTime);
                    setCurrentTimeText(TimeFormatter.format(playbackTime));
                }
            }
            else if ("com.mivorio.dev850235.app1034170.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTrackText = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track, while a stopped service keeps an already cleared
                // title cleared.
                if (newTrackText == null || newTrackText.length() == 0) {
                    newTrackText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Once stopped, keep the title cleared
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTrackText = "";
                    }
                }
                setTrackTitleText(newTrackText);
            }
            else if ("com.mivorio.dev850235.app1034170.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev850235.app1034170.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev850235.app1034170.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1034170.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev850235.app1034170.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's loaded playlist with the stored modes, sync it
     * to the service and redraw the list. LOADED also saves the list and refreshes the playback
     * controls; EXPANDED stops the spinner even when no list arrived. NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1034170.Audio594477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is false when the service is unbound or
                // holds a different list; a service with no list counts as the same player.
                boolean samePlayer = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio594477_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Load the new playlist into the activity's view.
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the adopted list back to the file through the manager.
                    savePlaylistToFile();

                    if (samePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev850235.app1034170.Audio594477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                boolean samePlayer = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio594477_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (samePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped whether or not a list arrived, so the spinner never outlives the
                // expansion.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev850235.app1034170.Audio594477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev850235.app1034170.Audio594477.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status string makes valueOf throw. Only an expansion error needs
                    // action, since only expansion shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache record changed, and the rows show the records.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /** Hands a newly loaded playlist to the service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have just stored newPlaylist in playlist, so matches is tested against the new
        // list. A service list that fails matches and is not the same list keeps the service
        // untouched. Otherwise the service's current track is located in the new list and its
        // playback state copied over before the hand-off.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Starts a new shuffle sequence before the service's list is compared and
                // taken over.
                Playlist.resetRandom();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index 3 is kept when the item at 3 is still its
                    // current item. Otherwise the current item is searched by identity, then by
                    // URI, so a track moved to row 5 gives 5, and one found nowhere gives -1,
                    // leaving the new list's index unchanged.
                    int currentItemIndex = servicePlaylist.getCurrentIndex();
                    if (currentItemIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentItemIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentItemIndex = newPlaylist.indexOf(audioItem);
                            if (currentItemIndex == -1) {
                                currentItemIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentItemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentItemIndex)) {
                        newPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // A service with no list receives the new list without any state being copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startRefreshSpinner() {
        // With the menu item, a ProgressBar becomes its action view and the deferred flag is
        // cleared. Without it, the flag records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshSpinnerActive = false;
        } else {
            refreshSpinnerActive = true;
        }
    }

    private void stopRefreshSpinner() {
        // Removing the action view restores the refresh icon; the deferred request is dropped
        // either way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinnerActive = false;
    }

    private void expandPlaylist() {
        // The manager receives an empty list built with this screen's settings, then expands the
        // four resource arrays into it, saves the result to the playlist file and replies with
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev850235.app1034170.Audio594477.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594477_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.relativePath = PLAYLIST_SOURCE_SUBFOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.id = getClass().getName();

        // Set before the intent is sent, so the manager finds the list when it handles EXPAND.
        Audio594477_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594477_track_files);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594477_track_titles);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594477_track_descriptions);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594477_track_types);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /** Save the current playlist to its playlist file. */
    private void savePlaylistToFile() {
        // The manager saves its static loaded playlist, so ours is stored there before the SAVE
        // intent goes out; completion arrives as PLAYLIST_SAVED.
        Intent intent = new Intent("com.mivorio.dev850235.app1034170.Audio594477.PlaylistManager.action.SAVE", null, this, Audio594477_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app1034170.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio594477_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a LocalBinder. The later null checks cover a null result from
            // serviceRef.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // A non-empty service list that isSameAs ours replaces ours, so the rows show the
            // service's current index and state. A missing or empty service list receives ours
            // instead, and a different non-empty list is left alone. A pending autoplay then runs,
            // ahead of a pending start of track 0.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    needsStartPlayback = false;
                }
                else if (needsStartPlayback) {
                    playTrackAt(0);
                    needsStartPlayback = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound drops; audioService and serviceBindRequested stay, so onStop still
            // unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On each connect the service merges the first cache file and uses the second as
            // current, and a fresh sync task reconciles the rows with it.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio594477_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio594477.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The bound flag is cleared so the next onStart starts and binds the cache service
            // again.
            pendingCacheLoad = null;
        }
    };

    /** Blinks the current time while playback is paused. */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void setCurrentTimeText(String timeText) {
        // Looked up lazily and cached, since the controls come from an inflated stub.
        if (currentTimeView == null) {
            currentTimeView =
                findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView =
                findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitleText(String titleText) {
        // Recorded even when the view is missing, so saved state and the no_track comparisons see
        // the latest text.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView =
                findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    void resetTimeBlink() {
        // Acts only once the current time view is known, stopping the blink and leaving the time
        // visible.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isPlayingOurPlaylist() {
        // False while unbound, without a playlist or when the service holds another list; the
        // receivers and controls use it to ignore other lists.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void savePlaybackState() {
        // Stores the first fully visible row (0 when none is fully visible), the list's player
        // state and its current index, committed synchronously to the activity preferences;
        // refreshPlaylistView scrolls back to the stored row.
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When attached, the seek bar is enabled and takes the duration as its maximum and the
            // current position. When not attached, all controls reset to idle and the rows are
            // redrawn.
            boolean attachedToPlayer = (audioService != null && isPlayingOurPlaylist());
            if (attachedToPlayer) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the text only when no view is cached yet, no text
                    // exists or the text is no_track, so an error message shown earlier survives.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    String seekText;
                    // A position of -1 shows 0:00, and a duration of -1 does the same for the
                    // total.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekText = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        seekText = "0:00";
                    }
                    setCurrentTimeText(seekText);

                    int totalDuration = audioService.getDuration();
                    seekText = "0:00";
                    if (totalDuration != -1) {
                        seekText = TimeFormatter.format(totalDuration);
                    }
                    setTotalTimeText(seekText);
                    if (audioService.isPlaying()) {
                        // Starts the progress updater after 1000 ms; it keeps rescheduling itself
                        // only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
         }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the update chain when the service or seek bar is gone, for example after onStop
            // cleared the seek bar.
            if (audioService == null || seekBar == null) {
                return;
            }

            int playbackTime = audioService.getPosition();
            if (playbackTime != -1) {
                seekBar.setProgress(playbackTime);
                setCurrentTimeText(TimeFormatter.format(playbackTime));
            }
            else {
                seekBar.setProgress(playbackTime);
                setCurrentTimeText("0:00");
            }

            // Reschedules every 1000 ms while playing, so the chain stops on its own when playback
            // pauses or stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause shows only when playing and the service holds this list. Example: the service
        // playing another list shows the play button.
        boolean showPauseButton = (isPlaying && isPlayingOurPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Hands the service this list and plays its current index, or 0 when there is
                    // no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev850235.app1034170.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev850235.app1034170.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // With the service on this list the command goes to the service; otherwise only
                // the list's current index moves and the rows are redrawn.
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                {
                    Playlist.PlaylistShuffleMode shuffle = getShuffleModeSetting();
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    if (shuffle == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                            Playlist.PlaylistShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(
                            Playlist.PlaylistShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
            case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeat = getRepeatModeSetting();
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    switch (repeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                          getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                          getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                          getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }
}
