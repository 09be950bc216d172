/*
 * Tests playlist loading and expansion through the screens' PlaylistManager services, driven
 * either by real screens or by intents built from PREFIX and EXTRA. A MediaServer serves files
 * written into a TemporaryFolder on the port that the sample arrays name. Managers report through
 * local broadcasts, which listen() records as "ACTION STATUS" strings, and through readStatus,
 * which tests poll with SystemPart.waitFor. The parsing tests build Playlists with
 * PlaylistExpander against the same server, and the row test binds a PlaylistAdapter and reads
 * each row's long-press menu groups.
 */
package com.mivorio.dev850235.app1034170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Playlists: a screen's list from its arrays, the expandable screen's load / expand / save through
 * its playlist manager, the managers' failure and cancel paths, m3u/pls parsing and the list rows.
 * The four managers differ only in names, so Audio594479's carries their paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Actions are PREFIX + "action." + name, and broadcasts are PREFIX + "broadcast." + name.
     */
    private static final String PREFIX = "com.mivorio.dev850235.app1034170.Audio594479.PlaylistManager.";
    /**
     * Extra keys are EXTRA followed by the extra's name, such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.mivorio.dev850235.app1034170.PlaylistManager.extra.";
    /**
     * The file in the app's files directory where Audio594479's manager saves its list and reads
     * it back.
     */
    private static final String FILE = "Audio594479_playlist.json";

    /**
     * The rule gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;

    @After
    public void stopServer() {
        // server is set only by serve() and is nulled where a test stops it itself, so it is never
        // stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    /** The media server on the port the sample arrays name, serving the given files. */
    private void serve(String... namesAndTexts) throws IOException {
        // Arguments come in pairs of a relative name and its text; an odd count runs past the end
        // of the array at i + 1.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            write(new File(folder.getRoot(), namesAndTexts[i]), namesAndTexts[i + 1]);
        }
        // The folder is the server's root, so a name such as "lists/mix.m3u" is served at
        // /lists/mix.m3u.
        server = new MediaServer(MediaServer.DEFAULT_PORT, folder.getRoot());
        server.start();
    }

    private static void write(File file, String text) throws IOException {
        // The parent folders are created first, so nested names can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static ListView rows(Activity screen) {
        // The cast fails the test if the recycler's first child is not a ListView.
        return (ListView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Only rows that are laid out are children, so the titles are those of the rows on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void nonExpandableScreenListsItsArraysAtOnce() {
        new SystemPart();
        // The screen is not settled: its rows must be there straight after setup, taken from its
        // arrays.
        Activity screen = Robolectric.buildActivity(Audio594422.class).setup().get();
        assertEquals(List.of("Morning Tone", "Evening Chord", "Remote Song"), titles(rows(screen)));
        // Nothing to expand: no manager work, and the refresh action is gone.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertTrue(started.toString(), !started.getComponent().getClassName().contains("PlaylistManager"));
        }
        // findItem gives null because the toolbar's menu holds no refresh item.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void expandableScreenExpandsSavesRefreshesAndReadsBack() throws Exception {
        // One m3u entry is served at /playlist.m3u for the screen's expansion.
        serve("playlist.m3u", "#EXTM3U\n#EXTINF:3,Remote Song\nremote_song.mp3\n");
        SystemPart system = new SystemPart();
        ActivityController<Audio594479> controller = Robolectric.buildActivity(Audio594479.class).setup();
        Audio594479 screen = controller.get();
        ListView list = rows(screen);
        // No saved file: the load ends in NOT_FOUND, the screen expands the m3u entry and saves.
        system.waitFor(() -> Audio594479_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED, 10000);
        assertEquals(List.of("Intro Bell", "Remote Song"), titles(list));
        // The saved JSON writes each slash as \/, so the check looks for the remote URL in that
        // escaped form.
        assertTrue(new String(Files.readAllBytes(screen.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8)
                .contains("http:\\/\\/localhost:8765\\/remote_song.mp3"));

        // Refresh expands again (the server's list has changed) and its progress stops.
        write(new File(folder.getRoot(), "playlist.m3u"), "#EXTINF:3,Remote Song\nremote_song.mp3\n"
                + "#EXTINF:3,Second Remote Song\nremote_song_2.mp3\n");
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // While the refresh runs, its item shows a ProgressBar as action view; the wait below
        // needs that view gone and the status back at SAVED.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        system.waitFor(() -> refresh.getActionView() == null
                && Audio594479_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED, 10000);
        assertEquals(List.of("Intro Bell", "Remote Song", "Second Remote Song"), titles(list));

        // Stopped, the screen saves its list; restarted, it reads it back through the manager.
        AudioItem before = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        controller.pause().stop();
        system.settle();
        // With the server stopped the restart cannot expand again, so the list can only come from
        // the saved file.
        server.stop();
        server = null;
        controller.restart().resume();
        // peek leaves the LOAD intent queued, so the settle after it still delivers it to the
        // manager.
        assertEquals(PREFIX + "action.LOAD", shadowOf(app).peekNextStartedService().getAction());
        system.settle();
        AudioItem after = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        // A different object for the same track shows the list was rebuilt from the file rather
        // than kept in memory.
        assertNotSame(before, after);
        assertTrue(before.isSameTrackAs(after));
        assertEquals(List.of("Intro Bell", "Remote Song", "Second Remote Song"), titles(list));
    }

    /** Broadcasts of Audio594479's manager, as "ACTION STATUS". */
    private List<String> listen() {
        List<String> heard = new ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A filter must list every category a broadcast carries for it to match, so DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        // The cut skips PREFIX and the 10 characters of "broadcast.", leaving the
                        // bare action name before the status.
                        heard.add(intent.getAction().substring(PREFIX.length() + 10) + " "
                                + intent.getStringExtra(EXTRA + "STATUS"));
                    }
                }, filter);
        return heard;
    }

    private Intent load(long maxAge) {
        // An explicit intent to Audio594479's manager, carrying the file name and the longest age
        // a saved list may have.
        return new Intent(PREFIX + "action.LOAD", null, app, Audio594479_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void managerLoadsFreshFilesOnly() throws Exception {
        SystemPart system = new SystemPart();
        List<String> heard = listen();
        // Worked through: with no file the load gives NOT_FOUND; with text that is not a playlist,
        // ERROR_LOADING; with a valid list stamped two days back, STALE under a one-day limit; and
        // through createLoadIntent it is LOADED with no status.
        app.startService(load(DateUtils.DAY_IN_MILLIS));
        system.settle();
        write(app.getFileStreamPath(FILE), "not a playlist");
        app.startService(load(DateUtils.DAY_IN_MILLIS));
        system.settle();
        // A file written two days ago is stale for a one-day limit, and taken with none.
        Playlist saved = new Playlist.PlaylistExpander("id", "folder")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"d"}, new String[] {"asset"})
                .build();
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        String json = new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
        // replaceFirst rewrites the saved "timestamp" field to two days before now, leaving the
        // rest of the JSON as saved.
        write(app.getFileStreamPath(FILE), json.replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS)));
        app.startService(load(DateUtils.DAY_IN_MILLIS));
        system.settle();
        app.startService(Audio594479_PlaylistManager.createLoadIntent(app, FILE));
        system.settle();
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED null"), heard);
        // After the last load the manager's status is FRESH and its loaded list holds the saved
        // track "A".
        assertEquals(PlaylistStatus.FRESH, Audio594479_PlaylistManager.readStatus(app));
        assertEquals("A", Audio594479_PlaylistManager.getLoadedPlaylist().getItem(0).title);
    }

    @Test
    public void cancelStopsARunningExpansionAndTheQueuedLoad() throws Exception {
        // A server that takes the request and never answers keeps the expansion running.
        try (ServerSocket hung = new ServerSocket(MediaServer.DEFAULT_PORT, 5, InetAddress.getLoopbackAddress())) {
            // accept gives up after ten seconds, which fails the test if the expansion never
            // connects.
            hung.setSoTimeout(10000);
            SystemPart system = new SystemPart();
            List<String> heard = listen();
            // The manager starts from an empty list under Audio594479's name.
            Audio594479_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander(Audio594479.class.getName(),
                    "folder").build());
            Audio594479_PlaylistManager manager = system.service(Audio594479_PlaylistManager.class);
            // EXPAND with Audio594479's four arrays is start 1, and a LOAD with a zero age limit
            // follows as start 2, queued behind it.
            manager.onStartCommand(new Intent(PREFIX + "action.EXPAND", null, app, Audio594479_PlaylistManager.class)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio594479_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio594479_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio594479_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio594479_track_types), 0, 1);
            manager.onStartCommand(load(0L), 0, 2);
            try (Socket request = hung.accept()) {
                // Once the request is sent the expansion waits for the answer (a cancel while it
                // connects is not seen by the host's HttpURLConnection).
                java.io.BufferedReader in = new java.io.BufferedReader(
                        new java.io.InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
                // Reads header lines up to the blank line that ends them, so the expansion is past
                // connecting and waiting for the answer.
                while (!in.readLine().isEmpty()) {
                }
                assertEquals(PlaylistStatus.EXPANDING, Audio594479_PlaylistManager.readStatus(app));
                // One CANCEL must end both the running expansion and the queued load, each
                // reported by an ERROR broadcast, in that order.
                manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app,
                        Audio594479_PlaylistManager.class), 0, 3);
                system.waitFor(() -> heard.size() == 2, 10000);
            }
            assertEquals(List.of("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), heard);
        }
    }

    @Test
    public void aStartWaitingForItsListPlaysFromTheExpandedOne() {
        SystemPart system = new SystemPart();
        AudioService audio = system.service(AudioService.class);
        List<String> heard = new ArrayList<>();
        // The same steps run for each of the four managers in turn.
        for (Class<?> manager : new Class<?>[] {Audio594422_PlaylistManager.class, Audio594477_PlaylistManager.class,
                Audio594479_PlaylistManager.class, Audio594485_PlaylistManager.class}) {
            // The screen's name is taken from the manager class and serves as the playlist id and
            // in the action's prefix.
            String screen = manager.getSimpleName().replace("_PlaylistManager", "");
            // The manager holds a one-track list; expanding gives the three of Audio594422's arrays.
            Playlist base = new Playlist.PlaylistExpander(screen, "Audio594422/playlist_1034170_850235_594422")
                    .addTracks(new String[] {"morning_tone.mp3"}, new String[] {"Morning Tone"},
                            new String[] {"d"}, new String[] {"asset"}).build();
            // Every manager's static list is set to the one-track base, whichever manager is under
            // test.
            Audio594422_PlaylistManager.setCurrentPlaylist(base);
            Audio594477_PlaylistManager.setLoadedPlaylist(base);
            Audio594479_PlaylistManager.setLoadedPlaylist(base);
            Audio594485_PlaylistManager.setCurrentPlaylist(base);
            // A PLAY of the second track, sent ahead, waits for this list.
            audio.onStartCommand(new Intent("com.mivorio.dev850235.app1034170.audio.action.PLAY", null, app,
                    AudioService.class).putExtra("com.mivorio.dev850235.app1034170.extra.PLAYLIST_ID", screen)
                    .putExtra("com.mivorio.dev850235.app1034170.extra.TRACK_INDEX", 1)
                    .putExtra("com.mivorio.dev850235.app1034170.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                            new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            app.startService(new Intent("com.mivorio.dev850235.app1034170." + screen + ".PlaylistManager.action.EXPAND",
                    null, app, manager)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio594422_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio594422_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio594422_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio594422_track_types));
            system.settle();
            // Each pass records the list's size and the current title; "3 Evening Chord" is index
            // 1 of Audio594422's three tracks.
            heard.add(audio.getPlaylist().size() + " " + audio.getCurrentItem().title);
        }
        assertEquals(List.of("3 Evening Chord", "3 Evening Chord", "3 Evening Chord", "3 Evening Chord"), heard);
    }

    @Test
    public void expanderReadsM3uAndPlsEntries() throws Exception {
        // Relative m3u entries resolve against the list's URL: "song.mp3" to /lists/song.mp3 and
        // "../plain.mp3" to /plain.mp3. The blank line is skipped, and " Titled " is trimmed. The
        // pls entries are placed by their numbers, not by their order in the file.
        serve("lists/mix.m3u", "#EXTM3U\n#EXTINF:5, Titled \nsong.mp3\n\n../plain.mp3\n",
                "radio.pls", "[playlist]\nFile2=two\nTitle1=One\nFile1=http://localhost:8765/one\nNumberOfEntries=2\n");
        Playlist playlist = new Playlist.PlaylistExpander("id", "folder").addTracks(
                new String[] {"bell.mp3", "http://localhost:8765/lists/mix.m3u", "http://localhost:8765/radio.pls"},
                new String[] {"Bell", "Mix", "Radio"}, new String[] {"b", "m", "r"},
                new String[] {"asset", "remote", "live"}).build();
        // Expanded entries keep the description of the array entry they came from, and the track
        // type becomes ASSET, REMOTE or LIVE; File2 has no Title2, so it takes the entry's title
        // "Radio".
        String[] expected = {"Bell bell.mp3 b ASSET", "Titled http://localhost:8765/lists/song.mp3 m REMOTE",
                "Mix http://localhost:8765/plain.mp3 m REMOTE", "One http://localhost:8765/one r LIVE",
                "Radio http://localhost:8765/two r LIVE"};
        assertEquals(expected.length, playlist.size());
        for (int i = 0; i < expected.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(expected[i], item.title + " " + item.uri + " " + item.description + " " + item.streamInfo);
        }
        // A playlist the server does not have fails the expansion.
        assertNull(new Playlist.PlaylistExpander("id", "folder").addTracks(new String[] {"http://localhost:8765/no.m3u"},
                new String[] {"No"}, new String[] {"n"}, new String[] {"remote"}).build());
    }

    @Test
    public void rowsMarkTheCurrentTrackAndOfferWhatItsItemAllows() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander("id", "folder").addTracks(
                new String[] {"a.mp3", "http://localhost:8765/r.mp3", "http://localhost:8765/stream"},
                new String[] {"A", "R", "L"}, new String[] {"", "", ""}, new String[] {"asset", "remote", "live"})
                .build();
        playlist.setCurrentIndex(0);
        RecyclerView recycler = new RecyclerView(context, null);
        // Both listeners do nothing; only the rows' binding and menus are checked.
        recycler.setAdapter(new PlaylistAdapter(context, position -> { }, (menu, position) -> { }, playlist,
                R.layout.audio_list_row_audio594479));
        ListView list = (ListView) recycler.getChildAt(0);
        // Measuring and laying out make the ListView create its rows; without this getChildAt
        // finds none.
        layout(recycler);
        // The asset row offers groups 14, 16, 17 and 18, and the remote row offers 11, 12, 13, 14
        // and 19, the download actions CacheTest uses; the live row offers only 14 while it is not
        // current.
        assertEquals("14 16 17 18", menuGroups(list.getChildAt(0)));
        assertEquals("11 12 13 14 19", menuGroups(list.getChildAt(1)));
        assertEquals("14", menuGroups(list.getChildAt(2)));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.row_now_playing).getVisibility());

        // On a live stream there is no position to reset.
        playlist.setCurrentIndex(2);
        ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(playlist);
        layout(recycler);
        assertEquals("14 16 17", menuGroups(list.getChildAt(2)));
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.row_now_playing).getVisibility());
    }

    private static void layout(View view) {
        // An exact 400 by 1000 gives the three rows room to be laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 1000);
    }

    /** The groups of the row's long-press menu, in order. */
    private static String menuGroups(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Group ids are joined by single spaces in menu order.
            groups.append(i > 0 ? " " : "").append(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }
}
