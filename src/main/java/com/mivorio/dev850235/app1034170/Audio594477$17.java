package com.mivorio.dev850235.app1034170;

final class Audio594477$17 implements LoadCallback {
    final /* synthetic */ Audio594477 outer$0;
    final /* synthetic */ AudioItem val$track;

    Audio594477$17(Audio594477 audio594477, AudioItem audioItem) {
        this.outer$0 = audio594477;
        this.val$track = audioItem;
    }

    @Override // com.mivorio.dev850235.app1034170.LoadCallback
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.outer$0.removeDialog(3);
        this.outer$0.resetTimeBlink();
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
        this.outer$0.updateTrackInfoViews();
        // Set before refreshPlaybackUi and dialog 2 so both see the track info state active.
        this.outer$0.showingTrackInfo = true;
        this.outer$0.refreshPlaybackUi();
        this.outer$0.showDialog(2);
    }
}
