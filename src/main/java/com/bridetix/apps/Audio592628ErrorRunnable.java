/*
 * Reports a failed track-info lookup on Audio592628 with a long toast after closing the pending
 * dialog; the owner's track-info fields are left as they were.
 */
package com.bridetix.apps;

import android.widget.Toast;

final class Audio592628ErrorRunnable implements Runnable {
	Audio592628ErrorRunnable(
		Audio592628 audio592628) {
		this.owner = audio592628;
	}
	
	final Audio592628 owner;
	
	@Override
	public final void run() {
		// Removes the pending dialog before reporting failure, so it does not stay on screen.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show(); 
	}

}
