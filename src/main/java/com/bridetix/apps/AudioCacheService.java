/*
 * Keeps one AudioCacheMap as the current cache of audio tracks keyed by URI, and hands the slow
 * work to other services through intents: FileDownloader for downloads, AudioCacheLoader and
 * AudioCacheSaver for reading and writing cache files, and AudioCacheUpdater for recording
 * downloads in a cache file that is not current. Their results come back as local broadcasts to
 * four inner receivers, registered in onCreate, which update the map, the pending-download set and
 * the active download count, and then re-broadcast AudioCache events. A foreground notification
 * runs while downloads are counted, and when the count drops to zero a save starts if the last
 * change is newer than the last confirmed save. A static registry maps cache filenames to maps,
 * and loadingFilename and savingFilename decide which asynchronous results are accepted.
 */
package com.bridetix.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager
{
    /**
     * The size argument given to every AudioCacheMap this service creates, also returned by
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static and shared by every instance of the service, so it outlives onDestroy; it stays null
     * until the first registerCacheMap call with a non-empty name, and is a ConcurrentHashMap
     * after that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs of downloads this service is still tracking; each removal site sets it back to null
     * once it is empty, and addPendingDownload recreates it, so null means none are pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download started in downloadFile and lowered once per tracked download that
     * finishes, is cancelled or fails; it is clamped at zero, and reaching zero triggers the save
     * check and removes the foreground notification.
     */
    private int activeDownloadCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every event this service sends and every receiver it registers goes through
     * this in-process manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the file the loader was last started for, or empty; a second loadFile for the same
     * name is dropped, and CANCELLED, FILE_NOT_FOUND and ERROR results for any other name are
     * ignored.
     */
    private String loadingFilename;
    /**
     * Name of the file the saver is writing, or empty; saver results for other names are ignored,
     * and startSave refuses a second save of this same name.
     */
    private String savingFilename;
    /**
     * File to load once the running save ends; the saver receiver loads and empties it on saved,
     * cancelled and error outcomes alike, and loadFile empties it when it starts that same name.
     */
    private String queuedFilename;
    /**
     * Name of the cache file cacheMap belongs to; empty until the first selectCache, which then
     * adopts the map built so far instead of replacing it.
     */
    private String currentFilename;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds. hasPendingChanges is true while
     * the last change is newer than the last confirmed save. savingTime is the millisecond the last
     * save started, and becomes lastSaveTime once it is confirmed. A change is stamped at least one
     * millisecond after it, so a change made while that save is in flight, even in the millisecond
     * it started, still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingTime;
    /**
     * Optional outside listener; cacheStatusListener forwards each status change to it after
     * broadcasting.
     */
    private CacheManager.StatusListener statusListener;
    /**
     * Given to every map this service creates or adopts, it turns the map's delete outcome into a
     * DELETED event or into an error event whose message names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the object, before onCreate runs; onCreate attaches cacheStatusListener to it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
    /**
     * Attached to the current map; every status change stamps lastChangeTime through changeTime,
     * so the next hasPendingChanges check sees it, then sends STATUS_CHANGE with the state name
     * and key, and finally calls statusListener when one is set.
     */
    private CacheManager.StatusListener cacheStatusListener = new CacheManager.StatusListener() {
        @Override
        public void setItemStatus(String key, CacheItem.CacheState status) {
            // Track cache change time:
            lastChangeTime = changeTime();
            // Broadcast status change:
            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.setItemStatus(key, status);
            }
        }
    };


    /**
     * Empty strings rather than null, so the equals and length checks in selectCache and the
     * receivers work before any cache is chosen; loadingFilename and savingFilename become empty
     * only when onCreate registers their receivers.
     */
    public AudioCacheService() {
        currentFilename = "";
        queuedFilename = "";
    }


    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }


    /**
     * Every download uses the same notification id, so each call replaces the one foreground
     * notification rather than adding another, while the count grows by one per call.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * A null or empty filename is ignored; a null map removes the entry, and a second put for the
     * same name replaces the earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }


    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }


    /**
     * Stores a true flag under "notfound_" plus the filename in the private preferences file
     * "AudioCacheService"; apply writes it in the background, and mergeCacheFile skips any name
     * carrying this flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Reads the flag written by markNotFound; a null or empty name, or a name never marked, gives
     * false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }


    /**
     * Built once and reused, so each setContentText or setProgress call changes the shared builder
     * and carries into later notifications unless overwritten, which is why downloadFile resets
     * the text to empty; the channel id matches the channel onCreate creates on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }


    /**
     * An ArraySet keeps one entry per key, so a key added by both downloadFile and the DOWNLOADING
     * event is removed by a single completion.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }


    /**
     * Null-safe on both the set and the key, so it can be called before any download and with a
     * missing extra.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }


    /**
     * Only the outcome for savingFilename is acted on, so a late result from an earlier save is
     * ignored; each of the three outcomes clears savingFilename and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime takes the start time of the save, not the time it was
                    // confirmed: a save started at 4000 and a change at that same millisecond
                    // stamped 4001 by changeTime leave hasPendingChanges true, so that change is
                    // saved again later.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    // Clear saving filename:
                    savingFilename = "";
                    // Load any pending file cache:
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadFile empties queuedFilename itself when it starts this name; if that
                        // name is already loading, loadFile does nothing and the next line still
                        // drops the queue entry.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime alone, so every change it would have
                    // written still counts as pending.
                    broadcastCancelled(filename);
                    // Clear saving filename:
                    savingFilename = "";
                    // Load any pending file cache:
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Sends the generic error with an empty FILE and, like a cancellation, keeps
                    // the unsaved changes pending.
                    broadcastError();
                    // Clear saving filename:
                    savingFilename = "";
                    // Load any pending file cache:
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }


    /**
     * SAVED carries only the filename; listeners learn of a confirmed save through this event.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Skips a null or empty name, a null map, or a name that is already saving; that request is
     * dropped, not queued. The map is registered under the name before the saver starts, and
     * savingTime records the start so the SAVED handler can confirm exactly the changes made up to
     * this point.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.example.player.extra.FILENAME", filename);
            savingFilename = filename;
            // Taken before the saver starts, so any change during the save is stamped later than
            // this and stays pending after the save is confirmed.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Writes the current map under whatever name is given, so a SAVE_CACHE request with another
     * filename also registers the current map under that name.
     */
    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }


    /**
     * Saves only under currentFilename; when that is empty, startSave does nothing and, since
     * lastSaveTime is unchanged, the changes stay pending for a later check.
     */
    private void saveCacheIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }


    /**
     * Registers the map before saving, so the map stays registered for a later selectCache even
     * when startSave skips because this name is already being saved.
     */
    private void saveCurrent() {
        registerCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }


    /**
     * If no map is registered for the name, the file is loaded asynchronously and meanwhile the
     * current map stays with merge set (its entries are merged into the loaded map), or else a
     * fresh empty map becomes current. If a map is registered, this service's listeners are
     * attached to it, and with merge set the previous current map is folded into it before it
     * replaces cacheMap. currentFilename is updated last.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cm = getCacheMap(filename);
        if (cm == null) {
            // With merge set, the current map is kept and reused under the new name, so entries
            // added before the file loads are kept; without merge, an empty map is used until the
            // loader reports back.
            cacheMap = merge && cacheMap != null ? cacheMap : new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            cacheMap.statusListener = cacheStatusListener;
            // The LOADED handler for the current file calls this method again with merge set and
            // folds the current map into whatever map is registered under this name by then,
            // unless it is this same map.
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            // Both listeners are attached so the adopted map's status changes are stamped,
            // broadcast and forwarded like those of a map created here.
            cm.mapListener = mapListener;
            cm.statusListener = cacheStatusListener;
            // The identity check keeps a map from being merged into itself when a name is selected
            // again.
            if (merge && cacheMap != null && cm != cacheMap) {
                cm.mergeFrom(cacheMap);
            }
            cacheMap = cm;
        }
        currentFilename = filename;
    }


    /**
     * Ignores a null or empty name; a request for the name already in loadingFilename is dropped
     * until a loader result clears it, while a different name takes over loadingFilename so that
     * results for the earlier one are then ignored.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // If queued, it isn't anymore...
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }


    /**
     * Sent when downloadFile finds the file already downloaded and present on disk, with the same
     * FROM_URI and TO_PATH extras as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", key);
        intent.putExtra("com.example.player.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastDownloaded(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", key);
        intent.putExtra("com.example.player.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastDeleted(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", key);
        intent.putExtra("com.example.player.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage, which
     * names the key and carries a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Used when a delete fails, with the message built from the unable_to_delete_file string and
     * the path.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.player.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent for a merged file, for the current file and for a loaded non-current file alike;
     * listeners tell them apart only by FILENAME.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * LOADED has three cases: a merge-and-delete load, a load of the current file, and a load of
     * the file in loadingFilename that is no longer current; the other outcomes are acted on only
     * for loadingFilename, except that a missing merge file is marked as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge load of the current file is ignored, and so is one whose map is not
                    // registered, in which case the file is neither deleted nor marked.
                    if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cm = getCacheMap(filename);
                            if (cm != null) {
                                if (cm != null) {
                                    cm.mapListener = mapListener;
                                    cm.statusListener = cacheStatusListener;
                                    // The direction is reversed from what the name of the branch
                                    // suggests: the current map is merged into the loaded one,
                                    // which then becomes cacheMap under the current name, with
                                    // this service's listeners attached.
                                    if (cm != cacheMap && cacheMap != null) {
                                        cm.mergeFrom(cacheMap);
                                    }
                                    cacheMap = cm;
                                    // Registered under the current name so a later selectCache
                                    // back to this name finds the merged map rather than the one
                                    // it replaced.
                                    registerCacheMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the same place the name is looked up by name
                                // elsewhere.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    });
                                    // The delete runs in the background and its outcome is
                                    // ignored; the not-found mark below keeps the name from being
                                    // merged again even if the file stays.
                                    deleteTask.execute(path);
                                }
                                // Mark so that this file isn't merged again:
                                markNotFound(AudioCacheService.this, filename);
                                // This is a merge, so this cache map is no longer needed:
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Dropping the entry stops a later selectCache of the merged
                                    // name from adopting the map that is now current. The stamp
                                    // below makes hasPendingChanges true, so the merged entries
                                    // are written under currentFilename at the next save check.
                                    cacheMaps.remove(filename);
                                }
                                // Track cache change time:
                                lastChangeTime = changeTime();
                                // Complete load:
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // With merge set, setCurrentFile folds the map in use during the load, and
                        // any changes made to it meanwhile, into the map registered under this
                        // name. This branch does not check loadingFilename, so it also applies a
                        // load of the current file that another request has since superseded.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Track cache change time:
                        lastChangeTime = changeTime();
                        // Notify loaded:
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        // A file that is not current stays registered for a later selectCache.
                        broadcastLoaded(filename);
                        // Only this branch and the current-file branch clear loadingFilename after
                        // a LOADED result; the merge branch leaves it alone, since merge loads
                        // never set it.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A cancelled load of any other name is ignored, so an earlier superseded request
                // cannot clear the newer one.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // For a missing merge file, the mark lets mergeCacheFile skip the name in future;
                // a missing regular file leaves the current map as it is and reports the generic
                // error.
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    // Mark so that we can avoid trying to load next time:
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A failed merge load is neither marked nor reported, so a later mergeCacheFile
                // for the same name tries again.
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    // Nothing...
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Broadcast receiver used by AudioCacheService to monitor AudioCacheUpdater operations.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All three outcomes share the same end steps for a key still pending here: remove it
            // from pendingDownloads, lower the count, and save and drop the foreground
            // notification when the count reaches zero.
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.example.player.extra.PATH");
                    // Only downloads this service still tracks as pending are autoplayed, reported
                    // and counted here; FileDownloaderReceiver already delivered any other one.
                    if (isPendingDownload(key) && intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Nothing we can do...
                            }
                        }
                    }
                    // Checked again after the autoplay step; a key that FileDownloaderReceiver has
                    // already removed is neither reported nor counted a second time.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filepath);
                        // The clamp keeps a surplus completion from driving the count below zero;
                        // at zero the save check runs before stopForeground(true) removes the
                        // notification.
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // If no active downloads, save new state:
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update for a pending key finishes that download with no
                    // DOWNLOADED event.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // If no active downloads, save new state:
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update only finishes the pending key; no error event is sent from
                    // here.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // If no active downloads, save new state:
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Broadcast receiver used by AudioCacheService to monitor FileDownloader operations.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // AUDIO_CACHE_FILENAME is the currentFilename in effect when downloadFile or
            // cancelDownload sent the request, so isCurrent turns false once another cache file
            // has been selected.
            String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // If current cache list, or if in cache already get path and broadcast start of download...
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        String filepath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        cacheMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // A key already added by downloadFile stays as one entry; this also tracks
                        // keys whose download was requested for an earlier cache file but which
                        // the current map holds.
                        addPendingDownload(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.player.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.example.player.extra.TO_PATH", filepath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // For a non-current file, both blocks can run: the first updates the current map when
            // it also holds the key, and the second records the download in that other cache file.
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // If current cache list, or if in cache already, mark as downloaded and broadcast...
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        String filepath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // The flag set here is cleared by deleteItemFile when the file is removed
                        // again.
                        cacheMap.setItemFlag(uri, true);
                        cacheMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Nothing we can do...
                                }
                            }
                        }
                        // Decided before the key is removed, since isPendingDownload is false
                        // afterwards. Removing it here also means the later AudioCacheUpdater
                        // SAVED result for this key is not autoplayed or counted a second time.
                        boolean decrementDownloads = isCurrent || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filepath);
                        if (decrementDownloads) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // If no active downloads, save new state:
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Without this, a download requested for a cache file that is no longer
                    // current would be recorded only in memory, or not at all.
                    if (!isCurrent) {
                        String filepath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // Update the non-current cache file directly and not just the cache map...
                        if (filename != null && !filename.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && filepath != null && !filepath.isEmpty()) {
                            // Copies every extra from the downloader event, including AUTOPLAY and
                            // AUTOPLAY_INTENT, then sets the three the updater is given here.
                            Intent updateIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.example.player.extra.KEY", uri);
                            updateIntent.putExtra("com.example.player.extra.PATH", filepath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        } 
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Updates only for downloads tied to the current file or a key the current map
                    // holds; casting to int keeps the byte counts exact only while they fit in an
                    // int.
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        String text = "";
                        if (filepath != null) {
                            // Shows only the file name: "/cache/audio/track.mp3" gives
                            // "track.mp3", a path with only backslashes is split on the last one,
                            // a path with neither separator is shown whole, and a null path gives
                            // empty text.
                            int pathIndex = filepath.lastIndexOf('/');
                            if (pathIndex < 0) {
                                pathIndex = filepath.lastIndexOf('\\');
                            }
                            if (pathIndex >= 0) {
                                text = filepath.substring(pathIndex+1);
                            }
                            else {
                                text = filepath;
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(text).setProgress((int)total, (int)progress, false).build();
                        // Uses the foreground notification's id, so the progress updates that one
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // If current cache list, or if in cache already, mark as cancelled...
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        // The state is set for any key the current map holds, but the download is
                        // counted down only for the current file or a key that is still pending.
                        cacheMap.setItemStatus(uri, CacheItem.CacheState.CANCELLED);
                    }
                    // If visible download or pending, post cancellation:
                    if (isCurrent || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // If no active downloads, save new state:
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The item state changes before the error event, so listeners to STATUS_CHANGE
                    // see ERROR first.
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        cacheMap.setItemStatus(uri, CacheItem.CacheState.ERROR);
                        // If custom error message, broadcast:
                        String error = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        // A non-empty custom message is sent in the ERROR_MESSAGE extra, with the
                        // uri as FILE. Otherwise the generic error, with an empty FILE, is sent.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.example.player.extra.FILE", uri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    // If visible download or pending, post error:
                    if (isCurrent || isPendingDownload(uri)) {
                        // The same end steps as a cancellation; without them a failed download
                        // would keep the count above zero and the notification in place.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // If no active downloads, save new state:
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns true when the key is already pending, when it is already cached, or when a download
     * started; it returns false for a null map, a null or empty key, or when caching is disabled.
     */
    public boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
        if (isPendingDownload(key)) {
            // Assume we are already (and will continue) to download this key somewhere in the pipeline...
            return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            // Check if already in cache...
            if (!overwrite && cacheMap.isDownloaded(key)) {
                String filepath = cacheMap.getFilePath(key);
                File file = new File(filepath);
                if (file.exists()) {
                    cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, filepath);
                    if (autoplay && intent != null) {
                        try {
                            intent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // Nothing we can do...
                        }
                    }
                    return true;
                }
            }
            // If cache not enabled, don't attempt a download...
            if (CachePreferences.isCacheEnabled()) {
                cacheMap.setItemStatus(key, CacheItem.CacheState.QUEUED);
                // mkdirs leaves an existing directory as it is and its result is not checked; a
                // failure shows up only when the downloader writes.
                File file = new File(cacheMap.getCacheDirectory());
                file.mkdirs();
                String path = cacheMap.getTempFilePath(key);
                // TO_PATH below is read back from the map after this temp path is stored for the
                // key.
                cacheMap.setItemPath(key, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.player.extra.FROM_URI", key);
                downloadIntent.putExtra("com.example.player.extra.TO_PATH", cacheMap.getFilePath(key));
                downloadIntent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                // Lets each downloader event be matched to the cache file that was current at
                // request time, which is how isCurrent is decided in FileDownloaderReceiver.
                downloadIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", intent);
                }
                // No need to overwrite, we already checked...
                downloadIntent.putExtra("com.example.player.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // The downloader is told to reject a response of this type.
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises before the download starts, so each completion, cancellation or
                // error for a current or pending key can lower it again.
                startForegroundNotification(notification);
                startService(downloadIntent);
                // Add to pending downloads list:
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }


    /**
     * A new LocalBinder wrapping this instance is returned for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }


    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Sets the shared AudioCacheMap.cacheDir, creates the low-importance "audio_cache" channel on
     * API 26 and above, and registers the four receivers; each is guarded by a null check so a
     * receiver is registered at most once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Static, so it applies to every AudioCacheMap, not just the ones this service creates.
        AudioCacheMap.cacheDir = getCacheDir();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel on SDK 26 and above:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String channelId = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensures a usable map that is not the shared EMPTY instance before the status listener is
        // attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Broadcast manager to listen for download completion:
        if (downloaderReceiver == null) {
            // The DOWNLOADING, PROGRESS, CANCELLED and ERROR actions are added to the same filter,
            // so one receiver sees the whole life of each download.
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Broadcast manager to listen for cache save completion:
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Emptied when the receiver is registered, so no earlier save result is accepted
                // by this instance.
                savingFilename = "";
            }
        }
        // Broadcast manager to listen for cache load completion:
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Broadcast manager to listen for cache updates of non-current cache files:
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    /**
     * Receivers are removed first so no result arrives after teardown, then any unsaved change is
     * saved; that save starts a separate service and is not confirmed here.
     */
    @Override
    public void onDestroy() {
        // Unregistered before cacheMap is cleared, so no download event can reach a null map.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Service is shutting down so lets make sure cache updates are applied...
        saveCacheIfChanged();
        // Clear any listeners:
        if (cacheMap != null) {
            // The current map's status changes no longer reach this instance after it is
            // destroyed.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // The maps of earlier cache files stay registered, and this service set both listeners on
        // each of them:
        if (cacheMaps != null) {
            for (AudioCacheMap cm : cacheMaps.values()) {
                // Compared by identity, so maps that carry some other instance's listener are left
                // alone.
                if (cm.statusListener == cacheStatusListener) {
                    cm.statusListener = null;
                    cm.mapListener = null;
                }
            }
        }
        // After this, the public getters return their empty defaults and the setters do nothing.
        cacheMap = null;
        super.onDestroy();
    }


    /**
     * Only the default handling runs; no cache is freed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Actions are matched by exact string; START and SET_ITEM only start the service.
     * START_NOT_STICKY tells the system not to recreate the service after killing it unless new
     * start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.player.AudioCache.action.START")) { }
        else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // An empty name falls back to currentFilename; if that is empty too, saveCache ignores
            // the request.
            if (filename == null || filename.length() == 0) {
                // Save current cache by default if no value passed
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save happens only while hasPendingChanges is true;
            // otherwise it runs unconditionally, subject to the checks in startSave.
            if (intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false)) {
                if (hasPendingChanges()) {
                    saveCache(filename);
                }
            }
            else {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                // Load current cache by default if no value passed
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            // The result of downloadFile is ignored; a rejected download produces no event here.
            downloadFile(uri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            deleteItemFile(uri);
        }
        // Returned for every action, including any that match none of the branches.
        return START_NOT_STICKY;
    }


    /**
     * Example: a status change at 5000 after a confirmed save that started at 4000 gives true. Both
     * are 0 after creation, which gives false, so nothing is saved until a change is recorded.
     */
    private boolean hasPendingChanges() { return lastChangeTime > lastSaveTime; }

    /** Now, but at least one millisecond after the start of the last save. */
    private long changeTime() { return Math.max(System.currentTimeMillis(), savingTime + 1); }


    /**
     * Needs a non-null name. Re-selecting the current name does nothing; when no cache was chosen
     * yet the map in use is adopted with merge, otherwise the current map is registered and saved
     * before switching without merge.
     */
    public void selectCache(String filename) {
        // Example: with "a" current, selecting "b" registers and saves the map for "a", then
        // adopts the map registered as "b", or starts with an empty map and loads "b".
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                else if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                // Saving before the switch keeps the old file's changes on disk, since
                // hasPendingChanges tracks only the current map.
                saveCurrent();
            }
            // Also reached when cacheMap is null after onDestroy, in which case nothing is saved
            // first.
            setCurrentFile(filename, false);
        }
    }


    /**
     * Updates the audio position of the cache entry with the given key.
     *
     * @param key       Entry key, url of audio track
     * @param position  New position of track
     */
    public void setItemValue(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setItemValue(key, position);
        }
    }


    /**
     * Updates the audio position and state of the cache entry with the given key.
     *
     * @param key       Entry key, url of audio track
     * @param position  New position of track
     * @param status    New state of track
     */
    public void setItemValueAndStatus(String key, int position, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemValueAndStatus(key, position, status);
        }
    }


    /**
     * Like the other setters, this does nothing once onDestroy has cleared cacheMap.
     */
    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }


    /**
     * Sets the same flag that the DOWNLOADED handler sets and deleteItemFile clears.
     */
    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(key, flag);
        }
    }


    /**
     * Loads the given cache file to merge it into the current cache and delete it.
     *
     * @param filename  Cache file name
     */
    public void mergeCacheFile(String filename) {
        // Needs a non-null name; the loader result is handled in the MERGE_AND_DELETE branch of
        // AudioCacheLoaderReceiver, and loadingFilename is not touched, so a merge can run
        // alongside a regular load.
        if (filename.length() > 0) {
            // A name marked not found is skipped here, and so is the current name, since the
            // loader receiver would not merge the current file into itself.
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    // Load cache file to merge and delete:
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.example.player.extra.FILENAME", filename);
                    intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }


    /**
     * Returns the directory where downloaded files are stored.
     */
    public String getCacheDirectory() {
        // Empty when there is no map, so callers cannot tell that case from an empty directory
        // setting.
        return (cacheMap != null ? cacheMap.getCacheDirectory() : "");
    }


    /**
     * Returns true if the given key is found.
     *
     * @param key       Entry key, url of audio track
     */
    public boolean hasItem(String key) {
        return (cacheMap != null ? cacheMap.hasItem(key) : false);
    }


    /**
     * Returns the cache item for the given key.
     *
     * @param key          Entry key, url of audio track
     */
    public CacheItem getCacheItem(String key) {
        // Never returns null from here: with no map it gives a new empty item.
        return (cacheMap != null ? cacheMap.getCacheItem(key) : CacheItem.createEmpty());
    }


    /**
     * Gets file path for a cache entry with the given key
     *
     * @param key   Entry key, url of audio track
     */
    public String getFilePath(String key) {
        return (cacheMap != null ? cacheMap.getFilePath(key) : "");
    }


    /**
     * Returns the cache name for the cache entry with the given key.
     *
     * @param key   Entry key, url of audio track
     */
    public String getCacheName(String key) {
        return (cacheMap != null ? cacheMap.getCacheName(key) : "");
    }


    /**
     * Returns true if the file with the given key is downloaded.
     *
     * @param key   Entry key, url of audio track
     */
    public boolean isDownloaded(String key) {
        return (cacheMap != null ? cacheMap.isDownloaded(key) : false);
    }


    /**
     * Downloads the file with the given key...
     *
     * @param key   Entry key, url of audio track
     */
    public boolean startDownload(String key) {
        // A plain download with no autoplay and no overwrite; an already cached file only gets an
        // ALREADY_IN_CACHE event.
        return downloadFile(key, false, false, null);
    }


    /**
     * Cancels a queued or running download of the file with the given key.
     *
     * @param key   Entry key, url of audio track
     */
    public void cancelDownload(String key) {
        // Only a QUEUED or DOWNLOADING item sends a cancel; the count and state then change when a
        // FileDownloader CANCELLED event arrives.
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cacheMap.getItemStatus(key);
            // Items in any other state are left alone, so cancelling a finished or failed download
            // does nothing.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.example.player.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.example.player.extra.FROM_URI", key);
                downloadIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(downloadIntent);
            }
        }
    }


    /**
     * Deletes the downloaded file with the given key and marks its cache entry as not downloaded.
     *
     * @param key   Entry key, url of audio track
     */
    public boolean deleteItemFile(String key) {
        // Returns true as soon as the preconditions hold, before the delete finishes and even when
        // the stored path is empty; the outcome comes later as DELETED or an error event.
        if (cacheMap != null && key != null && key.length() > 0 && CachePreferences.isCacheEnabled()
                && cacheMap.isDownloaded(key)) {
            final String uri = key;
            final String path = cacheMap.getFilePath(key);
            // The result goes to the map the delete started on, which stays set after onDestroy.
            final AudioCacheMap cm = cacheMap;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                cm.setItemFlag(uri, false);
                                cm.setItemStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else {
                    // The file is already gone, so the entry is reset right away with no DELETED
                    // event.
                    cacheMap.setItemFlag(uri,  false);
                    cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                }
            }
            // True here does not mean the file was removed; an empty path leaves the entry
            // unchanged.
            return true;
        }
        return false;
    }
}
