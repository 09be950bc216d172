/*
 * Closes dialog 3 and stops the lookup, clears artist, album, year and shoutcast, and shows dialog
 * 2 with only the item's title and description.
 */
package com.mivorio.dev850235.app1034170;

final class Audio594485TrackInfoRunnable implements Runnable {
    final Audio594485 activity;
    final AudioItem item;

    Audio594485TrackInfoRunnable(Audio594485 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoLookup();
        this.activity.refreshControls();
        // Unlike the load callback, controls are refreshed before the fields are set and before
        // showingTrackInfo becomes true.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
