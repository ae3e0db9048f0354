/*
 * Forwards a MetadataFetchTask result to the owner's showTrackInfoDialog, and records the source
 * as lastBadStreamUri when its status page is bad or missing.
 */
package com.bridetix.apps;

final class Audio592628LoadCallback implements MetadataFetchTask.AudioLoadCallback {
	Audio592628LoadCallback (
		Audio592628 audio592628,
		AudioItem audioItem) {
		this.owner = audio592628;
		this.item = audioItem;
	}
	
	final Audio592628 owner;
	final AudioItem item;
	
	@Override
	public final void onLoaded (AudioResult audioResult) {			
		// The item given at construction goes along with the result, so the dialog shows the track
		// the request was made for.
		owner.showTrackInfoDialog(item, audioResult);
	}
	
	@Override
	public final void onSourceUpdate (String source, int statusCode) {
		// Only these two status codes record the source. Any other code leaves lastBadStreamUri
		// unchanged.
		if (statusCode == MetadataFetchTask.BAD_STATUS_PAGE
				|| statusCode == MetadataFetchTask.NO_STATUS_PAGE) {
			owner.lastBadStreamUri = source;
		}
	}	
}
