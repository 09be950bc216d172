/*
 * Passes download callbacks for one AudioItem to its Audio594479 owner: results go to
 * handleItemResult with that item, and only error codes -1 and -3 record the track URL in
 * owner.lastBadHtml.
 */
package com.mivorio.dev850235.app1034170;

final class Audio594479ItemListener implements PlaylistDownloadTask.ItemListener {

private final AudioItem item;
private final Audio594479 owner;

public Audio594479ItemListener(Audio594479 owner, AudioItem item) {this.owner=owner;this.item=item;}

	@Override
	public final void onItemError(String trackUrl, int code) {
		switch (code) {
			case -1:
			case -3:
				owner.lastBadHtml = trackUrl;
				break;
		}
	}

	@Override
	public final void onItemResult(ItemResult itemResult) {
		owner.handleItemResult(item, itemResult);
	}
	
}
