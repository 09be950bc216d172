package com.mivorio.dev850235.app1034170;

final class Audio594422$17 implements LoadCallback {
    final /* synthetic */ Audio594422 outer$0;
    final /* synthetic */ AudioItem val$track;

    Audio594422$17(Audio594422 audio594422, AudioItem audioItem) {
        this.outer$0 = audio594422;
        this.val$track = audioItem;
    }

    @Override // com.mivorio.dev850235.app1034170.LoadCallback
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.outer$0.removeDialog(3);
        this.outer$0.stopBlinking();
        this.outer$0.trackInfoTitle = this.val$track.title;
        if (trackInfo != null) {
            this.outer$0.trackInfoArtist = trackInfo.artist;
            this.outer$0.trackInfoAlbum = trackInfo.album;
            this.outer$0.trackInfoYear = trackInfo.year;
        } else {
            this.outer$0.trackInfoArtist = "";
            this.outer$0.trackInfoAlbum = "";
            this.outer$0.trackInfoYear = "";
        }
        // Never shown for plain tracks, so it is cleared each time.
        this.outer$0.trackInfoShoutcast = "";
        this.outer$0.trackInfoDescription = this.val$track.description;
        this.outer$0.updateTrackInfo();
        // Set before dialog 2 opens so code reacting to the dialog sees the track info state.
        this.outer$0.showingTrackInfo = true;
        this.outer$0.refreshControls();
        this.outer$0.showDialog(2);
    }
}
