package com.mivorio.dev850235.app1034170;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: when the item's URL is an .m3u or .pls playlist it is fetched
 * for the stream's URL, then the stream server's Shoutcast-style status page /7.html is read (one
 * line: current listeners, status 1 online / 0 offline, peak, max and unique listeners, bitrate,
 * song title).
 */
final class PlaylistDownloadTask extends MetadataTask<String> {
    // Error codes for ItemListener.onItemError. -1 and -3 mean the server has no valid status
    // page, so asking again is pointless; -2 may pass.
    private static final int NO_STATUS_PAGE = -1;
    private static final int UNREACHABLE = -2;
    private static final int BAD_STATUS_LINE = -3;

    /** Receives the outcome on the main thread. */
    interface ItemListener {
        /** The lookup of url (the one the task was given) failed; code is -1, -2 or -3. */
        void onItemError(String url, int code);

        /** Follows every lookup, after onItemError; result is null when the lookup failed. */
        void onItemResult(ItemResult result);
    }

    private final ItemListener itemListener;
    /**
     * Stays 0 after a lookup that succeeds; only fail sets it.
     */
    private int code;

    PlaylistDownloadTask(RemoteMetadataTask.ResultCallback callback) {
        super(callback, null);
        itemListener = null;
    }

    PlaylistDownloadTask(MetadataListener listener) {
        super(null, listener);
        itemListener = null;
    }

    PlaylistDownloadTask(ItemListener itemListener) {
        super(null, null);
        this.itemListener = itemListener;
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        // Kept so the outcome can name the URL the task was given.
        source = urls[0];
        try {
            URL stream = new URL(source);
            // Lowercased so that ".M3U" or ".PLS" also counts as a playlist. An .m3u8 is read like
            // an .m3u.
            String path = stream.getPath().toLowerCase();
            if (path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls")) {
                String playlist = fetch(stream);
                // A playlist fetch that gets no 200 answer also ends as UNREACHABLE.
                stream = playlist != null ? findStream(stream, playlist, path.endsWith(".pls")) : null;
                if (stream == null) {
                    return fail(UNREACHABLE, new IOException("No stream in " + source));
                }
            }
            // Same protocol, host and port as the stream, with the path replaced. A port of -1,
            // from a URL without one, keeps the protocol's default port.
            String page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
            if (page == null) {
                return fail(NO_STATUS_PAGE, new IOException("No status page for " + stream));
            }
            ItemResult result = ItemResult.parse(page);
            // parse gives null for text that is not a status line.
            return result != null ? result : fail(BAD_STATUS_LINE, new IOException("Not a status line: " + page));
        } catch (IOException e) {
            // A malformed URL is an IOException too, so it is reported as UNREACHABLE.
            return fail(UNREACHABLE, e);
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        // Tasks built with a callback or a MetadataListener report through MetadataTask.
        if (itemListener == null) {
            super.onPostExecute(result);
            return;
        }
        // The error goes first, so the screen has noted a bad status page before it shows the info.
        if (code != 0) {
            // A code of 0 means the lookup succeeded.
            itemListener.onItemError(source, code);
        }
        itemListener.onItemResult(result);
    }

    /**
     * Records the error code and the exception, and returns null, which becomes the task's result.
     */
    private ItemResult fail(int code, Exception e) {
        this.code = code;
        error = e;
        return null;
    }

    /** The first entry of an .m3u (a line not starting with '#') or .pls (a FileN= line); null if none. */
    private static URL findStream(URL base, String playlist, boolean pls) throws IOException {
        // fetch ends every line with '\n', so this split gives back the original lines.
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (pls) {
                int equals = line.indexOf('=');
                // Case-insensitive, so "file1=" matches as well as "File1=". For "File1=a.mp3" the
                // entry is "a.mp3".
                if (line.regionMatches(true, 0, "File", 0, 4) && equals > 0) {
                    return new URL(base, line.substring(equals + 1).trim());
                }
            } else if (line.length() > 0 && !line.startsWith("#")) {
                // A relative entry is resolved against the playlist's own URL.
                return new URL(base, line);
            }
        }
        return null;
    }

    /** The page's text, or null when the server answers other than 200 OK. */
    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Shoutcast servers send their pages only to browsers; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            // readLine drops line ends; each line gets a '\n' back.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line).append('\n');
            }
            reader.close();
            return text.toString();
        } finally {
            // Runs on every outcome, including an answer other than 200.
            connection.disconnect();
        }
    }
}
