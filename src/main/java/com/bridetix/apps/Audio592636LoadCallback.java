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
	public final void onSourceUpdate(String html, int result) {
		// Only results -3 and -1 store the html. Other codes are ignored.
		switch (result) {
			case -3: {
				outer.lastHtml = html;
				break;
			}
			case -1: {
				outer.lastHtml = html;
				break;
			}
		}
	}

}
