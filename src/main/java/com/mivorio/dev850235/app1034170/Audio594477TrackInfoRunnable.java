/*
 * Shows dialog 2 with only an item's own title and description. It removes dialog 3, resets the
 * time blink, refreshes the playback UI, empties artist, album, year and stream status, and
 * updates the views. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev850235.app1034170;

final class Audio594477TrackInfoRunnable implements Runnable {
    final Audio594477 owner;
    final AudioItem item;

    Audio594477TrackInfoRunnable(Audio594477 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTimeBlink();
        this.owner.refreshPlaybackUi();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
