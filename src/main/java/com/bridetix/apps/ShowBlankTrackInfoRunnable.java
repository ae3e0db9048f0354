package com.bridetix.apps;

/**
 * Shows the info dialog for an item with only its title and description, leaving the other fields
 * empty.
 */
final class ShowBlankTrackInfoRunnable
implements Runnable
{
    final AudioItem item;
    final Audio592614 activity;
    
    ShowBlankTrackInfoRunnable(final Audio592614 activity, final AudioItem item){
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run(){
        //Dialog 3 is the loading dialog, dialog 2 shows the track info.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.updateTrackList();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoYear = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
