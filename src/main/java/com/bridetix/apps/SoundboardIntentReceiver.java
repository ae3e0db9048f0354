/*
 * Receives broadcasts but takes no action on any of them.
 */
package com.bridetix.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent ) {
    }
}
