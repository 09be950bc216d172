/*
 * Tests the download cache against a local MediaServer that serves remote_song.mp3 from the stubs
 * folder. setUp clears the static cache-map registry, starts the server and opens Audio594422; the
 * tests then choose long-press menu groups on the remote track's row and wait on AudioCacheService
 * through SystemPart. answer() swaps the media server for a JDK HttpServer on the same port to
 * give slow, failing or wrong-type replies, and tearDown stops whichever of the two is running.
 * The last test works on AudioCacheMap, AudioCacheSaver and AudioCacheLoader directly, with no
 * screen involved.
 */
package com.mivorio.dev850235.app1034170;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The download cache: a screen's cache actions on its remote track, then the cache map's rules. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The cache is keyed by this URI, so it has to equal the uri of the remote row's track for the
     * lookups below to find its record.
     */
    private static final String URI = "http://localhost:8765/remote_song.mp3";
    /**
     * The row position of the remote track; every menu action and row check in this class acts on
     * it.
     */
    private static final int REMOTE = 2;
    /**
     * The path is relative to the test's working directory, and the file's length is the size the
     * downloaded copy must have.
     */
    private static final File SONG = new File("stubs/mediaserver/files/remote_song.mp3");

    /**
     * At any time at most one of media and answer holds a server on the port.
     */
    private MediaServer media;
    private HttpServer answer;
    private SystemPart system;
    private ActivityController<Audio594422> controller;
    private Audio594422 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The registry is static: a map from an earlier test would stand for a saved one.
        AudioCacheService.putCacheMap("Audio594422_cache.dat", null);
        // The server serves the directory the song sits in, so the file is reached under its own
        // name.
        media = new MediaServer(MediaServer.DEFAULT_PORT, SONG.getParentFile());
        media.start();
        open();
    }

    @After
    public void tearDown() {
        // media is null once answer() has replaced it, so each server is checked and stopped on
        // its own.
        if (media != null) {
            media.stop();
        }
        if (answer != null) {
            // A delay of 0 stops the server at once, without waiting for exchanges still running.
            answer.stop(0);
        }
    }

    private void open() {
        // A fresh SystemPart comes with each open; cacheMapSurvivesRestart opens twice.
        system = new SystemPart();
        controller = Robolectric.buildActivity(Audio594422.class).setup();
        screen = controller.get();
        system.settle();
        // cache is looked up again on every open, so after a restart it refers to the new service
        // instance.
        cache = system.service(AudioCacheService.class);
    }

    /** The remote track's row, as the list binds it. */
    private View row() {
        ListView rows = (ListView) screen.recycler.getChildAt(0);
        // getView with a null convertView binds a new row on each call, so the row shows the cache
        // state at that moment and does not depend on what has been laid out.
        return rows.getAdapter().getView(REMOTE, null, rows);
    }

    private boolean rowShowsDownloaded() {
        return row().findViewById(R.id.row_downloaded).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the remote track's row and chooses the entry of the group. */
    private void choose(int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row().createContextMenu(menu);
        List<MenuItem> chosen = new ArrayList<>();
        // Only entries of the given group are kept; the check below needs exactly one, so a
        // missing action or a duplicate fails the test here.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen.add(menu.getItem(i));
            }
        }
        assertEquals(1, chosen.size());
        screen.onContextItemSelected(chosen.get(0));
    }

    private File cachedFile() {
        return new File(cache.getPath(URI));
    }

    private void download() {
        // Group 12 starts a download alone; waitFor polls for up to ten seconds until the map
        // reports the URI as cached.
        choose(12);
        system.waitFor(() -> cache.isInCache(URI), 10000);
    }

    /** The media server gives way to one that answers every request so, in chunks of 1 KB. */
    private void answer(int code, String type, int chunks) throws Exception {
        if (media != null) {
            media.stop();
            media = null;
        }
        // Bound to loopback on MediaServer.DEFAULT_PORT, so the screen's track URI reaches this
        // server unchanged.
        answer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), MediaServer.DEFAULT_PORT), 0);
        answer.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length is chunks * 1024; when chunks is 0 the JDK server takes a length
            // of 0 to mean a chunked body of any size, and the loop writes nothing.
            exchange.sendResponseHeaders(code, chunks * 1024L);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < chunks; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    // The 50 ms pause after each chunk stretches a 100-chunk reply over about five
                    // seconds.
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // The client went away
            }
        });
        answer.start();
    }

    @Test
    public void downloadFetchesTrackAndMarksRow() throws Exception {
        assertFalse(rowShowsDownloaded());
        download();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URI).state);
        assertEquals(SONG.length(), cachedFile().length());
        assertTrue(rowShowsDownloaded());
        // Asked again, the cached track is not downloaded and the download notification stays gone.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(cache.startDownload(URI, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() {
        // Group 11 downloads the track and then plays it; the wait covers the download, and the
        // 100 ms advance lets the service start on the copy.
        choose(11);
        system.waitFor(() -> cache.isInCache(URI), 10000);
        system.advance(100);
        AudioService audio = system.service(AudioService.class);
        assertEquals(URI, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        // Not streaming: the player's data source is the cached file
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // 100 chunks at 50 ms each keep the reply going for about five seconds, long enough to
        // cancel in the middle of it.
        answer(200, "audio/mpeg", 100);
        choose(12);
        // Idling the main looper runs the screen's posted work, which issues the start of
        // FileDownloader checked below.
        shadowOf(Looper.getMainLooper()).idle();
        // Delivered by hand: settling would wait on the downloader's thread until the download ends
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        system.service(FileDownloader.class).onStartCommand(request, 0, 1);
        long end = System.currentTimeMillis() + 4000;
        // Polls in real time for up to four seconds, idling the main looper every 10 ms so that
        // posted state changes reach the cache, until the download is DOWNLOADING and has written
        // bytes; the cancel then meets a download that is running.
        while (cache.getItem(URI).state != CacheItem.CacheState.DOWNLOADING || cachedFile().length() == 0) {
            assertTrue("download did not start", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Group 13 cancels: the record ends CANCELLED, the partial file is deleted and the row
        // shows nothing downloaded.
        choose(13);
        system.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(URI).state);
        assertFalse(cachedFile().exists());
        assertFalse(rowShowsDownloaded());
    }

    @Test
    public void deleteDownloadRemovesFile() {
        download();
        File file = cachedFile();
        assertTrue(file.exists());
        // Group 19 deletes the download; the file goes away later, so the test waits up to five
        // seconds for it.
        choose(19);
        system.waitFor(() -> !file.exists(), 5000);
        assertFalse(cache.isInCache(URI));
        assertFalse(rowShowsDownloaded());
    }

    @Test
    public void cacheMapSurvivesRestart() {
        download();
        File file = cachedFile();
        AudioCacheService old = cache;
        // The screen closes and the services stop; the registry goes with the process
        controller.pause().stop().destroy();
        system.service(AudioService.class).onDestroy();
        cache.onDestroy();
        system.settle();
        // With the registry empty, the new service can only learn of the download from the saved
        // file.
        AudioCacheService.putCacheMap("Audio594422_cache.dat", null);
        open();
        assertNotSame(old, cache);
        assertTrue(cache.isInCache(URI));
        assertEquals(file, cachedFile());
        assertTrue(rowShowsDownloaded());
    }

    @Test
    public void savingAnotherCacheFileKeepsItsOwnRecords() throws Exception {
        // The map's constructor takes the deletion callback; null is given here because no file is
        // replaced.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("other", CacheItem.CacheState.QUEUED);
        AudioCacheSaver.write(RuntimeEnvironment.getApplication(), "other.dat", other);
        // A SAVE_CACHE request naming other.dat must leave that file's own records in place: the
        // QUEUED state of "other" is still read back afterwards.
        cache.onStartCommand(new Intent("com.mivorio.dev850235.app1034170.AudioCache.action.SAVE_CACHE")
                .putExtra("com.mivorio.dev850235.app1034170.extra.FILENAME", "other.dat"), 0, 1);
        system.settle();
        AudioCacheMap saved = AudioCacheLoader.read(RuntimeEnvironment.getApplication(), "other.dat");
        assertEquals(CacheItem.CacheState.QUEUED, saved.getState("other"));
    }

    @Test
    public void failedDownloadEndsInErrorAndLeavesNoFile() throws Exception {
        // First a 404 with no body, then a 200 carrying text/html; both must end in ERROR and
        // leave the cache directory empty, so neither a failing status nor a wrong content type
        // keeps a file.
        answer(404, "text/plain", 0);
        choose(12);
        system.waitFor(() -> cache.getItem(URI).state == CacheItem.CacheState.ERROR, 5000);
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
        // answer() stops only the media server, so the previous HttpServer is stopped here before
        // the port is bound again.
        answer.stop(0);
        answer(200, "text/html", 2);
        choose(12);
        system.waitFor(() -> cache.getItem(URI).state == CacheItem.CacheState.ERROR, 5000);
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
        assertFalse(cache.isInCache(URI));
        assertFalse(rowShowsDownloaded());
    }

    @Test
    public void cacheMapRules() throws Exception {
        // The directory is a static field, set before the map is made so that temporary paths fall
        // in the app's cache directory.
        AudioCacheMap.directory = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        List<String> deleted = new ArrayList<>();
        // The callback records each deletion as "key path success" for the check further down.
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));

        // getTempPath: in the cache directory, and new at each call
        String first = map.getTempPath("a");
        assertEquals(AudioCacheMap.directory, new File(first).getParent());
        assertNotEquals(first, map.getTempPath("a"));

        // setPath: a new file is not downloaded yet, and the one it replaces is deleted
        new FileOutputStream(first).close();
        // Setting the same path again keeps the downloaded flag, so "a" is still in the cache.
        map.setPath("a", first);
        map.setDownloaded("a", true);
        map.setPath("a", first);
        assertTrue(map.isInCache("a"));
        String second = map.getTempPath("a");
        // Replacing the path with a new one clears the downloaded flag and deletes the old file.
        map.setPath("a", second);
        assertFalse(map.isInCache("a"));
        assertEquals(second, map.getPath("a"));
        assertFalse(new File(first).exists());
        // Only one deletion is recorded: setting the path it already had did not count as a
        // replacement.
        assertEquals(List.of("a " + first + " true"), deleted);

        // Save and load keep the records
        map.setDownloaded("a", true);
        map.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        map.setProgress("a", 1500);
        AudioCacheSaver.write(RuntimeEnvironment.getApplication(), "rules.dat", map);
        AudioCacheMap loaded = AudioCacheLoader.read(RuntimeEnvironment.getApplication(), "rules.dat");
        assertTrue(loaded.isInCache("a"));
        assertEquals(second, loaded.getPath("a"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState("a"));
        assertEquals(1500, loaded.getItem("a").progress);
        // Reading a file that does not exist gives null, not an empty map.
        assertNull(AudioCacheLoader.read(RuntimeEnvironment.getApplication(), "none.dat"));

        // mergeFrom: the other map's records win, but a record without a file only passes on its state
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("a", CacheItem.CacheState.QUEUED);
        // Worked through: "a" keeps its downloaded file from loaded and takes QUEUED from other;
        // "b" takes other's path and other's NONE state, replacing ERROR.
        other.setPath("b", map.getTempPath("b"));
        loaded.setStatus("b", CacheItem.CacheState.ERROR);
        loaded.mergeFrom(other);
        assertTrue(loaded.isInCache("a"));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("a"));
        assertEquals(other.getPath("b"), loaded.getPath("b"));
        assertEquals(CacheItem.CacheState.NONE, loaded.getState("b"));
    }
}
