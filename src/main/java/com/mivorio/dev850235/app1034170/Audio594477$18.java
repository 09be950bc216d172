package com.mivorio.dev850235.app1034170;

final class Audio594477$18 implements Runnable {
    final /* synthetic */ Audio594477 outer$0;
    final /* synthetic */ AudioItem val$track;

    Audio594477$18(Audio594477 audio594477, AudioItem audioItem) {
        this.outer$0 = audio594477;
        this.val$track = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer$0.removeDialog(3);
        this.outer$0.resetTimeBlink();
        this.outer$0.refreshPlaybackUi();
        this.outer$0.trackInfoTitle = this.val$track.title;
        this.outer$0.trackInfoArtist = "";
        this.outer$0.trackInfoAlbum = "";
        this.outer$0.trackInfoYear = "";
        this.outer$0.trackInfoShoutcast = "";
        this.outer$0.trackInfoDescription = this.val$track.description;
        this.outer$0.updateTrackInfoViews();
        this.outer$0.showingTrackInfo = true;
        this.outer$0.showDialog(2);
    }
}
