/*
 * Takes download-finished requests, checks their extras, and queues each valid one on the worker
 * that CacheWorkerService runs. The worker marks the entry either in the live map of that cache or
 * in a map read from its file, then writes the file. A closure handed to finish reports the
 * outcome. Requests that are rejected at once, saved, failed or cancelled each end in a broadcast
 * built by newBroadcast, so a listener can match a result to its request by KEY and
 * AUDIO_CACHE_FILENAME.
 */
package com.lannerel.guccimane;

import android.app.PendingIntent;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in an audio cache that is not the active one.
 *
 * The action com.lannerel.guccimane.AudioCacheUpdater.action.SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH marks the entry KEY complete and DOWNLOADED with the file
 * PATH, in the map registered under that filename (AudioCacheService.getCache) or else in the
 * file itself (a new one if it does not exist), and writes the file. The work runs on a worker
 * thread, one request at a time. It is started with startForegroundService, so every start puts
 * it in the foreground until no request is left; then it stops itself.
 *
 * Results: com.lannerel.guccimane.AudioCacheUpdater.broadcast.SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT echoed), ERROR (KEY, ERROR_MESSAGE) and, for requests unfinished when the
 * service is destroyed, CANCELLED (KEY). All also carry AUDIO_CACHE_FILENAME.
 */
public class AudioCacheUpdater extends CacheWorkerService<AudioCacheUpdater.Job> {

    /**
     * Only intents with this action are handled; any other action is ignored without a reply.
     */
    static final String ACTION_SET_DOWNLOADED = "com.lannerel.guccimane.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX = "com.lannerel.guccimane.AudioCacheUpdater.broadcast.";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lannerel.guccimane.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.lannerel.guccimane.extra.KEY";
    private static final String EXTRA_PATH = "com.lannerel.guccimane.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.lannerel.guccimane.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lannerel.guccimane.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ERROR_MESSAGE = "com.lannerel.guccimane.extra.ERROR_MESSAGE";

    /**
     * Differs from R.id.audio_download_notification and from AudioCacheSaver's id.
     */
    private static final int NOTIFICATION_ID = 902;

    /**
     * One update request. map is the registered map, or null to use the file.
     */
    static class Job {
        String filename;
        String key;
        String path;
        boolean autoplay;
        PendingIntent autoplayIntent;
        /**
         * Looked up in handle when the request arrives, before it is queued, so the worker changes
         * that shared map instead of rereading the file.
         */
        AudioCacheMap map;
    }

    public AudioCacheUpdater() {
        super(NOTIFICATION_ID);
    }

    @Override
    protected void handle(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final Job job = new Job();
            job.filename = stringExtra(intent, EXTRA_AUDIO_CACHE_FILENAME);
            job.key = stringExtra(intent, EXTRA_KEY);
            job.path = stringExtra(intent, EXTRA_PATH);
            // AUTOPLAY defaults to false when absent, and the autoplay intent may be null; both
            // are only echoed back in SAVED.
            job.autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            job.autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // A request failing this check never reaches submit, so no file is touched and no
            // CANCELLED broadcast can follow its ERROR.
            if (job.filename.length() == 0 || job.key.length() == 0 || job.path.length() == 0) {
                sendError(job, "Missing cache filename, key or path");
            }
            else {
                // A null result means no map is registered for this filename, and the worker then
                // falls back to the file.
                job.map = AudioCacheService.getCache(job.filename);
                submit(job, () -> update(job));
            }
        }
    }

    @Override
    protected void cancelJob(Job job) {
        // Carries only KEY and AUDIO_CACHE_FILENAME; path and autoplay data are not echoed for a
        // cancelled request.
        broadcastManager.sendBroadcast(newBroadcast(job, "CANCELLED"));
    }

    /**
     * Runs on the worker thread. The read, change and write happen under AudioCacheMap.FILE_LOCK
     * so no other write of the file comes between them. The result is broadcast on the main
     * thread.
     */
    private void update(final Job job) {
        String error = null;
        try {
            synchronized (AudioCacheMap.FILE_LOCK) {
                // getFileStreamPath resolves the name inside the app's private files directory and
                // rejects a name with a path separator by throwing IllegalArgumentException, which
                // the catch below turns into an ERROR broadcast.
                File file = getFileStreamPath(job.filename);
                AudioCacheMap map = job.map;
                if (map == null) {
                    // With no registered map, an existing file is read and changed; if the file is
                    // missing, a fresh map with the default size is created, so the written file
                    // then holds only this entry.
                    map = file.isFile()
                            ? AudioCacheMap.readFile(file, AudioCacheService.getDefaultCacheSize())
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                map.setPath(job.key, job.path);
                map.setComplete(job.key, true);
                map.setStatus(job.key, CacheItem.Status.DOWNLOADED);
                // The file is written even when the registered map was the one changed, so the
                // saved copy matches the map in memory.
                map.writeFile(file);
            }
        }
        catch (IOException | JSONException | RuntimeException e) {
            error = messageOf(e);
        }
        // Copied into a final local because the lambda below may only capture effectively final
        // variables, and error is assigned in two places.
        final String errorMessage = error;
        finish(job, () -> {
            if (errorMessage == null) {
                // SAVED echoes the path and the autoplay data, so the receiver has what it needs
                // to start playback from the saved file.
                Intent intent = newBroadcast(job, "SAVED");
                intent.putExtra(EXTRA_PATH, job.path);
                intent.putExtra(EXTRA_AUTOPLAY, job.autoplay);
                // The extra is left out, rather than stored as null, when no autoplay intent was
                // given.
                if (job.autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, job.autoplayIntent);
                }
                broadcastManager.sendBroadcast(intent);
            }
            else {
                sendError(job, errorMessage);
            }
        });
    }

    /**
     * Used both for requests rejected in handle and for failures in update, so the ERROR broadcast
     * has the same shape either way.
     */
    private void sendError(Job job, String message) {
        Intent intent = newBroadcast(job, "ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A broadcast AudioCacheUpdater.broadcast.name carrying KEY and AUDIO_CACHE_FILENAME.
     */
    private Intent newBroadcast(Job job, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every category of an intent must appear in a receiver's IntentFilter, so filters for
        // these broadcasts must list CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, job.key);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, job.filename);
        return intent;
    }
}
