/*
 * Closes the progress dialog on the given Audio592632 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.bridetix.apps;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio592632 audio;

    TrackInfoFailedRunnable(Audio592632 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // 3 is Audio592632's private DIALOG_GETTING_TRACK_INFO, the progress dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
