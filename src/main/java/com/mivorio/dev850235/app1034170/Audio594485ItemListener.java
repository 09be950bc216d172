package com.mivorio.dev850235.app1034170;

/**
 * Receives the Shoutcast info result for an item and passes it to the activity.
 */
final class Audio594485ItemListener implements PlaylistDownloadTask.ItemListener {
    /**
     * The item is fixed when the lookup starts, so a result arrives paired with the item it was
     * asked for, whatever plays by then.
     */
    final Audio594485 activity;
    final AudioItem item;

    Audio594485ItemListener(Audio594485 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onItemResult(ItemResult info) {
        this.activity.handleItemResult(this.item, info);
    }

    @Override
    public final void onItemError(String url, int code) {
        // Only error codes -3 and -1 keep the URL as lastBadHtml; other errors are ignored.
        if(code == -3 || code == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
