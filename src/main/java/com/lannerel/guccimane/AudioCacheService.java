/*
 * Keeps the in-memory AudioCacheMap for the selected cache file and runs the loader, saver,
 * updater and file downloader services around it, talking to them through local broadcasts.
 * Callers reach it through the binder methods or the actions handled in onStartCommand; those
 * methods change the map or start a worker with an intent. The four inner receivers turn the
 * workers' broadcasts into item status changes, AudioCache broadcasts and follow-up work. A static
 * registry keeps maps reachable by filename across switches, and dirty tracking compares
 * lastChangeTime with lastSaveTime. pendingDownloads together with activeForegroundCount decides
 * when the service leaves the foreground and saves.
 */
package com.lannerel.guccimane;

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

/**
 * Singleton service to manage the audio cache.
 */

public class AudioCacheService extends Service implements CacheService {

    /**
     * Static registry of caches indexed by filename. A registered cache is used
     * instead of loading the file from disk.
     */
    private static Map<String,AudioCacheMap> cacheRegistry = null;

    /**
     * Ignores a null or empty filename. The map is created on first use, so getCache returns null
     * until some call gets here. A null cache removes the entry, which is how a filename is
     * dropped, and a second call with the same filename replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before anything was ever registered, or when
     * nothing is registered under that name; switchCache treats null as the signal to build a
     * fresh map and start the loader.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Sets the flag "notfound_" + filename in the private preferences file "AudioCacheService";
     * apply() writes it in the background. mergeAndDeleteCache reads the flag and skips such
     * files, and nothing in this class sets it back to false, so a marked file is not merged again
     * through mergeAndDeleteCache.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty filename or when the key was never written.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap this class creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Declared above cache because the cache field's initializer passes it to the map, and Java
     * runs field initializers in order and rejects a plain forward reference. Success sends
     * DELETED with key and path; failure sends ERROR with the formatted unable_to_delete_file
     * message. Maps adopted from the registry in switchCache or on LOADED get this listener as
     * well.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = (String key, String path, boolean deleted) -> {
        if (deleted) {
            broadcastDeleted(key, path);
        }
        else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created with the delete listener only; onCreate attaches statusListener. onDestroy sets the
     * field to null, after which the public accessors fall back to their defaults.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
    /**
     * Empty means no cache file is selected yet. setCurrentCache then merges the unnamed map's
     * entries into the first map it switches to, and saveIfChanged does nothing because startSaver
     * ignores empty names.
     */
    private String currentFilename = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of queued downloads that put the service in the foreground; raised in
     * startForegroundWith, lowered by the receivers when a tracked download ends, and clamped at
     * 0.
     */
    private int activeForegroundCount;
    /**
     * URIs of downloads in flight, as an ArraySet created on demand and reset to null once empty;
     * download() uses it to avoid queuing the same URI twice.
     */
    private Set<String> pendingDownloads;

    private CacheService.StatusListener externalListener;

    /**
     * Attached to each map the service adopts. Stamps lastChangeTime so hasChangedSinceSave sees
     * the change, broadcasts STATUS_CHANGE with the status name and key, then forwards to
     * externalListener when one is set.
     */
    private CacheService.StatusListener statusListener = (String key, CacheItem.Status status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.guccimane.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.guccimane.extra.STATUS", status.name());
        broadcast.putExtra("com.lannerel.guccimane.extra.FILE", key);
        AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
        if (externalListener != null) {
            externalListener.onStatusChanged(key, status);
        }
    };

    // Tracking loading and current filenames so we know when actions have completed and
    // events are for the current cache.

    private String pendingLoadFilename = "";

    /**
     * Each is null while unregistered; onCreate creates and registers them once and onDestroy
     * unregisters them and resets the field.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    /**
     * Filenames of the load and save in progress. startLoader and startSaver skip a second start
     * for the same name, and the receivers ignore completion broadcasts whose filename differs.
     * onCreate sets both to "", and they go back to "" when the tracked job ends.
     */
    private String loadingFilename;
    private String savingFilename;

