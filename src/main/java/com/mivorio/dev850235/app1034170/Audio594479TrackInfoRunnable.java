/*
 * Shows track info for one AudioItem without lookup data. It closes dialog 3, stops the lookup,
 * fills title and description from the item, leaves all other fields empty and shows dialog 2.
 * Unlike Audio594479LoadCallback, it calls refreshControls before setting the fields.
 */
package com.mivorio.dev850235.app1034170;

final class Audio594479TrackInfoRunnable implements Runnable {

private final AudioItem item;
private final Audio594479 owner;

public Audio594479TrackInfoRunnable(Audio594479 owner, AudioItem item) {this.owner=owner;this.item=item;}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
    	owner.refreshControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
