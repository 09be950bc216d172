/*
 * Fills the owner's track-info fields once a lookup for one AudioItem returns. Title and
 * description come from the item, while artist, album and year come from info or become empty when
 * info is null, and the Shoutcast field is cleared. It closes dialog 3 and stops the lookup, then
 * updates and refreshes before showing dialog 2.
 */
package com.mivorio.dev850235.app1034170;

final class Audio594479LoadCallback implements LoadCallback {

private final Audio594479 owner;
private final AudioItem item;

public Audio594479LoadCallback(Audio594479 owner, AudioItem item) {this.owner=owner;this.item=item;}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshControls();
		owner.showDialog(2);
	}
	
}
