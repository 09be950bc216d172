package com.mivorio.dev850235.app1034170;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen, the track the player is on, and how play moves on (repeat, shuffle).
 * <p/>
 * A screen's tracks come from four string arrays matched by position:
 * R.array.&lt;Screen&gt;_track_files, _track_titles, _track_descriptions and _track_types.
 * <ul>
 * <li>types: "asset" (a file in the APK's assets), "remote" (a file at an http URL, which the cache
 * service can download) or "live" (a live stream at an http URL, with a Shoutcast-style status
 * page beside it).
 * <li>files: for "asset" the file name relative to the playlist folder, the screen's
 * "&lt;Screen&gt;/playlist_1034170_850235_&lt;id&gt;" in the assets; otherwise the URL.
 * <li>titles and descriptions: what the list shows.
 * </ul>
 * A "remote" or "live" entry whose URL path ends in .m3u or .pls is a remote playlist: the screen
 * is then expandable, and PlaylistExpander fetches the playlist and puts its entries in the entry's
 * place, each of the entry's type, titled from the playlist (else the entry's title) and with the
 * entry's description.
 */
public class Playlist {

    /**
     * OFF stops after a completed last track. ONE_TRACK replays a completed track. ALL_TRACKS
     * wraps both ways.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** AUTOMATIC: built by the app from the screen's track arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. COMPLETED: the track played to its end, so
     * ONE_TRACK repeats it and OFF stops after the last track.
     */
    public enum PlaylistAdvanceReason {
        MANUAL, COMPLETED
    }

    /** One Random for all playlists, so shuffles of lists built at once still differ. */
    private static Random random = new Random();

    /** The screen's class name: isSameAs tells the screen's list from another screen's by it. */
    public String id;
    /** The asset folder that asset track uris are relative to. */
    public String folder;
    public String artist;
    public String album;
    public String genre;
    public String artwork;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    // Stopped until a service takes the list: the screens save it when they pause.
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader.readPlaylist. Playlist itself has
     * no method that adds or removes tracks.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A loaded index is not checked against the item count. getItem then returns null for an index
     * out of range.
     */
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode: order[n] is the index of the n-th track to play. */
    private int[] order;

