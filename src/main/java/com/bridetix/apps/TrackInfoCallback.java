/*
 * Copies the item's title and description, plus the fetched artist, album and year, into the owner
 * screen's track-info fields. It then removes dialog 3 and shows dialog 2.
 */
package com.bridetix.apps;

/** Audio592611's file track-info callback: fills the info fields and opens the info dialog. */
final class TrackInfoCallback implements DialogCallback {
	TrackInfoCallback (
		Audio592611 audio592611,
		AudioItem audioItem) {
		this.owner = audio592611;
		this.item = audioItem;
	}
	final Audio592611 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Removes the pending dialog first so the info dialog is not shown on top of it.
		owner.removeDialog(3);
		// show title, artist, album, and year
		owner.trackInfoTask = null;
		owner.gettingInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			// A failed read (null) shows blanks rather than leaving the previous track's values in
			// the fields.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// A file has no stream status, so that field is cleared.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The reopened dialog starts at the top, not at the last track's scroll position.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
