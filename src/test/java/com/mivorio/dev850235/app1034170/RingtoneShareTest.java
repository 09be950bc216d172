/*
 * Tests the context-menu and options-menu paths by which the playlist screen Audio594422 and the
 * radio screen Audio594477 set a track as ringtone, notification or alarm sound, and share it.
 * Each test builds a SystemPart, opens a screen, selects a menu entry and then calls settle, so
 * recorded service intents and looper work have run before the test reads RingtoneManager
 * defaults, content-resolver inserts, toasts, dialogs or started intents. Context-menu groups 1 to
 * 3 are ringtone, notification and alarm, in that order, and group 4 is share.
 */
package com.mivorio.dev850235.app1034170;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Set as ringtone / notification / alarm sound, and share, on Audio594422 and Audio594477. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Robolectric resets the application between tests, so permissions, app-op modes and
     * registered output streams set here do not carry over to the next test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The row's context menu entry of the group, built as a long press builds it; null if absent. */
    static MenuItem contextItem(Activity screen, int position, int group) {
        // A fresh builder on each call keeps entries from an earlier call out, and it picks up
        // changed state such as the phone type.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppTest.row(screen, position).createContextMenu(menu);
        // Returns the first entry in the group; with groups 1 to 3 each matching one sound type,
        // at most one entry is expected per group.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Null lets a test assert that an entry is not offered, as for the ringtone entry when
        // there is no phone.
        return null;
    }

    /** The text the share entry of the row's context menu sends. */
    static String sharedFromRow(Activity screen, int position) {
        // If the row has no share entry, contextItem returns null and null is what gets selected.
        screen.onContextItemSelected(contextItem(screen, position, 4));
        return sent(screen);
    }

    static String sent(Activity screen) {
        // This consumes the next started activity, so successive calls check successive intents;
        // if nothing was started, intent is null and getAction throws.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package. MODE_DEFAULT makes the screen
     * ask for it, and MODE_ALLOWED lets the flow go on.
     */
    private void allowWriteSettings(int mode) {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Catches what is written into the first MediaStore entries the app adds, by their URI. */
    private static Map<Uri, ByteArrayOutputStream> catchCopies(Application app) {
        Map<Uri, ByteArrayOutputStream> copies = new HashMap<>();
        // Ids 1 to 3 are the URIs the shadow resolver gives the first three inserts, so each of
        // the three sound types in the first test writes into its own buffer.
        for (int id = 1; id <= 3; id++) {
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            copies.put(uri, new ByteArrayOutputStream());
            // After registration, an output stream opened on this URI writes into the buffer, so
            // the copied bytes can be compared.
            shadowOf(app.getContentResolver()).registerOutputStream(uri, copies.get(uri));
        }
        return copies;
    }

    /**
     * Reads the whole bundled asset so it can be compared byte for byte with what the app copied.
     */
    private byte[] asset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /**
     * For each sound type, selecting row 0's entry must add a MediaStore entry holding the asset's
     * bytes, make it that type's default, and insert it with the title "Morning Tone".
     */
    @Test
    public void withPermissionsEachTypeLeavesTheAssetTrackAsTheSystemDefault() throws Exception {
        SystemPart system = new SystemPart();
        // Mounted storage and a granted storage permission take the path with no dialogs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Map<Uri, ByteArrayOutputStream> copies = catchCopies(app);
        byte[] track = asset("Audio594422/playlist_1034170_850235_594422/morning_tone.mp3");
        Audio594422 screen = AppTest.open(system);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Group g reads types[g - 1], so group 3 checks TYPE_ALARM. Inserts accumulate across
        // rounds, so this round's insert is at index g - 1.
        for (int group = 1; group <= 3; group++) {
            screen.onContextItemSelected(contextItem(screen, 0, group));
            system.settle();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            assertArrayEquals(track, copies.get(sound).toByteArray());
            assertEquals("Morning Tone", shadowOf(app.getContentResolver()).getInsertStatements()
                    .get(group - 1).getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        }
    }

    /**
     * Follows row 1's alarm entry through the write-settings dialog, the system settings screen,
     * the storage rationale and the runtime request. The alarm is set only after the permission is
     * granted.
     */
    @Test
    public void withoutPermissionsTheScreenAsksAndGoesOnOnceGranted() throws Exception {
        SystemPart system = new SystemPart();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_DEFAULT);
        // With the rationale flag set, the screen explains the request in a dialog before asking
        // for the storage permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Map<Uri, ByteArrayOutputStream> copies = catchCopies(app);
        Audio594422 screen = AppTest.open(system);

        screen.onContextItemSelected(contextItem(screen, 1, 3));
        system.settle();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        system.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The screen starts the settings screen with request code 50, and the result comes back
        // with that code.
        assertEquals(50, settings.requestCode);

        // The user allows it on the system screen and comes back: the storage rationale follows.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // receiveResult finds the pending request by its intent and delivers RESULT_OK with the
        // matching request code.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        system.settle();
        assertEquals(screen.getString(R.string.file_save_permission_request), shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        system.settle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // While the storage request is still open, no alarm default has been written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Passes back the code and permissions the screen asked with, so it carries on with the
        // pending alarm request.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        system.settle();
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // Row 1 is Evening Chord, so that asset's bytes must be in the entry that became the alarm
        // default.
        assertArrayEquals(asset("Audio594422/playlist_1034170_850235_594422/evening_chord.mp3"),
                copies.get(alarm).toByteArray());
    }

    /**
     * On the radio screen, removed storage refuses with a toast, and a live stream cannot become a
     * notification sound. Without a phone, the ringtone entry is left out of the menu.
     */
    @Test
    public void refusedWithoutStorageForALiveStreamAndForARingtoneWithoutAPhone() {
        SystemPart system = new SystemPart();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MEDIA_REMOVED causes the refusal even though the storage permission is granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Audio594477 radio = Robolectric.buildActivity(Audio594477.class).setup().get();
        system.settle();
        radio.onContextItemSelected(contextItem(radio, 1, 3));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        radio.onContextItemSelected(contextItem(radio, 0, 2));
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // peek leaves the queue as it is; null shows that the refused request recorded no service
        // start after the settle.
        assertNull(shadowOf(app).peekNextStartedService());

        // Without a phone the ringtone entry is not offered, the other sound types are.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // contextItem rebuilds the menu, so the phone type set just above already applies.
        assertNull(contextItem(radio, 1, 1));
        assertNotNull(contextItem(radio, 1, 2));
    }

    /**
     * While a track plays, the options-menu share names it; on the radio screen, the row's share
     * text adds the stream's URI after the title.
     */
    @Test
    public void shareSendsTheTrackPlayingOrTheRowsTrackWithTheStreamsUri() {
        SystemPart system = new SystemPart();
        Audio594422 screen = AppTest.open(system);
        AppTest.row(screen, 0).performClick();
        // Gives the started playback time on the main looper before the share entry is used.
        system.advance(500);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tone", sent(screen));

        Audio594477 radio = Robolectric.buildActivity(Audio594477.class).setup().get();
        system.settle();
        assertEquals("Listening to Sample Radio http://localhost:8765/stream", sharedFromRow(radio, 0));
    }

    /**
     * Changes adapter item 1 in place, and the share entry reads its fields each time it is used.
     * Known parts are joined with ", " in the order album, artist, year, and null or empty counts
     * as unknown. For example, a null album, "Ar" and a null year give "Evening Chord (Ar)", and
     * with nothing known the parentheses are dropped.
     */
    @Test
    public void shareTextNamesAlbumArtistAndYearThatAreKnown() {
        Audio594422 screen = AppTest.open(new SystemPart());
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        String[][] cases = {
                // album, artist, year, text
                {"Al", "Ar", "1999", "Evening Chord (Al, Ar, 1999)"},
                {"Al", null, "1999", "Evening Chord (Al, 1999)"},
                {"", "Ar", "1999", "Evening Chord (Ar, 1999)"},
                {null, "Ar", null, "Evening Chord (Ar)"},
                {null, null, "1999", "Evening Chord (1999)"},
                {null, "", null, "Evening Chord"}};
        for (String[] c : cases) {
            item.album = c[0];
            item.artist = c[1];
            item.year = c[2];
            assertEquals("Listening to " + c[3], sharedFromRow(screen, 1));
        }
        // No title: the track's URI stands for it.
        item.title = "";
        assertEquals("Listening to " + item.uri, sharedFromRow(screen, 1));
    }
}
