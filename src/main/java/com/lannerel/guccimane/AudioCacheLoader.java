/*
 * Each request moves through handle, submit, load on the worker, finish on the main thread, then
 * send. handle turns an intent into a Job and submits it. load reads the file off the main thread
 * and passes only the result back through finish. There the map is registered before the broadcast
 * goes out. cancelJob covers jobs that never reached finish.
 */
package com.lannerel.guccimane;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads an audio cache file, named by FILENAME in the app's files directory, on a worker thread.
 * Requests are handled one at a time in order; the service stops itself when none is left.
 *
 * On success the map is registered with AudioCacheService.registerCache(filename, map), replacing
 * any map registered under that name, and then
 * com.lannerel.guccimane.AudioCacheLoader.broadcast.LOADED is sent. A missing file gives
 * FILE_NOT_FOUND and an unreadable one ERROR. These three echo FILENAME and MERGE_AND_DELETE.
 * Requests still unfinished when the service is destroyed give CANCELLED.
 */
public class AudioCacheLoader extends CacheWorkerService<AudioCacheLoader.Job> {

    private static final String BROADCAST_PREFIX = "com.lannerel.guccimane.AudioCacheLoader.broadcast.";

    private static final String EXTRA_FILENAME = "com.lannerel.guccimane.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.lannerel.guccimane.extra.MERGE_AND_DELETE";

    /**
     * One load request.
     */
    static class Job {
        String filename;
        boolean mergeAndDelete;
    }

    @Override
    protected void handle(Intent intent) {
        // Only intents without an action are load requests; any other intent is ignored.
        if (intent.getAction() == null) {
            final Job job = new Job();
            job.filename = stringExtra(intent, EXTRA_FILENAME);
            // The flag is not used for loading. It is only echoed back in the broadcast so that
            // the receiver knows what to do with the cache.
            job.mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
            submit(job, () -> load(job));
        }
    }

    @Override
    protected void cancelJob(Job job) {
        send(job, "CANCELLED");
    }

    /**
     * Runs on the worker thread; the result is registered and broadcast on the main thread.
     */
    private void load(final Job job) {
        AudioCacheMap map = null;
        String result;
        try {
            // An empty filename gives ERROR without touching the disk.
            File file = (job.filename.length() > 0) ? getFileStreamPath(job.filename) : null;
            if (file == null) {
                result = "ERROR";
            }
            else if (!file.isFile()) {
                result = "FILE_NOT_FOUND";
            }
            else {
                // The loaded map gets the default capacity. readFile turns entries saved as
                // DOWNLOADING into QUEUED.
                map = AudioCacheMap.readFile(file, AudioCacheService.getDefaultCacheSize());
                result = "LOADED";
            }
        }
        catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        // These are final copies so the main-thread lambda can capture them.
        final AudioCacheMap loaded = map;
        final String name = result;
        finish(job, () -> {
            if (loaded != null) {
                // The map is registered before LOADED is sent, so a receiver can already fetch it
                // with AudioCacheService.getCache.
                AudioCacheService.registerCache(job.filename, loaded);
            }
            send(job, name);
        });
    }

    private void send(Job job, String name) {
        // The action is the prefix plus the result name. For example, "LOADED" becomes
        // com.lannerel.guccimane.AudioCacheLoader.broadcast.LOADED.
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, job.filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, job.mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }
}
