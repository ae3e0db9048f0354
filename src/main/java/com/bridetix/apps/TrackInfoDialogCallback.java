/*
 * Fills the track-info fields of an Audio592632 from a fetched TrackInfo and the AudioItem it was
 * requested for, then clears the pending lookup and swaps the progress dialog for the track-info
 * dialog.
 */
package com.bridetix.apps;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio592632 audio;
    final AudioItem item;

    TrackInfoDialogCallback(Audio592632 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // 3 and 2 are Audio592632's private DIALOG_GETTING_TRACK_INFO and DIALOG_TRACK_INFO.
        audio.removeDialog(3);
        audio.mACTrackInfoTask = null;
        audio.mACTrackInfoItem = null;
        audio.mACTrackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings; title and description
        // always come from the item.
        if(null != trackInfo) {
            audio.mACTrackInfoArtist = trackInfo.artist;
            audio.mACTrackInfoAlbum = trackInfo.album;
            audio.mACTrackInfoYear = trackInfo.year;
        } else {
            audio.mACTrackInfoArtist = "";
            audio.mACTrackInfoAlbum = "";
            audio.mACTrackInfoYear = "";
        }
        audio.mACTrackInfoShoutcast = "";
        audio.mACTrackInfoDescription = this.item.description;
        audio.mACTrackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
