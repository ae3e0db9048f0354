package com.bridetix.apps;

/**
 * Shows the info dialog with only the title and description; every other field is cleared.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio592632 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio592632 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.restoreRequestedOrientation();
        // Orientation is locked before showDialog(2), the same order used in
        // TrackInfoDialogCallback.
        audio.lockPortraitOrientation();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.createTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
