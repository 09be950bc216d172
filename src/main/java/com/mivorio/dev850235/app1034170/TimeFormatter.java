package com.mivorio.dev850235.app1034170;

import java.util.Locale;

/** Formats a playback time in milliseconds the way the screens show it. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** 75000 gives "1:15"; an hour or more adds the hours, so 3725000 gives "1:02:05". */
    static String format(int millis) {
        // Negative times clamp to 0:00, and the division drops the milliseconds, so 59999 shows
        // 0:59.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at the hour: 3725 seconds gives 62 minutes, shown as 2.
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
