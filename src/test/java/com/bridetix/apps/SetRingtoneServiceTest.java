/*
 * Runs SetRingtoneService once per test with an audio item, a folder and a sound type, and waits
 * for the local broadcast that reports the outcome. Robolectric's content resolver stands in for
 * the media store, so the first test can capture the written bytes and the inserted row. The
 * second test checks that an unreadable asset produces the error broadcast.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the screens do and returns the broadcast it sends. */
    private Intent setSound(AudioItem item, int type) throws Exception {
        // A one-element array lets the anonymous receiver hand the intent back to this method.
        Intent[] received = new Intent[1];
        IntentFilter filter = new IntentFilter("com.bridetix.apps.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.bridetix.apps.SetRingtoneService.ERROR");
        // A filter must list every category the broadcast carries, so adding DEFAULT lets a
        // broadcast tagged with that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent service = new Intent(app, SetRingtoneService.class);
        service.putExtra("com.bridetix.apps.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.bridetix.apps.SetRingtoneService.AUDIO_FOLDER", "Audio592611/playlist_0");
        service.putExtra("com.bridetix.apps.SetRingtoneService.RINGTONE_TYPE", type);
        // startCommand may return before the result is broadcast, so the wait comes next.
        Robolectric.buildService(SetRingtoneService.class, service).create().startCommand(0, 1);
        // Up to 500 rounds of 10 ms, about 5 s; idling the main looper lets LocalBroadcastManager
        // deliver what it posted there.
        for (int i = 0; i < 500 && received[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The receiver is unregistered before the assertion, so it is removed even when nothing
        // arrived.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertNotNull(received[0]);
        return received[0];
    }

    @Test
    public void assetTrackBecomesTheDefaultSound() throws Exception {
        // Robolectric numbers inserts from 1, so this is the URI the service's first MediaStore
        // insert gets back; registering a stream for it captures what the service writes there.
        Uri stored = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(stored, out);
        AudioItem item = new AudioItem("tone_a.wav", "Tone A", "", AudioItem.Source.ASSET);
        assertEquals("com.bridetix.apps.SetRingtoneService.RINGTONE_SET",
                setSound(item, RingtoneManager.TYPE_NOTIFICATION).getAction());
        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The service must copy the asset under the folder it was passed, here
        // Audio592611/playlist_0/tone_a.wav, byte for byte.
        try (InputStream asset = app.getAssets().open("Audio592611/playlist_0/tone_a.wav")) {
            assertArrayEquals(asset.readAllBytes(), out.toByteArray());
        }
        // For TYPE_NOTIFICATION the first inserted row must point at the notifications directory
        // and be flagged as a notification.
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    }

    @Test
    public void unreadableFileEndsInError() throws Exception {
        AudioItem item = new AudioItem("no_such_song.wav", "Song", "", AudioItem.Source.ASSET);
        Intent result = setSound(item, RingtoneManager.TYPE_ALARM);
        assertEquals("com.bridetix.apps.SetRingtoneService.ERROR", result.getAction());
        assertNotNull(result.getStringExtra("com.bridetix.apps.SetRingtoneService.ERROR_MESSAGE"));
    }
}
