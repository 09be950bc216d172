package com.mivorio.dev850235.app1034170;

import java.io.Serializable;

/**
 * What the audio cache knows of one track, kept in AudioCacheMap under the track's URI.
 * Serializable because the map is saved with its items.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed version keeps saved maps loadable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Where a track stands in the cache, and in the player while a screen shows it playing. */
    public enum CacheState {
        /**
         * Java serializes enum constants by name, so reordering is harmless but renaming one
         * breaks loading saved items that hold it.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file's name in the cache directory; AudioCacheMap.getPath gives its full path. */
    public String path = "";
    /** True once the file at path holds the whole download. */
    public boolean downloaded;
    /** The position playback resumes from, in milliseconds. */
    public int progress;

    /** A record of no file and no state, for tracks the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
