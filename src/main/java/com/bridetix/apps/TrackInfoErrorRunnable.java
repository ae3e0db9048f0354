/*
 * Dismisses loading dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.bridetix.apps;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
    final Audio592614 activity;
    
    TrackInfoErrorRunnable(final Audio592614 activity){
        this.activity = activity;
    }

    @Override
    public final void run(){
        //Dialog 3 is the loading dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
