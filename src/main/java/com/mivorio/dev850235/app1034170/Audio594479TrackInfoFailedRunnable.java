/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev850235.app1034170;

import android.widget.Toast;

final class Audio594479TrackInfoFailedRunnable implements Runnable {

private final Audio594479 owner;

public Audio594479TrackInfoFailedRunnable(Audio594479 owner) {this.owner=owner;}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
