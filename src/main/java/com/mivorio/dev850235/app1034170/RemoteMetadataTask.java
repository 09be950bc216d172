package com.mivorio.dev850235.app1034170;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Looks up a remote (not live) track: opens the file at the URL through MediaMetadataRetriever. A
 * file has no stream status, so a readable one gives ItemResult.empty() and the screen shows the
 * item's own title and description.
 */
final class RemoteMetadataTask extends MetadataTask<String> {

    /** Receives the outcome on the main thread; url is the one the task was given. */
    interface ResultCallback {
        void onResult(String url, ItemResult result);

        void onError(String url, Exception e);
    }

    RemoteMetadataTask(ResultCallback callback) {
        super(callback, null);
    }

    RemoteMetadataTask(MetadataListener listener) {
        super(null, listener);
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        source = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // No extra request headers. An unreadable source makes setDataSource throw a
            // RuntimeException.
            retriever.setDataSource(source, new HashMap<String, String>());
            return ItemResult.empty();
        } catch (RuntimeException e) {
            error = e;
            return null;
        } finally {
            // Runs whether or not the source could be read.
            release(retriever);
        }
    }
}
