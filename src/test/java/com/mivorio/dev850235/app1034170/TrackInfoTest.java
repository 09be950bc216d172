/*
 * Robolectric tests for the track-info flow: a row's context menu starts a metadata or
 * playlist-download task behind a progress dialog, which ends in an info dialog or a toast. Each
 * test runs either the real MediaServer or a local HttpServer. That HttpServer serves the media
 * folder's files plus a /7.html page whose body, status and timing the test controls through the
 * volatile fields, which the server's handler thread reads. The helpers open screens, drive the
 * context menu like a user, and read the text of dialog views. Status-line parsing and the
 * download task's error codes are also tested directly.
 */
package com.mivorio.dev850235.app1034170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/** Track info: context menu "Track info", the metadata tasks and the stream's status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Shared by every helper: open settles it, askTrackInfo advances it, and the tests call
     * waitFor with a condition and a limit of 10000.
     */
    private final SystemPart system = new SystemPart();
    // What the test's own server answers for /7.html, and how often it was asked
    private volatile int pageStatus = 200;
    /**
     * This default body holds no status line, so ItemResult.parse gives null for it, as
     * statusLineParsing checks.
     */
    private volatile String page = "<html><body>Not a status page</body></html>";
    /**
     * Incremented on the server's handler thread and read by the test thread.
     */
    private volatile int pageHits;
    // The page waits for this before it answers
    private volatile CountDownLatch hold = new CountDownLatch(0);

    /** A web server on localhost: the media server's files, and /7.html as the test sets it. */
    private HttpServer startServer(int port) throws IOException {
        // Port 0 lets the system pick a free port, which downloadTaskResultCodes reads back from
        // getAddress. A backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved inside the media server's folder, so the files
            // MediaServer would serve come back. A path with no file gives 404 and an empty body.
            File file = new File(MediaServer.DEFAULT_FOLDER, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            int status = file.isFile() ? 200 : 404;
            // Only the file name is checked, so a 7.html path under any folder, whether or not the
            // file exists, is counted and gets the test's page and status.
            if (file.getName().equals("7.html")) {
                pageHits++;
                try {
                    // The default latch has a count of zero, so this returns at once.
                    // cancellingTheProgressDialogCancelsTheTask sets a count of one to keep the
                    // request open.
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                body = page.getBytes(StandardCharsets.UTF_8);
                status = pageStatus;
            }
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private <T extends Activity> T open(Class<T> screen) {
        // setup takes the activity through create, start and resume, and settle then lets the work
        // it posted run.
        T activity = Robolectric.buildActivity(screen).setup().get();
        system.settle();
        return activity;
    }

    private static AudioItem item(Activity screen, int row) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Long-presses the row and picks "Track info" in its context menu, as a user would. */
    private void askTrackInfo(Activity screen, int row) {
        // A frame passes, so the list has laid out its rows
        system.advance(100);
        // The recycler's first child is the ListView holding the row views. So row counts from the
        // first row shown, and it matches the adapter position only while the list is at its top.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(row).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by their text, so if the menu has no "Track info" entry, nothing
            // is clicked.
            if (menu.getItemAtPosition(i).toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /** Asks for the row's track info and waits for the info dialog (2). */
    private Dialog trackInfo(Activity screen, int row) {
        askTrackInfo(screen, row);
        // The progress dialog shows first, but only the info dialog has title_text, so the wait
        // ends on the info dialog.
        system.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 10000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A view that is GONE or INVISIBLE reads as null, which lets assertNull check that a
        // section is hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void liveStreamShowsWhatTheServerReports() throws Exception {
        MediaServer server = new MediaServer(MediaServer.DEFAULT_PORT, new File(MediaServer.DEFAULT_FOLDER));
        server.start();
        // A listener, so the counts are not zero
        InputStream listener = new URL(server.getBaseUrl() + "/stream").openStream();
        try {
            // The read blocks until the stream sends data, so the connection is open before the
            // status line is taken.
            listener.read();
            // A limit of 7 keeps the title's commas in the last field: 1,1,1,32,1,128,A, B gives
            // status[6] "A, B". Field 3 is max listeners and field 5 the bitrate, matching
            // ItemResult.parse.
            String[] status = server.getStatusLine().split(",", 7);
            String n = System.getProperty("line.separator");
            // Audio594477's first row is the stream; Audio594485's is its station list's (.pls)
            for (Activity screen : new Activity[]{open(Audio594477.class), open(Audio594485.class)}) {
                int row = screen instanceof Audio594477 ? 0 : 1;
                Dialog info = trackInfo(screen, row);
                assertEquals(item(screen, row).title + n + n + status[6], text(info, R.id.title_text));
                // With exactly one listener, the current, unique and peak counts are all 1; only
                // max and bitrate come from the server's line.
                assertEquals("Stream is online" + n + "Listeners: 1 (1 unique)" + n + "Peak listeners: 1" + n
                        + "Max listeners: " + status[3] + n + "Bitrate: " + status[5] + " kbps", text(info, R.id.shoutcast_text));
                info.dismiss();
            }
        } finally {
            listener.close();
            server.stop();
        }
    }

    @Test
    public void badStatusPageShowsTheItemAndIsNotAskedAgain() throws Exception {
        // The test's server takes the media server's port, so the screens' stream addresses reach
        // it and get its default non-status page.
        HttpServer server = startServer(MediaServer.DEFAULT_PORT);
        try {
            Audio594477 first = open(Audio594477.class);
            Audio594485 second = open(Audio594485.class);
            for (Activity screen : new Activity[]{first, second}) {
                int row = screen == first ? 0 : 1;
                AudioItem item = item(screen, row);
                // The second ask must show the same item-only dialog, and pageHits shows the page
                // is not read again.
                for (int ask = 0; ask < 2; ask++) {
                    Dialog info = trackInfo(screen, row);
                    assertEquals(item.title, text(info, R.id.title_text));
                    assertEquals(item.description, text(info, R.id.description_text));
                    assertNull(text(info, R.id.shoutcast_text));
                    info.dismiss();
                }
                assertEquals(item.uri, screen == first ? first.lastBadHtml : second.lastBadHtml);
            }
            // Each screen read the page once
            assertEquals(2, pageHits);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // The screen lists its tracks once it has expanded its server playlist
        MediaServer server = new MediaServer(MediaServer.DEFAULT_PORT, new File(MediaServer.DEFAULT_FOLDER));
        server.start();
        Audio594479 screen = open(Audio594479.class);
        server.stop();
        // The host's part: Robolectric's MediaMetadataRetriever reads no file, so it is given the
        // ID3 tags of intro_bell.mp3 for that asset's descriptor (keyed by its place in the APK).
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio594479/playlist_1034170_850235_594479/intro_bell.mp3")) {
            // The source built from this test's descriptor gets the same key as the one the app
            // builds from its own descriptor for this asset, so the tags reach the app's
            // retriever.
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Sample Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Generated Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        }
        Dialog info = trackInfo(screen, 0);
        assertEquals("Intro Bell", text(info, R.id.title_text));
        assertEquals("The Sample Band", text(info, R.id.artist_text));
        assertEquals("Generated Tones", text(info, R.id.album_text));
        assertEquals("2021", text(info, R.id.year_text));
    }

    @Test
    public void unreadableTrackSaysSo() throws Exception {
        MediaServer server = new MediaServer(MediaServer.DEFAULT_PORT, new File(MediaServer.DEFAULT_FOLDER));
        server.start();
        Audio594479 screen = open(Audio594479.class);
        server.stop();
        // The host's part: with the server gone, the media framework cannot read the remote file
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(screen, 1).uri, new HashMap<>()),
                new IllegalArgumentException("unreachable"));
        // The exception is keyed by row 1's uri with an empty header map, so only a retriever
        // given exactly that source throws.
        askTrackInfo(screen, 1);
        // Captured right after the ask, so the end can check that no newer dialog appeared.
        Dialog progress = ShadowDialog.getLatestDialog();
        system.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // No info dialog (Robolectric's removeDialog leaves the progress dialog showing)
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // The latch holds back the /7.html answer, so the task is still running when its progress
        // dialog is cancelled.
        hold = new CountDownLatch(1);
        HttpServer server = startServer(MediaServer.DEFAULT_PORT);
        try {
            Audio594477 screen = open(Audio594477.class);
            askTrackInfo(screen, 0);
            MetadataTask task = screen.metadataTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            system.settle();
            // Releasing the page lets the request end, so the task can reach FINISHED.
            hold.countDown();
            system.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000);
            assertTrue(task.isCancelled());
            // No info dialog followed
            assertSame(progress, ShadowDialog.getLatestDialog());
        } finally {
            // Releases a handler still waiting if the test failed earlier; counting down a latch
            // already at zero does nothing.
            hold.countDown();
            server.stop(0);
        }
    }

    @Test
    public void statusLineParsing() {
        // Fields in order: current 3, online 1, peak 7, max 32, unique 5, bitrate 128, then the
        // title, which excludes the trailing line break.
        ItemResult result = ItemResult.parse("3,1,7,32,5,128,Artist - Song\n");
        assertEquals("3 1 7 32 5 128 Artist - Song", result.currentListeners + " " + result.online + " "
                + result.peakListeners + " " + result.maxListeners + " " + result.uniqueListeners + " "
                + result.bitrate + " " + result.getNowPlaying());
        // Shoutcast wraps the line in html; the title may hold commas
        assertEquals("A, B, C", ItemResult.parse("<html><body>0,0,0,32,0,0,A, B, C</body></html>").getNowPlaying());
        // Six fields, a non-number, or no status line at all each give null.
        assertNull(ItemResult.parse("3,1,7,32,5,128"));
        assertNull(ItemResult.parse("3,1,seven,32,5,128,Song"));
        assertNull(ItemResult.parse("<html><body>Not a status page</body></html>"));
    }

    /** Runs a PlaylistDownloadTask for url; returns its error code (0 none) and keeps its result. */
    private int download(String url, ItemResult[] result) {
        // One-element arrays let the anonymous listener store values this method returns.
        int[] code = {0};
        boolean[] done = {false};
        new PlaylistDownloadTask(new PlaylistDownloadTask.ItemListener() {
            @Override
            public void onItemError(String failed, int error) {
                assertEquals(url, failed);
                code[0] = error;
            }

            @Override
            public void onItemResult(ItemResult itemResult) {
                result[0] = itemResult;
                // Only onItemResult ends the wait. The error cases below show that it follows
                // onItemError with a null result.
                done[0] = true;
            }
        }).execute(url);
        system.waitFor(() -> done[0], 10000);
        return code[0];
    }

    @Test
    public void downloadTaskResultCodes() throws Exception {
        HttpServer server = startServer(0);
        String base = "http://localhost:" + server.getAddress().getPort();
        ItemResult[] result = new ItemResult[1];
        try {
            // A playlist (m3u, pls) leads to its stream's server, whose status page is read
            page = "<html><body>2,1,3,32,2,128,Song</body></html>";
            assertEquals(0, download(base + "/playlist.m3u", result));
            assertEquals("Song", result[0].getNowPlaying());
            assertEquals(0, download(base + "/stations.pls", result));
            assertEquals(2, result[0].currentListeners);
            pageStatus = 404;
            // Codes as checked here: -1 when the page answers 404, -3 when it answers 200 without
            // a status line, and -2 when nothing listens.
            assertEquals(-1, download(base + "/stream", result));
            assertNull(result[0]);
            pageStatus = 200;
            page = "Not a status page";
            assertEquals(-3, download(base + "/stream", result));
            assertNull(result[0]);
        } finally {
            server.stop(0);
        }
        // The server is stopped, so base names a closed port.
        assertEquals(-2, download(base + "/stream", result));
        assertNull(result[0]);
    }
}
