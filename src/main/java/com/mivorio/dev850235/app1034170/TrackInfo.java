package com.mivorio.dev850235.app1034170;

/** An audio file's own tags; a field is null where the file has no such tag. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /**
     * The tags are stored as given; nothing is defaulted or trimmed.
     */
    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
