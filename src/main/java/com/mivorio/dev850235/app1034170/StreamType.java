package com.mivorio.dev850235.app1034170;

/**
 * How the screens take a podcast's remote tracks, as PodcastPreferences stores it: STREAM plays
 * them from the network while they download.
 */
public enum StreamType {
    /**
     * The only mode, so every remote track streams while it downloads.
     */
    STREAM
}
