/*
 * Runs when the owner's asset cannot be opened. It clears the owner's record of the request, fills
 * its track-info fields from the AudioItem alone, and shows the info dialog (2) after removing the
 * pending one (3).
 */
package com.bridetix.apps;

/** Audio592611's fallback when an asset cannot be opened: shows title and description only. */
final class AssetFailureRunnable implements Runnable {
	AssetFailureRunnable (
		Audio592611 audio592611,
		AudioItem audioItem) {
		this.owner = audio592611;
		this.item = audioItem;
	}
	final Audio592611 owner;
	final AudioItem item;

	@Override
	public final void run () {
		// Fallback without track details: only the title and description are shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Blanks rather than nulls, matching the callback used when no track is found.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resets the scroll so the dialog text opens at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