    /**
     * Millisecond timestamps: lastChangeTime comes from statusListener and loads, saveStartTime
     * from the start of a save, and lastSaveTime is copied from saveStartTime when that save
     * reports SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    // BroadcastManager

    LocalBroadcastManager broadcastManager;

    /**
     * Acts only while the item is QUEUED or DOWNLOADING; other states, an empty URI or a null
     * cache do nothing. The cancel goes to FileDownloader as ACTION_CANCEL with the URI, a
     * timestamp and the current cache filename. This method changes no status itself; the
     * CANCELLED branch of FileDownloaderReceiver sets it and lowers activeForegroundCount when the
     * downloader broadcasts.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent =
                        new Intent(FileDownloader.ACTION_CANCEL, null,
                                getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.lannerel.guccimane.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.lannerel.guccimane.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.lannerel.guccimane.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns "" once onDestroy has cleared cache.
     */
    public String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * The item setters from here pass straight to the current map and do nothing once cache is
     * null.
     */
    public void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public void setItemComplete(String key, boolean complete) {
        if (cache != null) {
            cache.setComplete(key, complete);
        }
    }

    /**
     * Gives CacheItem.empty() rather than null when there is no map, so callers need no null
     * check.
     */
    public CacheItem getCacheItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * The lookups from here down answer false or "" when there is no map.
     */
    public boolean hasCacheEntry(String key) {
        return (cache != null) ? cache.hasEntry(key) : false;
    }

    public boolean isItemCached(String key) {
        return (cache != null) ? cache.isCached(key) : false;
    }

    public String getCachedPath(String key) {
        return (cache != null) ? cache.getPath(key) : "";
    }

    public String getCachedUri(String key) {
        return (cache != null) ? cache.getUri(key) : "";
    }

