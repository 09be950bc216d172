package com.mivorio.dev850235.app1034170;

/**
 * Receives the Shoutcast info result for an item and passes it to the activity.
 */
final class Audio594485$16 implements PlaylistDownloadTask.ItemListener {
    final Audio594485 activity;
    final AudioItem item;

    Audio594485$16(Audio594485 audio594485, AudioItem audioItem) {
        this.activity = audio594485;
        this.item = audioItem;
    }

    @Override
    public final void onItemResult(ItemResult info) {
        this.activity.handleItemResult(this.item, info);
    }

    @Override
    public final void onItemError(String message, int code) {
        // Only error codes -3 and -1 keep the message as lastBadHtml; other errors are ignored.
        if(code == -3 || code == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
