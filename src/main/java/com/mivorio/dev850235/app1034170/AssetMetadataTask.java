package com.mivorio.dev850235.app1034170;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags (artist, album, year) through MediaMetadataRetriever from the
 * asset's file descriptor, which it closes. A LoadCallback gets the tags; the stream-info
 * callbacks get ItemResult.empty(), as a file has no stream status.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final LoadCallback loadCallback;
    private TrackInfo trackInfo;

    /**
     * Each constructor sets one receiver. When loadCallback is set, it takes the result instead of
     * the base class.
     */
    AssetMetadataTask(RemoteMetadataTask.ResultCallback callback) {
        super(callback, null);
        loadCallback = null;
    }

    AssetMetadataTask(MetadataListener listener) {
        super(null, listener);
        loadCallback = null;
    }

    AssetMetadataTask(LoadCallback loadCallback) {
        super(null, null);
        this.loadCallback = loadCallback;
    }

    @Override
    protected ItemResult doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the read to this asset within the file the descriptor points
            // into.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // The tags travel in trackInfo; the value returned on success is always empty.
            return ItemResult.empty();
        } catch (RuntimeException e) {
            // On failure trackInfo stays null, so a LoadCallback receives null.
            error = e;
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // The descriptor is gone either way
            }
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        if (loadCallback != null) {
            loadCallback.onTrackInfoLoaded(trackInfo);
        } else {
            super.onPostExecute(result);
        }
    }
}
