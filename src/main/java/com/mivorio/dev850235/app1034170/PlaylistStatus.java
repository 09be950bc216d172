package com.mivorio.dev850235.app1034170;

/**
 * What a playlist manager last did or is doing; stored by name in its shared preferences and sent
 * with its ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
    /**
     * The names are stored in preferences, so a renamed constant would no longer match the stored
     * values.
     */
    UNKNOWN,
    LOADING,
    /** Loaded a file young enough to use. */
    FRESH,
    /** The file was older than the maximum age, so it was not used. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
