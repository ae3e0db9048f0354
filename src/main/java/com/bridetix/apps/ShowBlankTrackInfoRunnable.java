package com.bridetix.apps;

/**
 * Shows the info dialog for an item with only its path and details, leaving the other fields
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
        activity.clearTrackLoad();
        activity.refreshList();
        activity.infoPath = this.item.path;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoDetails = this.item.details;
        activity.updateTrackInfo();
        activity.trackInfoRequested = true;
        activity.showDialog(2);
    }
}
