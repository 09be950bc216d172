/*
 * Shows the tags an asset lookup read for one item on the owning Audio594422 screen. It removes
 * dialog 3, stops blinking, and copies the item's title and description and the artist, album and
 * year into the owner's trackInfo fields. A null TrackInfo, which AssetMetadataTask passes when
 * reading failed, gives empty strings. It then sets showingTrackInfo, refreshes the controls and
 * shows dialog 2.
 */
package com.mivorio.dev850235.app1034170;

final class Audio594422LoadCallback implements LoadCallback {
    final Audio594422 owner;
    final AudioItem item;

    Audio594422LoadCallback(Audio594422 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.refreshControls();
        this.owner.showDialog(2);
    }
}
