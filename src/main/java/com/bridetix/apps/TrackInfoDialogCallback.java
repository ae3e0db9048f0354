package com.bridetix.apps;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio592632 audio;
    final AudioItem item;

    TrackInfoDialogCallback(Audio592632 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * With null info, artist, album and year are blank, so the dialog still shows the title and
     * description.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.restoreRequestedOrientation();
        audio.trackInfoTitle = this.item.title;
        if(null != trackInfo) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // All fields must be set before this call, which builds the view from them.
        audio.createTrackInfo();
        audio.showingTrackInfo = true;
        audio.lockPortraitOrientation();
        audio.showDialog(2);
    }
}
