/*
 * Receives the track info for an Audio592628 item, copies it into the owner's fields, and shows
 * the info dialog.
 */
package com.bridetix.apps;

final class Audio592628DialogCallback implements DialogCallback {
	Audio592628DialogCallback (
		Audio592628 audio592628,
		AudioItem audioItem) {
		this.owner = audio592628;
		this.item = audioItem;
	}
	final Audio592628 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Removes the pending dialog first so the info dialog is not shown on top of it.
		owner.removeDialog(3);
		// show title, artist, album, and year
		owner.pendingItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null track, as when the tags could not be read, leaves artist, album and year blank
		// rather than null; the shoutcast field is always blank on this path.
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before the dialog is shown, so the owner knows track info is on screen while the
		// dialog is created.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
