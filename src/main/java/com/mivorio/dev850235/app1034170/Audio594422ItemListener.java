package com.mivorio.dev850235.app1034170;

/**
 * Routes per-item download results into the track info view and keeps only certain error bodies.
 */
final class Audio594422ItemListener implements PlaylistDownloadTask.ItemListener {
    final Audio594422 owner;
    final AudioItem item;

    Audio594422ItemListener(Audio594422 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onItemResult(ItemResult info) {
        // Each result goes to the owner with the item this listener was made for, so it stays tied
        // to that item.
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onItemError(String url, int statusCode) {
        // Only codes -3 and -1 (no valid status page) store the URL; other errors leave lastBadHtml as is.
        if (statusCode == -3 || statusCode == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
