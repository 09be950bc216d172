package com.mivorio.dev850235.app1034170;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, asking for ACCEPT_HEADER and refusing an answer whose
 * type is one of UNACCEPTABLE_MIME_TYPES. Each step goes out as a local broadcast carrying the
 * request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED
 * or ERROR (ERROR_MESSAGE). A download that does not end in DOWNLOADED leaves no file.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.mivorio.dev850235.app1034170.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev850235.app1034170.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev850235.app1034170.extra.";

    // Keys whose CANCEL came in, read by the running download between reads.
    private final Set<String> cancelled =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Requests are handled one at a time, so a CANCEL queued behind the download it means would
     * come too late. It is noted here, on arrival, where the running or queued download sees it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is recorded on arrival and queued like any request, so onHandleIntent later
        // clears a mark that no download used.
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this CANCEL has been handled by now, so a mark still
            // left met none of them and must not stop a later download of the same track.
            cancelled.remove(key);
            // A CANCEL request itself never sends a broadcast.
            return;
        }
        // The mark is consumed, so a CANCEL skips only the next download of this key, not later
        // ones.
        if (cancelled.remove(key)) {
            send(reply("CANCELLED", intent));
            return;
        }
        send(reply("DOWNLOADING", intent));
        // FileOutputStream truncates an existing file at TO_PATH, so an earlier partial download
        // is overwritten.
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        String error = null;
        boolean done = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // This call sends the request, so the Accept header must be set before it.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            if (code != HttpURLConnection.HTTP_OK) {
                error = getString(R.string.download_error_http, code, connection.getResponseMessage());
            } else if (isUnacceptable(type,
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                error = getString(R.string.download_error_type, type);
            } else {
                // getContentLength is -1 when the length is unknown; TOTAL_BYTES then goes out as
                // 0.
                done = copy(connection.getInputStream(), file,
                        Math.max(0, connection.getContentLength()), key, intent);
            }
        } catch (IOException x) {
            error = x.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // Without an error, a download that is not done was cancelled during the copy; an
        // exception during the copy sets error instead.
        if (done) {
            send(reply("DOWNLOADED", intent));
        } else {
            // Any partial file is removed, so only a completed download leaves a file.
            file.delete();
            Intent result = reply(error == null ? "CANCELLED" : "ERROR", intent);
            if (error != null)
                result.putExtra(EXTRA + "ERROR_MESSAGE", error);
            send(result);
        }
    }

    /** The type's parameters (such as charset) do not count. */
    private static boolean isUnacceptable(String type, List<String> unacceptable) {
        // An answer without a Content-Type header is accepted.
        if (type == null)
            return false;
        // For example, "text/html; charset=UTF-8" becomes "text/html".
        String mimeType = type.split(";")[0].trim();
        for (String refused : unacceptable) {
            if (refused.equalsIgnoreCase(mimeType))
                return true;
        }
        return false;
    }

    /**
     * Returns false when the key is cancelled meanwhile. PROGRESS goes out at most four times a
     * second, so the service's notification is not flooded.
     */
    private boolean copy(InputStream in, File file, long total, String key, Intent request)
            throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            long count = 0;
            // With lastReport at 0, the first chunk always sends a PROGRESS report.
            long lastReport = 0;
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // The check comes before the write, so no more bytes are written once the key is
                // cancelled.
                if (cancelled.remove(key))
                    return false;
                out.write(buffer, 0, n);
                count += n;
                long now = System.currentTimeMillis();
                if (now - lastReport >= 250) {
                    lastReport = now;
                    Intent progress = reply("PROGRESS", request);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", count);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progress);
                }
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    private static Intent reply(String what, Intent request) {
        Intent intent = new Intent(BROADCAST + what);
        // Receivers' filters need CATEGORY_DEFAULT, because a filter without this category does
        // not match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back with every report, so the service can tell the cache file
        // and the autoplay intent the download belongs to.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
