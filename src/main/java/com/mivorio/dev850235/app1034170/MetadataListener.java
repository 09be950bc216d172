package com.mivorio.dev850235.app1034170;

/** Receives a metadata task's outcome, on the main thread. */
interface MetadataListener {
    /** result is ItemResult.empty() for a file (it has no stream status) and null when the lookup failed. */
    void onMetadataLoaded(ItemResult result);
}
