/*
 * For a failed lookup, closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev850235.app1034170;

import android.widget.Toast;

final class Audio594485TrackInfoFailedRunnable implements Runnable {
    final Audio594485 activity;

    Audio594485TrackInfoFailedRunnable(Audio594485 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
