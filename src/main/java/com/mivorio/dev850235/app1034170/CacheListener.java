package com.mivorio.dev850235.app1034170;

/** A screen's listener for changes to the cache records of its tracks. */
public interface CacheListener extends MetadataRequest.StatusListener {
}