    /**
     * lastChangeTime is stamped on every item status change and after loads. lastSaveTime takes
     * the time the tracked save started, once the saver reports SAVED for it, so a change made
     * while the saver runs still counts as unsaved. Both are in milliseconds, so
     * a change at 1000 with a save stamped at 1000 reads as saved. Both start at 0, so a new
     * instance with no changes is not dirty.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sent after a LOADED broadcast has been applied, carrying the filename that was loaded; for a
     * merge-and-delete load this is the merged file's name, not currentFilename.
     */
    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.guccimane.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.guccimane.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent on DOWNLOADED for the current map and on the updater's SAVED for another cache file,
     * with the source URI and the local path.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.guccimane.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.guccimane.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lannerel.guccimane.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used both by the map's delete listener and by the delete task callback in deleteCache.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.guccimane.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.guccimane.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lannerel.guccimane.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by download() when the file is already cached and present on disk, in place of queuing
     * it.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.guccimane.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.guccimane.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lannerel.guccimane.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when the tracked save or load reports CANCELLED.
     */
    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.guccimane.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.guccimane.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so listeners only learn that something failed;
     * broadcastErrorMessage below names the file and the message on the same action.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.guccimane.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.guccimane.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastErrorMessage(String filename, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lannerel.guccimane.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lannerel.guccimane.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.lannerel.guccimane.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Registers the map under currentFilename before saving, so the name still resolves to this
     * map after setCurrentCache switches away and switching back finds it; startSaver registers it
     * again under the same name.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * Always saves the current map whatever filename is given, so a SAVE_CACHE naming another file
     * writes the current entries under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Saves only when a status change or load is newer than the last confirmed save, and only
     * under currentFilename.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Does nothing for an empty filename, a null map, or while a save of the same filename is
     * tracked; a save for a different name replaces savingFilename, so the earlier save's
     * completion is then ignored. saveStartTime is stamped before the start: with a save started
     * at 1200 and a change at 1300 while it runs, SAVED sets lastSaveTime to 1200 and the map
     * still reads as changed.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, map);
                intent.putExtra("com.lannerel.guccimane.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                // On Android 8+ ContextCompat starts the saver with startForegroundService, which
                // obliges the saver to call startForeground itself; older versions use plain
                // startService.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader with plain startService; a load of the name already held in
     * loadingFilename is not started twice. The result comes back through
     * AudioCacheLoaderReceiver, which applies a normal load only when the name equals
     * currentFilename.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lannerel.guccimane.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A directly started load satisfies a deferred one for the same file, so the saver
                // receiver will not start it again.
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * filename must be non-null; an empty name or the current name changes nothing. With a named
     * current cache the outgoing map is saved and not merged; with no name yet, merge is true so
     * entries gathered before a file was chosen carry into the new map. Example: currentFilename
     * "" and switching to "x" merges; currentFilename "x" and switching to "y" saves "x" and
     * switches without merging.
     */
    public void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            boolean merge = false;
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                merge = true;
                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCurrentCache();
                    merge = false;
                }
            }
            switchCache(filename, merge);
        }
    }

    /**
     * Adopts the map registered for filename if there is one. Otherwise it installs a fresh map,
     * registers it at once so later lookups and the loader's LOADED handling find it, and starts
     * loading the file. With merge set, entries of the outgoing map are merged into the incoming
     * one unless both are the same object.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            newCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
            if (merge) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
            // A fresh map has no status listener, so without this its item changes would neither
            // stamp lastChangeTime nor broadcast.
            cache.statusListener = statusListener;
            // Registered before the load starts. When LOADED for this name arrives, switchCache
            // runs again with merge set: if the registry still holds this map the merge into
            // itself is skipped, while a different map registered under the name receives this
            // map's entries.
            registerCache(filename, cache);
            startLoader(filename);
        }
        else {
            // A map taken from the registry may carry another instance's listeners or none, so
            // this service's listeners replace them.
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusListener = statusListener;
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * filename must be non-null. Files marked not found and the current file are skipped. The
     * loader is started with MERGE_AND_DELETE and loadingFilename is not set, so the loader
     * receiver recognizes these results by that flag instead of by name; on LOADED it merges the
     * current map into the loaded one and deletes the file.
     */
    public void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)) {
            if (!filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lannerel.guccimane.extra.FILENAME", filename);
                intent.putExtra("com.lannerel.guccimane.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // CacheService interface

    @Override
    public boolean deleteCache(String fromUri) {
        // Returns false when there is no map, the URI is empty, no network is reported, or the
        // item is not cached; otherwise returns true, even when the stored path is empty and
        // nothing is done. The item is reset to not complete and READY either once the delete task
        // reports success or at once if the file is already gone, and only the first case
        // broadcasts DELETED.
        if (cache != null && fromUri != null && fromUri.length() > 0 &&
                NetworkUtils.isNetworkAvailable() && cache.isCached(fromUri)) {
            final String key = fromUri;
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback reads the cache field when it runs, not when the task was
                    // created, so it updates whichever map is current at that moment.
                    FileDeleteTask task = new FileDeleteTask( (boolean deleted) -> {
                        if (deleted) {
                            cache.setComplete(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        }
                        else {
                            broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                }
                else {
                    cache.setComplete(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same as download(fromUri, false, false, null): no overwrite and no autoplay.
     */
    @Override
    public boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * ArraySet ignores a URI already present, so one URI counts once however often it is added.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when no downloads are pending.
     */
    boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * queued; returns false for a null or empty URI, no map, or no network. overwrite only
     * bypasses the on-disk check here, and the downloader receives OVERWRITE false in every case.
     */
    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        boolean result = false;

        // A second request for a URI already in flight is reported as accepted without queuing
        // another download or raising the foreground count.
        if (isPendingDownload(fromUri)) {
            result = true;
        }
        else {
            // Run the downloader if we have a non-empty URI and a cache instance.
            // If the file is already cached and present on disk, just notify.

            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // With overwrite false, an item marked cached whose file was removed from disk is
                // downloaded again; with overwrite true it is always queued.
                boolean existsInCache =
                        (!overwrite && cache.isCached(fromUri) &&
                                new File(cache.getPath(fromUri)).exists());
                if (existsInCache) {
                    // Sets READY and reports ALREADY_IN_CACHE with the stored path; no worker is
                    // started and the foreground count is unchanged.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, cache.getPath(fromUri));
                    result = true;
                } else {
                    // Queue the file

                    if (NetworkUtils.isNetworkAvailable()) {
                        // Show the download notification and enter the foreground. Only a queued
                        // download does, so that its DOWNLOADED, CANCELLED or ERROR lowers the
                        // count again.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        // Raises activeForegroundCount by one for this download, which the
                        // DOWNLOADED, CANCELLED or ERROR handling lowers again. setContentText("")
                        // clears the file name a previous PROGRESS update left on the shared
                        // builder.
                        startForegroundWith(notification);

                        // QUEUED is set before the path exists, and cancelDownload accepts this
                        // state.
                        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                        // Get the folder and make sure it exists
                        File folder = new File(cache.getDirectory());
                        // mkdirs also creates missing parent folders and is harmless when the
                        // folder already exists.
                        folder.mkdirs();
                        // Create a path
                        String path = cache.createPath(fromUri);
                        // Update the cache item with the path
                        cache.setPath(fromUri, path);
                        // Start the downloader
                        Intent intent =
                                new Intent(this, FileDownloader.class);
                        intent.putExtra("com.lannerel.guccimane.extra.FROM_URI", fromUri);
                        intent.putExtra("com.lannerel.guccimane.extra.TO_PATH", cache.getPath(fromUri));
                        intent.putExtra("com.lannerel.guccimane.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.lannerel.guccimane.extra.AUTOPLAY", autoplay);
                        // Lets FileDownloaderReceiver tell, after setCurrentCache has switched
                        // files, whether the results belong to the current map or must go to
                        // AudioCacheUpdater for this file.
                        intent.putExtra("com.lannerel.guccimane.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.lannerel.guccimane.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            intent.putExtra("com.lannerel.guccimane.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        intent.putExtra("com.lannerel.guccimane.extra.OVERWRITE", false);

                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra(
                                "com.lannerel.guccimane.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableMimeTypes);

                        startService(intent);
                        // Added after the service start, so the URI counts as pending from here
                        // until one of the receivers removes it.
                        addPendingDownload(fromUri);

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Built once and reused: PROGRESS updates change its content text and progress, and download()
     * builds the foreground notification from the same builder. The channel id "audio_cache" must
     * match the one in createNotificationChannel.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Uses the same notification id as the PROGRESS updates, so they replace this notification
     * instead of adding one. Every call raises the count, including calls while the service is
     * already in the foreground.
     */
    private void startForegroundWith(Notification notification) {
        activeForegroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind (Intent intent) {
        return true;
    }

    /**
     * The channel id must match "audio_cache" in getNotificationBuilder. On Android 8+ a
     * notification posted to a channel that does not exist is not shown. The cache workers call
     * this too, since they may run without this service.
     */
    static void createNotificationChannel(Context context, NotificationManager notificationManager) {
        // Below Android 8 there are no channels and the builder's channel id is ignored; creating
        // a channel whose id already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel. Required for Android 8+.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // LOW importance plus no lights, vibration, badge or lock-screen content keeps the
            // ongoing download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because statusListener and every broadcast helper send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel exists before any download can call startForeground.
        createNotificationChannel(this, notificationManager);

        // Replaces a missing map or the shared EMPTY_CACHE placeholder, so later item updates go
        // to a map of this instance rather than EMPTY_CACHE.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
        }

        // Attached here rather than in the field initializer, and only after broadcastManager is
        // set, since the listener sends through it.
        cache.statusListener = statusListener;

        // Every filter adds CATEGORY_DEFAULT, so a worker broadcast matches only if it carries no
        // category besides DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                new IntentFilter(
                        "com.lannerel.guccimane.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lannerel.guccimane.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lannerel.guccimane.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lannerel.guccimane.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lannerel.guccimane.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter(
                            "com.lannerel.guccimane.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lannerel.guccimane.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lannerel.guccimane.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter(
                            "com.lannerel.guccimane.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lannerel.guccimane.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lannerel.guccimane.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lannerel.guccimane.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter(
                            "com.lannerel.guccimane.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lannerel.guccimane.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lannerel.guccimane.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Unregister broadcast listeners and clear references to help collect garbage

        if (downloaderReceiver != null) {
            // Receivers are unregistered before saveIfChanged below, so the SAVED broadcast of
            // that last save reaches no receiver of this instance and lastSaveTime stays
            // unchanged.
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

        // Save the cache if changed

        saveIfChanged();

        // Clean up and garbage collect

        if (cache != null) {
            // The map stays in the static registry under its filename after this instance ends, so
            // its listeners are cleared to stop it calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on the accessors return their defaults and the setters do nothing.
        cache = null;

        // Destroy

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction() must not return null here, since equals is called on it.
        String command = intent.getAction();
        if (command.equals("com.lannerel.guccimane.AudioCache.action.START")) {
        }
        else if (command.equals("com.lannerel.guccimane.AudioCache.action.SAVE_CACHE")) {
            // Falls back to currentFilename when no name is given; with ONLY_IF_CHANGED set it
            // saves only when hasChangedSinceSave, and with no name at all startSaver ignores the
            // request.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lannerel.guccimane.extra.ONLY_IF_CHANGED", false);
            String filename = intent.getStringExtra("com.lannerel.guccimane.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
            }
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (command.equals("com.lannerel.guccimane.AudioCache.action.LOAD_CACHE")) {
            // Falls back to currentFilename; the loader receiver applies the result only if the
            // name is still currentFilename when LOADED arrives.
            String filename = intent.getStringExtra("com.lannerel.guccimane.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (command.equals("com.lannerel.guccimane.AudioCache.action.SET_ITEM")) {
        }
        else if (command.equals("com.lannerel.guccimane.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lannerel.guccimane.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lannerel.guccimane.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lannerel.guccimane.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.lannerel.guccimane.extra.AUTOPLAY_INTENT");
            // Same checks as the bound download call; its boolean result is not reported back to
            // the sender.
            download(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (command.equals("com.lannerel.guccimane.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lannerel.guccimane.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the system kills the service after this returns, it is not
        // recreated just to redeliver these commands.
        return START_NOT_STICKY;
    }

    /**
     * Each branch acts only for the save held in savingFilename, so completions of superseded
     * saves are ignored. Whatever the outcome, it clears the tracking so the same file can be
     * saved again and starts any deferred load; only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.guccimane.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lannerel.guccimane.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // saveStartTime rather than the current time, so changes made while the saver
                    // ran remain unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    // Re-sent under the AudioCache action so listeners of this service hear about
                    // saves without watching the saver.
                    broadcast.setAction("com.lannerel.guccimane.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lannerel.guccimane.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.lannerel.guccimane.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lannerel.guccimane.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.lannerel.guccimane.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lannerel.guccimane.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED is handled in two ways. With MERGE_AND_DELETE the loaded map for another file absorbs
     * the current map's entries, becomes the current map under currentFilename, and the source
     * file is deleted and marked. Without it, only a load of currentFilename is applied, through
     * switchCache. FILE_NOT_FOUND for a merge-and-delete load marks the file; otherwise CANCELLED,
     * FILE_NOT_FOUND and ERROR act only on the tracked load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.guccimane.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lannerel.guccimane.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lannerel.guccimane.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is expected in the registry under its own filename;
                            // without it the whole merge is skipped and nothing is broadcast.
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                // Merge the in-memory cache into the loaded cache and register it
                                //   under the current filename.
                                if (map != null) {
                                    map.deleteListener = cacheDeleteListener;
                                    map.statusListener = statusListener;
                                    // Skipped when the loaded map already is the current map, so a
                                    // map is never merged into itself.
                                    if (map != cache && cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;
                                    // Registered under currentFilename, replacing the map held
                                    // there; registerCache ignores the call when currentFilename
                                    // is empty.
                                    registerCache(currentFilename, cache);
                                }
                                // Verify the file exists.  If so start a delete task.
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, so the merged file is deleted from there; the
                                // delete callback ignores the outcome.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask((boolean success) -> {
                                    });
                                    task.execute(path);
                                }
                                // Marked even if the delete later fails, so mergeAndDeleteCache
                                // will not try this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    // Drops the loaded map's old name from the registry; the map
                                    // itself stays reachable through cache and currentFilename.
                                    cacheRegistry.remove(filename);
                                }
                                // Stamping the change makes hasChangedSinceSave true so the merged
                                // entries are written by the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // switchCache with merge set looks the name up in the registry: if it now
                        // holds a different map, the entries gathered since the switch are merged
                        // into it and it becomes current; if it still holds the map registered at
                        // the switch, nothing changes.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared after the switch so a later LOAD_CACHE for the same file can
                        // start a new loader.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.lannerel.guccimane.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lannerel.guccimane.extra.FILENAME");
                // Ignored unless it is the tracked load.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.lannerel.guccimane.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lannerel.guccimane.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lannerel.guccimane.extra.MERGE_AND_DELETE", false);
                // Marking stops mergeAndDeleteCache from retrying a file the loader could not
                // find.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.lannerel.guccimane.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lannerel.guccimane.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lannerel.guccimane.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Downloader broadcasts name the cache file they were started for. Results for the current
     * file, or for a URI the current map already has, update the current map; DOWNLOADED results
     * for another file are also passed to AudioCacheUpdater. Each end of a download that was
     * current or pending lowers activeForegroundCount, and when it reaches 0 the map is saved if
     * changed and the foreground notification is removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.lannerel.guccimane.extra.AUDIO_CACHE_FILENAME");
            // Compared with currentFilename on arrival, so a download started before
            // setCurrentCache switched files counts as foreign unless the new map has the URI.
            boolean isCurrentCache = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.lannerel.guccimane.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lannerel.guccimane.extra.FROM_URI");
                // Adds the URI to pendingDownloads even when the download was started elsewhere,
                // without raising activeForegroundCount.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.lannerel.guccimane.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lannerel.guccimane.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lannerel.guccimane.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.lannerel.guccimane.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            // A plain if rather than else-if; the actions differ, so at most one of these branches
            // runs.
            if ("com.lannerel.guccimane.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lannerel.guccimane.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.lannerel.guccimane.extra.TO_PATH");
                        cache.setComplete(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lannerel.guccimane.extra.AUTOPLAY", false);
                        // Fires the caller's PendingIntent only after the map has recorded the
                        // file as complete and DOWNLOADED.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lannerel.guccimane.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // A cancelled autoplay intent is ignored.
                                }
                            }
                        }
                        // Read before the URI leaves pendingDownloads below; computed afterwards,
                        // a download for another cache file would no longer count as pending and
                        // the count would not drop.
                        boolean inForeground =
                                (isCurrentCache || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two queued downloads raise the count to 2; the first DOWNLOADED
                        // lowers it to 1 and the service stays in the foreground; the second
                        // lowers it to 0, starts a save if anything changed and removes the
                        // notification through stopForeground(true).
                        if (inForeground) {
                            activeForegroundCount--;
                            if (activeForegroundCount <= 0) {
                                activeForegroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the current map also had the URI. If it did, the URI
                    // already left pendingDownloads above, so the updater's later SAVED does not
                    // lower the count a second time; if not, the URI is still pending and that
                    // SAVED lowers it.
                    if (!isCurrentCache) {
                        // Pass the download on to the updater for the cache it belongs to.
                        String toPath = intent.getStringExtra("com.lannerel.guccimane.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent =
                                    new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, so AUTOPLAY and
                                // AUTOPLAY_INTENT travel with the request to the updater.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lannerel.guccimane.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.lannerel.guccimane.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.lannerel.guccimane.extra.PATH", toPath);
                            // Started the same way as the saver, so on Android 8+ the updater must
                            // enter the foreground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.lannerel.guccimane.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lannerel.guccimane.extra.FROM_URI");
                // Progress for the current map or a known URI updates the shared notification;
                // other progress is dropped.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasEntry(fromUri))) {
                    long bytesRead = intent.getLongExtra(
                            "com.lannerel.guccimane.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra(
                            "com.lannerel.guccimane.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.lannerel.guccimane.extra.TO_PATH");

                    String filename = "";

                    // Shows only the last path segment, splitting on '/' or, failing that, '\\'.
                    // Example: "a/b/c.mp3" gives "c.mp3"; a path without separators is shown
                    // whole, and a null path shows "".
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');

                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }

                        if (pos >= 0) {
                            filename = toPath.substring(pos + 1);
                        }
                        else {
                            filename = toPath;
                        }
                    }

                    // Both byte counts default to 0 when missing.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) contentLength, (int) bytesRead, false).build();

                    // Same id as the foreground notification, so this updates it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.lannerel.guccimane.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lannerel.guccimane.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasEntry(fromUri))) {
                    // CANCELLED and ERROR end the download for the count and the pending set as
                    // DOWNLOADED does, but leave the item incomplete and forward nothing to the
                    // updater.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeForegroundCount--;
                        if (activeForegroundCount <= 0) {
                            activeForegroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lannerel.guccimane.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lannerel.guccimane.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasEntry(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.lannerel.guccimane.extra.ERROR_MESSAGE");

                    // A message from the downloader is forwarded with the URI; otherwise the
                    // generic ERROR goes out with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.lannerel.guccimane.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.lannerel.guccimane.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.lannerel.guccimane.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeForegroundCount--;
                        if (activeForegroundCount <= 0) {
                            activeForegroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads that belonged to another cache file and were recorded by
     * AudioCacheUpdater. The current map is not touched: SAVED fires the autoplay intent and
     * broadcasts DOWNLOADED, and all three actions do the pending and foreground bookkeeping,
     * which changes only for URIs still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lannerel.guccimane.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports by KEY and PATH rather than the downloader's FROM_URI and
                // TO_PATH names.
                String fromUri = intent.getStringExtra("com.lannerel.guccimane.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.lannerel.guccimane.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lannerel.guccimane.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lannerel.guccimane.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // A cancelled autoplay intent is ignored.
                            }
                        }
                    }
                    // Read before removal, as in the downloader receiver; a URI already removed
                    // there does not lower the count again.
                    boolean inForeground =
                            (isPendingDownload(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is broadcast even when the count is left unchanged.
                    broadcastDownloaded(fromUri, toPath);
                    if (inForeground) {
                        activeForegroundCount--;
                        if (activeForegroundCount <= 0) {
                            activeForegroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lannerel.guccimane.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater send no broadcast; they only release the
                // pending entry and its share of the foreground count.
                String fromUri = intent.getStringExtra("com.lannerel.guccimane.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeForegroundCount--;
                        if (activeForegroundCount <= 0) {
                            activeForegroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lannerel.guccimane.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lannerel.guccimane.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeForegroundCount--;
                        if (activeForegroundCount <= 0) {
                            activeForegroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
