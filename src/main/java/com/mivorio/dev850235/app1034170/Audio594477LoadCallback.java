/*
 * Shows the tags an asset lookup read for one item on the owning Audio594477 screen. It removes
 * dialog 3, calls resetTimeBlink, and copies the item's title and description and the artist,
 * album and year into the owner's trackInfo fields. A null TrackInfo, which AssetMetadataTask
 * passes when reading failed, gives empty strings. It then updates the views, refreshes the
 * playback UI and shows dialog 2.
 */
package com.mivorio.dev850235.app1034170;

final class Audio594477LoadCallback implements LoadCallback {
    final Audio594477 owner;
    final AudioItem item;

    Audio594477LoadCallback(Audio594477 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTimeBlink();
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
        this.owner.updateTrackInfoViews();
        // Set before refreshPlaybackUi and dialog 2 so both see the track info state active.
        this.owner.showingTrackInfo = true;
        this.owner.refreshPlaybackUi();
        this.owner.showDialog(2);
    }
}
