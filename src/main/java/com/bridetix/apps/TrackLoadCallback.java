package com.bridetix.apps;

/**
 * Forwards metadata results for one item to the activity.
 */
final class TrackLoadCallback
implements MetadataFetchTask.AudioLoadCallback
{
    final AudioItem item;
    final Audio592614 activity;
    
    TrackLoadCallback(final Audio592614 activity, final AudioItem item){
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final AudioResult successResult){
        activity.showTrackInfo(this.item, successResult);
    }

    @Override
    public final void onSourceUpdate(String errorMessage, final int messageIndex){
        // Only indexes -3 and -1 keep their message; other errors are dropped.
        switch (messageIndex){
            case -3:
            case -1:
                activity.lastBadHtml = errorMessage;
                break;
            default:
        }
    }
}
