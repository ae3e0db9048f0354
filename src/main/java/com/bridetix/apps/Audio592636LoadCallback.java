/*
 * Passes fetch results for one item back to the activity. A loaded result goes to showTrackInfo,
 * and a source reported with a bad or missing status page is kept as lastBadStreamUri.
 */
package com.bridetix.apps;

final class Audio592636LoadCallback implements MetadataFetchTask.AudioLoadCallback {
	final Audio592636 outer;
	final AudioItem item;
	
	Audio592636LoadCallback(Audio592636 aActivity, AudioItem aItem) {
		outer = aActivity;
		item = aItem;
	}

	@Override
	public final void onLoaded(AudioResult ar) {
		outer.showTrackInfo(item, ar);
	}

	@Override
	public final void onSourceUpdate(String source, int statusCode) {
		// Only BAD_STATUS_PAGE and NO_STATUS_PAGE store the source. Other codes are ignored.
		switch (statusCode) {
			case MetadataFetchTask.BAD_STATUS_PAGE: {
				outer.lastBadStreamUri = source;
				break;
			}
			case MetadataFetchTask.NO_STATUS_PAGE: {
				outer.lastBadStreamUri = source;
				break;
			}
		}
	}

}
