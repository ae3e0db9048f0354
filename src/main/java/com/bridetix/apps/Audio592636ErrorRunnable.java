/*
 * Runs when track info cannot be fetched: it closes dialog 3 and shows the
 * unable_to_get_track_info toast.
 */
package com.bridetix.apps;

import android.widget.Toast;

final class Audio592636ErrorRunnable implements Runnable {
	final Audio592636 outer;
	
	Audio592636ErrorRunnable(Audio592636 aActivity) {
		outer = aActivity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
