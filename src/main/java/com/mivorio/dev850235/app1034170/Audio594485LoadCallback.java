/*
 * When a lookup completes, closes dialog 3 and stops the lookup. It copies the title and
 * description from the item and the artist, album and year from the result, then updates the
 * activity and shows dialog 2.
 */
package com.mivorio.dev850235.app1034170;

final class Audio594485LoadCallback implements LoadCallback {
    final Audio594485 activity;
    final AudioItem item;

    Audio594485LoadCallback(Audio594485 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoLookup();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year blank; shoutcast is
        // always cleared.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshControls();
        this.activity.showDialog(2);
    }
}
