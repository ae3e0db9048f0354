/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound type. saveToMediaStore picks the folder and MediaStore flag for that
 * type, openTrack supplies the bytes from an asset or a download, and copy moves them. The
 * resulting uri becomes the default sound, and the outcome goes out through LocalBroadcastManager,
 * so only receivers in this process hear it.
 */
package com.bridetix.apps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore and makes it the device's default sound of that type. Broadcasts RINGTONE_SET, or
 * ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.bridetix.apps.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing type extra means a ringtone. Any type other than notification or alarm is
            // also stored in the ringtone folder.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            Uri uri = saveToMediaStore(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // Both outcomes carry CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the type's shared folder and returns its new MediaStore uri. */
    private Uri saveToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String dir;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                dir = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                dir = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                dir = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
        // The new file is named after the uri's last path segment. An asset "tone.mp3" and a URL
        // ending in "/tone.mp3" both give tone.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (InputStream in = openTrack(item, folder)) {
            // Before Android 10, the file is written straight into the public folder and
            // registered by its DATA path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Any earlier row for the same path is deleted first, so setting the same track
                // again leaves one row, not two.
                resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?",
                        new String[] {file.getAbsolutePath()});
                return checked(resolver.insert(collection, values));
            }
            // From Android 10 on, MediaStore creates the file. The row is inserted with
            // RELATIVE_PATH, and the bytes are then written through its uri.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            Uri uri = checked(resolver.insert(collection, values));
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException | RuntimeException e) {
                // If the copy fails, the inserted row is deleted so no empty sound stays behind,
                // and the error is rethrown.
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        }
    }

    private static Uri checked(Uri uri) throws IOException {
        // insert returns null when the provider adds nothing. Throwing an IOException sends that
        // case down the ERROR path.
        if (uri == null) throw new IOException("MediaStore did not add the sound");
        return uri;
    }

    /** An asset under the playlist folder, or else a remote URL. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the folder. For example, folder "Audio592611/playlist_0"
            // and uri "tone.mp3" open "Audio592611/playlist_0/tone.mp3". A null or empty folder
            // opens the uri as given.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = conn.getResponseCode();
        // Only a 200 response is accepted. Any other code disconnects and fails.
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return conn.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Reads 8 KB at a time until end of stream. Neither stream is closed here, because the
        // callers' try-with-resources close them.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
    }
}
