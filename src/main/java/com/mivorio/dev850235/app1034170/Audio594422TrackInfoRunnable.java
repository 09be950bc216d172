/*
 * Shows dialog 2 with only an item's own title and description. It removes dialog 3, stops
 * blinking, refreshes the controls and empties artist, album, year and stream status. It then sets
 * showingTrackInfo before showDialog(2) reads it.
 */
package com.mivorio.dev850235.app1034170;

final class Audio594422TrackInfoRunnable implements Runnable {
    final Audio594422 owner;
    final AudioItem item;

    Audio594422TrackInfoRunnable(Audio594422 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        this.owner.refreshControls();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
