/*
 * Shows track info for an item without fetched metadata. It closes dialog 3, clears the pending
 * fetch, takes the title and description from the item, leaves the other fields blank, resets the
 * scroll and opens dialog 2.
 */
package com.bridetix.apps;

final class Audio592636ShowInfoRunnable implements Runnable {
	final Audio592636 outer;
	final AudioItem item;
	
	Audio592636ShowInfoRunnable(Audio592636 aActivity, AudioItem aItem) {
		outer = aActivity;
		item = aItem;
	}

	@Override
	public final void run() {
    	outer.removeDialog(3);
		outer.hideRefreshSpinner();
		outer.infoTask = null;
		outer.pendingInfoItem = null;
    	outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

}
