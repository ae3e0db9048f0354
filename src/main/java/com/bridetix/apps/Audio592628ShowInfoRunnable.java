/*
 * Shows Audio592628's info dialog for an item without fetched tags: it closes the pending dialog,
 * clears pendingItem and trackInfoTask, and fills only the title and description.
 */
package com.bridetix.apps;

final class Audio592628ShowInfoRunnable implements Runnable {
	Audio592628ShowInfoRunnable (
		Audio592628 audio592628,
		AudioItem audioItem) {
		this.owner = audio592628;
		this.item = audioItem;
	}
	final Audio592628 owner;
	final AudioItem item;
	
	@Override
	public final void run () {
		// Fallback without track details: only the title and description are shown.
		owner.removeDialog(3);
		// show title, artist, album, and year
		owner.pendingItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// Blanks rather than nulls, matching the callback used when no track is found.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resets the scroll so the dialog text starts from the top each time it is shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
