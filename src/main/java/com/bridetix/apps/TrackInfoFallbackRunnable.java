/*
 * Shows the track-info dialog using only the AudioItem's own title and description. It makes the
 * same field updates as TrackInfoDialogCallback does for a null TrackInfo, leaving artist, album,
 * year and shoutcast blank and resetting the scroll to 0.
 */
package com.bridetix.apps;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio592632 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio592632 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3 and 2 are Audio592632's private DIALOG_GETTING_TRACK_INFO and DIALOG_TRACK_INFO.
        audio.removeDialog(3);
        audio.mACTrackInfoTask = null;
        audio.mACTrackInfoItem = null;
        audio.mACTrackInfoTitle = this.item.title;
        audio.mACTrackInfoArtist = "";
        audio.mACTrackInfoAlbum = "";
        audio.mACTrackInfoYear = "";
        audio.mACTrackInfoShoutcast = "";
        audio.mACTrackInfoDescription = this.item.description;
        audio.mACTrackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
