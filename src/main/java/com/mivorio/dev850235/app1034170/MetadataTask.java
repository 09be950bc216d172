package com.mivorio.dev850235.app1034170;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups a screen starts from its progress dialog: the lookup runs off the
 * main thread and its outcome goes to the screen's callback on the main thread. A cancelled task
 * (the progress dialog was cancelled, or the screen went away) calls back nothing.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ItemResult> {
    private final RemoteMetadataTask.ResultCallback callback;
    private final MetadataListener listener;
    /** The URL the lookup was given; null for an asset. */
    String source;
    /** Why the lookup failed; null when it did not. */
    Exception error;

    MetadataTask(RemoteMetadataTask.ResultCallback callback, MetadataListener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    /**
     * AsyncTask calls onCancelled instead of this for a cancelled task. That is why a cancelled
     * lookup calls back nothing.
     */
    @Override
    protected void onPostExecute(ItemResult result) {
        // A callback takes priority: when both are set, only the callback hears.
        if (callback != null) {
            if (error != null) {
                callback.onError(source, error);
            } else {
                callback.onResult(source, result);
            }
        } else if (listener != null) {
            // The listener is not given error; a failure reaches it only through result.
            listener.onMetadataLoaded(result);
        }
    }

    /**
     * release is declared to throw IOException; the retriever is finished with either way.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free
        }
    }
}
