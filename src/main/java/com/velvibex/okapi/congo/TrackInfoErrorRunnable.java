/*
 * Closes the track-info progress dialog on the owner activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.velvibex.okapi.congo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio204292 owner;

	TrackInfoErrorRunnable(final Audio204292 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio204292.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
