/*
 * Fills the activity's track-info fields for one item when the fetch returns. It uses the fetched
 * artist, album and year, or blanks when trackInfo is null, then clears the pending fetch and
 * replaces dialog 3 with dialog 2.
 */
package com.bridetix.apps;

final class Audio592636DialogCallback implements DialogCallback {
	final Audio592636 outer;
	final AudioItem item;
	
	Audio592636DialogCallback(Audio592636 aActivity, AudioItem aItem) {
		outer = aActivity;
		item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		
        outer.hideRefreshSpinner();
    	// Title and description always come from the item, whatever trackInfo holds.
    	outer.trackInfoTitle = item.title;

    	if (trackInfo != null) {
    		outer.trackInfoArtist = trackInfo.artist;
    		outer.trackInfoAlbum = trackInfo.album;
    		outer.trackInfoYear = trackInfo.year;
    	} else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
    	}
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Clears the finished fetch once the fields are set, just before showing dialog 2, which
        // fills its views from them.
        outer.infoTask = null;
        outer.pendingInfoItem = null;
        outer.showDialog(2);
	}

}
