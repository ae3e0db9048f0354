/*
 * Forwards a finished metadata fetch to the activity's showTrackInfo, and records the stream
 * source reported with a bad or missing status page in lastBadStreamUri.
 */
package com.bridetix.apps;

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
        // Pairs the result with the item given to the constructor.
        activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onSourceUpdate(String source, final int statusCode){
        // Only a bad or missing status page records the stream's uri; other codes are dropped.
        switch (statusCode){
            case MetadataFetchTask.BAD_STATUS_PAGE:
            case MetadataFetchTask.NO_STATUS_PAGE:
                activity.lastBadStreamUri = source;
                break;
            default:
        }
    }
}