    /**
     * True when an entry of the arrays is a remote playlist (see the class comment), so the
     * screen's list has to be expanded by fetching it.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Arrays of different lengths: entries past the shorter one are ignored.
        for (int i = 0; i < files.length && i < types.length; i++) {
            // An asset entry is never a remote playlist, even one named .m3u.
            if (!"asset".equals(types[i]) && isRemotePlaylist(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRemotePlaylist(String url) {
        // Lower case and no query, so "radio.PLS?sid=1" becomes "radio.pls" and counts.
        String path = url.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /** Starts a new random sequence for the shuffles that follow. */
    public static void resetRandom() {
        random = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The item the player is on, or null when there is none. */
    public AudioItem getItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** A track picked out of the play order starts a new shuffled round with it (see ensureOrder). */
    public void setCurrentIndex(int index) {
        // Setting the same index keeps the order. Only a move to another track starts a new
        // shuffled round on the next advance or previous.
        if (index != currentIndex) {
            order = null;
        }
        currentIndex = index;
    }

    /** True when index is the track the player is on, the one pause and stop act on. */
    public boolean isPlayableAt(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when a track appears twice.
            if (items.get(i).isSameTrackAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same screen's playlist, though perhaps another copy or another expansion of it. */
    public boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even this playlist itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same places. */
    public boolean hasSameTracks(Playlist other) {
        // Only tracks are compared; id, modes and current index are not.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrackAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same screen's playlist with the same tracks. */
    public boolean matches(Playlist other) {
        return isSameAs(other) && hasSameTracks(other);
    }

    /**
     * Makes a new play order for SHUFFLE mode. The track the player is on goes first, so the
     * shuffle neither skips nor repeats it.
     */
    public void shuffle() {
        int size = items.size();
        order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        // Fisher–Yates: j runs from 0 to i inclusive, so every order is equally likely.
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Moves the current track to position 0. Order [2,0,3,1] with currentIndex 3 becomes
        // [3,0,2,1]. With currentIndex -1 nothing moves.
        for (int i = 0; i < size; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** Where index stands in the play order; -1 for no track. */
    private int orderPosition(int index) {
        // In SEQUENTIAL the play order is the index order. Index -1 passes through, so advance
        // starts at position 0. In SHUFFLE, order must already be set (ensureOrder).
        if (shuffleMode != PlaylistShuffleMode.SHUFFLE || index < 0) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // An index missing from order, such as one beyond the list, gives -1, so advance starts at
        // position 0.
        return -1;
    }

    /** The track index at a place in the play order. */
    private int orderIndex(int position) {
        // In SHUFFLE, order must be set and position must be in 0..size-1.
        return shuffleMode == PlaylistShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** A list changed since the last shuffle (loaded, expanded) gets a new order. */
    private void ensureOrder() {
        // The length check catches a list whose size changed since the last shuffle.
        if (shuffleMode == PlaylistShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
            shuffle();
        }
    }

    /**
     * Moves to the next track in the play order. At the end a MANUAL move or ALL_TRACKS wraps to
     * the start; a COMPLETED track with OFF stops there and returns false. ONE_TRACK keeps a
     * COMPLETED track. Returns false when there is no track to play.
     */
    public boolean advance(PlaylistAdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only a COMPLETED track; MANUAL moves on. With no current track it
        // falls through and picks the first.
        if (reason == PlaylistAdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        ensureOrder();
        // currentIndex -1 gives position 0, the first track of the play order.
        int position = orderPosition(currentIndex) + 1;
        // With 5 tracks, the track at position 4 gives position 5, which wraps to 0 unless a
        // COMPLETED track plays with OFF.
        if (position >= items.size()) {
            if (reason == PlaylistAdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                // currentIndex is left alone, so the last track stays selected.
                return false;
            }
            position = 0;
        }
        currentIndex = orderIndex(position);
        return true;
    }

    /**
     * Moves to the previous track in the play order; before the first it wraps to the last with
     * ALL_TRACKS and stays on the first otherwise. Returns false when the list is empty.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        ensureOrder();
        // From position 0, or with no current track (-1 gives -2), this goes below 0.
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) {
            // With 5 tracks, ALL_TRACKS goes to position 4.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = orderIndex(position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays. An expander made for a screen (from a context) is
     * given the folder, modes and id by the screen; the playlist manager makes one from the id and
     * folder of the playlist it expands. addTracks fetches the remote playlists among the entries
     * on the calling thread, so the manager runs it on its worker thread; cancel stops it.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until addTracks, RUNNING while it works, then DONE, FAILED or CANCELLED. cancel
         * may set CANCELLED from any state.
         */
        private enum ExpandState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public String id;
        /** The asset folder, which becomes the playlist's folder. */
        public String relativePath;
        public PlaylistSource source;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String artist;
        public String album;
        public String genre;
        public String artwork;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Read by the worker thread and written by cancel on the main thread, so both fields are
         * volatile.
         */
        private volatile ExpandState state = ExpandState.PENDING;
        private volatile HttpURLConnection connection;

        /** The playlist of the screen context: its class name is the id. */
        public PlaylistExpander(Context context) {
            // The class name, so each build for the same screen class gets the same id.
            id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            relativePath = folder;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                          int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** The arrays are matched by position; a remote playlist entry is replaced by its entries. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // A cancel before this call leaves CANCELLED, and the loop adds nothing.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Stops at the first failed fetch or at a cancel. Tracks added so far stay, but build
            // then returns null. titles, descriptions and types must be at least as long as files.
            for (int i = 0; i < files.length && state == ExpandState.RUNNING; i++) {
                // Locale.ROOT, so "live" is "LIVE" in every locale; a Turkish locale would
                // otherwise give a dotted I. A type that names no StreamInfo constant throws
                // IllegalArgumentException out of addTracks.
                AudioItem.StreamInfo info = AudioItem.StreamInfo.valueOf(types[i].toUpperCase(Locale.ROOT));
                if (info != AudioItem.StreamInfo.ASSET && isRemotePlaylist(files[i])) {
                    try {
                        fetch(files[i], titles[i], descriptions[i], info);
                    } catch (IOException | RuntimeException e) {
                        // cancel drops the connection from another thread: a JDK HttpURLConnection
                        // then fails with a RuntimeException (its client gone), not an IOException.
                        e.printStackTrace();
                        // Only RUNNING becomes FAILED, so a cancel that caused the error stays
                        // CANCELLED.
                        if (state == ExpandState.RUNNING) {
                            state = ExpandState.FAILED;
                        }
                    }
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], info));
                }
            }
            if (state == ExpandState.RUNNING) {
                state = ExpandState.DONE;
            }
            return this;
        }

        /** Reads an m3u (#EXTINF titles) or pls (FileN/TitleN) playlist into items. */
        private void fetch(String url, String title, String description, AudioItem.StreamInfo info)
                throws IOException {
            URL base = new URL(url);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            // Published before getResponseCode, which can block, so cancel can drop it.
            connection = c;
            try {
                int code = c.getResponseCode();
                // Any status but 200 fails the whole expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                // The kind is chosen by the URL path; anything not .pls is read as m3u.
                boolean pls = base.getPath().toLowerCase(Locale.ROOT).endsWith(".pls");
                // Keyed by N, so entries come out in number order whatever order the lines had.
                // "File2=b", "File1=a", "Title1=A" gives a titled A, then b with the entry's
                // title.
                TreeMap<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
                String entryTitle = null;
                String line;
                // A cancel ends the loop at the next line. A read already blocked is ended by
                // cancel's disconnect.
                while (state == ExpandState.RUNNING && (line = in.readLine()) != null) {
                    line = line.trim();
                    if (pls) {
                        // FileN=, TitleN= (the other keys and the [playlist] header say nothing)
                        int eq = line.indexOf('=');
                        // A line without '=', or starting with it, gets an empty key and is
                        // skipped.
                        String key = eq > 0 ? line.substring(0, eq).toLowerCase(Locale.ROOT) : "";
                        if (key.matches("(file|title)\\d+")) {
                            // "file10" gives 10. Digits beyond int range throw
                            // NumberFormatException, which fails the expansion.
                            Integer n = Integer.valueOf(key.replaceAll("\\D", ""));
                            String[] entry = plsEntries.get(n);
                            if (entry == null) {
                                entry = new String[2];
                                plsEntries.put(n, entry);
                            }
                            // Only the first '=' splits, so a URL with '=' in its query stays
                            // whole.
                            entry[key.startsWith("file") ? 0 : 1] = line.substring(eq + 1).trim();
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:123,Artist - Song" gives "Artist - Song". It titles only the
                        // next URL line.
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries are relative to the playlist's URL.
                        items.add(new AudioItem(entryTitle != null ? entryTitle : title, description,
                                new URL(base, line).toString(), info));
                        // So a title is never carried to a later entry that has no #EXTINF line.
                        entryTitle = null;
                    }
                }
                // pls entries are added only once the whole file has been read. A TitleN without a
                // FileN is dropped.
                for (String[] entry : plsEntries.values()) {
                    if (entry[0] != null) {
                        // A malformed entry throws MalformedURLException, an IOException, and the
                        // expansion fails.
                        items.add(new AudioItem(entry[1] != null ? entry[1] : title, description,
                                new URL(base, entry[0]).toString(), info));
                    }
                }
            } finally {
                // Cleared before disconnect, so a later cancel does not touch a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /** Null when the expansion failed or was cancelled. */
        public Playlist build() {
            // PENDING and RUNNING still build, from the items gathered so far; before addTracks
            // the playlist is empty.
            if (state == ExpandState.FAILED || state == ExpandState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = relativePath;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            // The new playlist's currentIndex stays -1 until one is chosen.
            playlist.items.addAll(items);
            return playlist;
        }

        /** Called from the main thread; dropping the connection ends a fetch blocked in a read. */
        public void cancel() {
            // Set before disconnect, so the worker, woken by the failed read, sees CANCELLED and
            // does not mark FAILED.
            state = ExpandState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpandState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpandState.RUNNING;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files folder with the time it was written, and
     * reads it back: load opens and parses the file (its timestamp then tells the manager whether
     * it is stale), readPlaylist makes the playlist. The manager sets state to CANCELLED from the
     * main thread to stop a load.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Written by the manager on the main thread while load reads it on another thread.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file, IOException for an unreadable one. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled beforehand stays CANCELLED and reads nothing, so json stays null.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            try {
                // openFileInput throws FileNotFoundException for a missing file; it is caught
                // below as an IOException, and state becomes FAILED.
                Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                StringBuilder text = new StringBuilder();
                try {
                    char[] buffer = new char[4096];
                    int n;
                    // Stops at end of input (-1) or as soon as state leaves RUNNING.
                    while (state == LoadState.RUNNING && (n = in.read(buffer)) > 0) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load leaves json null, so readPlaylist must not follow it.
                if (state == LoadState.RUNNING) {
                    json = new JSONObject(text.toString());
                    // A file without a timestamp fails here as a JSONException, rethrown with the
                    // file name.
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** The playlist of the file that load read. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Needs json from a completed load. A NullPointerException from a null json is not
            // caught here.
            try {
                Playlist p = new Playlist();
                // save writes no key for a null field, and optString with a null fallback reads
                // the missing key back as null.
                p.id = json.optString("id", null);
                p.folder = json.optString("folder", null);
                p.artist = json.optString("artist", null);
                p.album = json.optString("album", null);
                p.genre = json.optString("genre", null);
                p.artwork = json.optString("artwork", null);
                // source is optional and stays null when absent.
                if (json.has("source")) {
                    p.source = PlaylistSource.valueOf(json.getString("source"));
                }
                // repeatMode, shuffleMode, items, streamInfo and currentIndex are required. A
                // missing key or unknown name ends in an IOException.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("title", null),
                            t.optString("description", null), t.optString("uri", null),
                            AudioItem.StreamInfo.valueOf(t.getString("streamInfo")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    item.genre = t.optString("genre", null);
                    item.language = t.optString("language", null);
                    p.items.add(item);
                }
                // Not checked against the number of items read.
                p.currentIndex = json.getInt("currentIndex");
                // DONE only from RUNNING. A cancel during the read stays CANCELLED, though the
                // playlist is still returned.
                if (state == LoadState.RUNNING) {
                    state = LoadState.DONE;
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e.getMessage(), e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Set unconditionally, so save runs even on a loader marked CANCELLED.
            state = LoadState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // Milliseconds since the epoch; load reads it back into timestamp.
                o.put("timestamp", System.currentTimeMillis());
                // playerState and the shuffle order are not written. A loaded list is Stopped and
                // makes a new shuffle on its first move.
                o.put("id", playlist.id);
                o.put("folder", playlist.folder);
                o.put("artist", playlist.artist);
                o.put("album", playlist.album);
                o.put("genre", playlist.genre);
                o.put("artwork", playlist.artwork);
                o.put("source", playlist.source != null ? playlist.source.name() : null);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("uri", item.uri);
                    t.put("streamInfo", item.streamInfo.name());
                    t.put("album", item.album);
                    t.put("artist", item.artist);
                    t.put("year", item.year);
                    t.put("genre", item.genre);
                    t.put("language", item.language);
                    tracks.put(t);
                }
                o.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // UTF-8, matching the reader in load.
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e.getMessage(), e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }
}
