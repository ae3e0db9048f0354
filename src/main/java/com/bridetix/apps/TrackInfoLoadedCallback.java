package com.bridetix.apps;

/**
 * Fills the activity's track info fields for one item, then shows the info dialog.
 */
final class TrackInfoLoadedCallback implements MetadataCallback {
    final AudioItem item;
    final Audio592614 activity;
    
    TrackInfoLoadedCallback(final Audio592614 activity, final AudioItem item){
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo info){
        //Dialog 3 is the loading dialog, dialog 2 shows the track info.
        activity.removeDialog(3);
        activity.clearTrackLoad();
        
        activity.infoPath = item.path;
        
        // A null info still shows the dialog, with empty title, artist and album.
        if (info != null){
            activity.infoTitle = info.title;
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
        } 
        else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        // The comment is always blank; details come from the item, not from info.
        activity.infoComment = "";
        activity.infoDetails = item.details;
        
        activity.updateTrackInfo();
        activity.trackInfoRequested = true;
        activity.refreshList();

        activity.showDialog(2);
    }
}
