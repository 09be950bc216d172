package com.mivorio.dev850235.app1034170;

final class Audio594422$18 implements Runnable {
    final /* synthetic */ Audio594422 outer$0;
    final /* synthetic */ AudioItem val$track;

    Audio594422$18(Audio594422 audio594422, AudioItem audioItem) {
        this.outer$0 = audio594422;
        this.val$track = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer$0.removeDialog(3);
        this.outer$0.stopBlinking();
        this.outer$0.refreshControls();
        this.outer$0.trackInfoTitle = this.val$track.title;
        this.outer$0.trackInfoArtist = "";
        this.outer$0.trackInfoAlbum = "";
        this.outer$0.trackInfoYear = "";
        this.outer$0.trackInfoShoutcast = "";
        this.outer$0.trackInfoDescription = this.val$track.description;
        this.outer$0.updateTrackInfo();
        this.outer$0.showingTrackInfo = true;
        this.outer$0.showDialog(2);
    }
}
