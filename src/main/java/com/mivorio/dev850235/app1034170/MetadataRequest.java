package com.mivorio.dev850235.app1034170;

import android.app.PendingIntent;

/**
 * What a client asks of the audio cache (AudioCacheService answers). Every track is named by its
 * URI, the metadata key of its record.
 */
public interface MetadataRequest {

    /** Told of each change to a track's record, with the state the record has after it. */
    interface StatusListener {
        /**
         * metadata is the track's URI.
         */
        void onStatusChanged(String metadata, CacheItem.CacheState state);
    }

    /** Makes the named map file the one the records are read from and written to. */
    void setCurrentFile(String filename);

    /** Merges the records of another map file into the current one, then deletes that file. */
    void requestMerge(String filename);

    /** Downloads the track unless it is cached already; autoplayIntent is sent once it is. */
    boolean startDownload(String metadata, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Unlike startDownload, this takes no overwrite or autoplay choice.
     */
    boolean download(String metadata);

    void cancelDownload(String metadata);

    boolean deleteCachedFile(String metadata);

    CacheItem getItem(String metadata);

    boolean isTracked(String metadata);

    boolean isInCache(String metadata);

    String getPath(String metadata);

    void setProgress(String metadata, int progress);

    /**
     * Each change to a record is reported to StatusListener with the record's new state.
     */
    void setStatus(String metadata, CacheItem.CacheState status);

    /**
     * This flag is kept apart from the status set by setStatus.
     */
    void setDownloaded(String metadata, boolean downloaded);
}
