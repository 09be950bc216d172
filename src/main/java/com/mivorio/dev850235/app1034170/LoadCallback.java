package com.mivorio.dev850235.app1034170;

/** Receives an asset track's tags from AssetMetadataTask, on the main thread. */
interface LoadCallback {
    /** info is null when the file's tags could not be read. */
    void onTrackInfoLoaded(TrackInfo info);
}
