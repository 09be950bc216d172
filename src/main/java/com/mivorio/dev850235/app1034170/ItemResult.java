package com.mivorio.dev850235.app1034170;

/**
 * A live stream's status as its server's Shoutcast-style status page (/7.html) gives it: one
 * comma-separated line of current listeners, stream status (1 online, 0 offline), peak listeners,
 * max listeners, unique listeners, bitrate and song title.
 */
final class ItemResult {
    // Screens compare with this instance to tell "no stream info" from a real result.
    private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "");

    /**
     * Values are taken as the server sends them and are not range-checked, so online may be other
     * than 0 or 1.
     */
    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String nowPlaying;

    private ItemResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String nowPlaying) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    static ItemResult empty() {
        return EMPTY;
    }

    /** The song title the server reports; empty when it reports none. */
    String getNowPlaying() {
        return nowPlaying;
    }

    /**
     * Reads a status page; null when it is not one line of six numbers and a title. Shoutcast sends
     * the line inside <html><body>, so tags are dropped first; the title may hold commas itself.
     */
    static ItemResult parse(String page) {
        // Trim comes before split, and the limit of 7 keeps commas inside the title.
        // "<html><body>3,1,10,100,5,128,Artist - Song, Live</body></html>" gives 3, 1, 10, 100, 5,
        // 128 and "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a status line, such as an error page.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Spaces around a number are allowed. Any field that is not an integer makes the whole
            // page unreadable.
            return new ItemResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
