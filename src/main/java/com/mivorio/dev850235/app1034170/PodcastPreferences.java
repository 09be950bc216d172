package com.mivorio.dev850235.app1034170;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** How remote tracks are taken; STREAM until a setting says otherwise. */
    public static StreamType getStreamType(Context context) {
        // valueOf throws IllegalArgumentException unless the stored value is exactly a StreamType
        // name.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
