/*
 * Posted when a track info lookup fails: it removes the owner's dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev850235.app1034170;

import android.widget.Toast;

final class Audio594477TrackInfoFailedRunnable implements Runnable {
    final Audio594477 owner;

    Audio594477TrackInfoFailedRunnable(Audio594477 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
