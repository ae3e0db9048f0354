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
    public final void onLoaded(final AudioResult result){
        activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onSourceUpdate(String source, final int statusCode){
        // Only codes -3 and -1 record the stream's uri; other codes are dropped.
        switch (statusCode){
            case -3:
            case -1:
                activity.lastBadHtml = source;
                break;
            default:
        }
    }
}
