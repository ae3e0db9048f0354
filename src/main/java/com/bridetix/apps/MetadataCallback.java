package com.bridetix.apps;

/** Audio592611's live-stream metadata callback: shows the result, remembers a bad source. */
final class MetadataCallback implements MetadataFetchTask.AudioLoadCallback {
	MetadataCallback (
		Audio592611 audio592611,
		AudioItem audioItem) {
		this.owner = audio592611;
		this.item = audioItem;
	}

	final Audio592611 owner;
	final AudioItem item;

	@Override
	public final void onLoaded (AudioResult audioResult) {
		owner.showTrackInfo(item, audioResult);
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
