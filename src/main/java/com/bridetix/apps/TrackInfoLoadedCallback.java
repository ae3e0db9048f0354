/*
 * Receives fetched track info for the stored item, fills the activity's track-info fields from the
 * item and the info, and shows dialog 2. It clears infoTask and pendingItem, resets the scroll
 * position to the top and sets showingTrackInfo before the dialog appears.
 */
package com.bridetix.apps;

final class TrackInfoLoadedCallback implements DialogCallback {
    final AudioItem item;
    final Audio592614 activity;
    
    TrackInfoLoadedCallback(final Audio592614 activity, final AudioItem item){
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info){
        //Dialog 3 is the loading dialog, dialog 2 shows the track info.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        
        activity.trackInfoTitle = item.title;
        
        // A null info still shows the dialog, with empty year, artist and album.
        if (info != null){
            activity.trackInfoYear = info.year;
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
        } 
        else {
            activity.trackInfoYear = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        // Blank whatever info arrives, since this callback has no shoutcast data.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.updateTrackList();

        activity.showDialog(2);
    }
}
