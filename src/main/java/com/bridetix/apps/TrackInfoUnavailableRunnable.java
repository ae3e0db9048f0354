/*
 * Ends a track-info request that has nothing to show: it removes dialog 3 and shows a long toast.
 */
package com.bridetix.apps;

import android.widget.Toast;

/** Audio592611's end of a track-info request with no item: drops the progress dialog and says so. */
final class TrackInfoUnavailableRunnable implements Runnable {
	TrackInfoUnavailableRunnable(
		Audio592611 audio592611) {
		this.owner = audio592611;
	}

	final Audio592611 owner;

	@Override
	public final void run() {
		// Removes the pending dialog before reporting failure, so it does not stay on screen.
		owner.removeDialog(3);
		// The owner screen serves as the toast's Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
