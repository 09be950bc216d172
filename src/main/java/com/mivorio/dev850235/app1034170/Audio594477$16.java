package com.mivorio.dev850235.app1034170;

/**
 * Routes per-item download results into the track info view and keeps only certain error bodies.
 */
final class Audio594477$16 implements PlaylistDownloadTask.ItemListener {
    final /* synthetic */ Audio594477 outer$0;
    final /* synthetic */ AudioItem val$track;

    Audio594477$16(Audio594477 audio594477, AudioItem audioItem) {
        this.outer$0 = audio594477;
        this.val$track = audioItem;
    }

    @Override // com.mivorio.dev850235.app1034170.PlaylistDownloadTask.ItemListener
    public final void onItemResult(ItemResult info) {
        this.outer$0.showTrackInfo(this.val$track, info);
    }

    @Override // com.mivorio.dev850235.app1034170.PlaylistDownloadTask.ItemListener
    public final void onItemError(String url, int statusCode) {
        // Only codes -3 and -1 (no valid status page) store the URL; other errors leave lastBadHtml as is.
        if (statusCode == -3 || statusCode == -1) {
            this.outer$0.lastBadHtml = url;
        }
    }
}
