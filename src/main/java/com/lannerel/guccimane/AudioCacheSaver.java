/*
 * handle looks up the map on the main thread and either fails at once or submits a Job. save
 * writes the map on the worker and passes the result back through finish, where send broadcasts
 * it. cancelJob reports jobs that never finished. The Job holds the map object itself, so the save
 * is unaffected by what happens to the registration afterwards.
 */
package com.lannerel.guccimane;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the audio cache registered under FILENAME (AudioCacheService.getCache) to that file in
 * the app's files directory, on a worker thread. It is started with startForegroundService, so
 * every start puts it in the foreground until no save is left; then it stops itself.
 *
 * Each request ends with com.lannerel.guccimane.AudioCacheSaver.broadcast.SAVED, or ERROR when
 * nothing is registered under the name or the file cannot be written, or CANCELLED when the
 * service is destroyed first; all carry FILENAME.
 */
public class AudioCacheSaver extends CacheWorkerService<AudioCacheSaver.Job> {

    private static final String BROADCAST_PREFIX = "com.lannerel.guccimane.AudioCacheSaver.broadcast.";

    private static final String EXTRA_FILENAME = "com.lannerel.guccimane.extra.FILENAME";

    /**
     * Differs from R.id.audio_download_notification, which AudioCacheService uses.
     */
    private static final int NOTIFICATION_ID = 901;

    /**
     * One save request.
     */
    static class Job {
        String filename;
        AudioCacheMap map;
    }

    public AudioCacheSaver() {
        // Passes the notification id that CacheWorkerService uses for its foreground notification.
        super(NOTIFICATION_ID);
    }

    @Override
    protected void handle(Intent intent) {
        // Only intents without an action are save requests; any other intent is ignored.
        if (intent.getAction() == null) {
            final Job job = new Job();
            job.filename = stringExtra(intent, EXTRA_FILENAME);
            // The lookup happens when the request arrives. A map registered under the same name
            // later is not the one this job writes.
            job.map = AudioCacheService.getCache(job.filename);
            if (job.map == null) {
                // With nothing registered, ERROR is broadcast right away and no job is submitted.
                send(job, "ERROR");
            }
            else {
                submit(job, () -> save(job));
            }
        }
    }

    @Override
    protected void cancelJob(Job job) {
        send(job, "CANCELLED");
    }

    /**
     * Runs on the worker thread; the result is broadcast on the main thread.
     */
    private void save(final Job job) {
        String result;
        try {
            // writeFile works from a snapshot of the map and a temporary file, so the map keeps
            // changing freely during the save.
            job.map.writeFile(getFileStreamPath(job.filename));
            result = "SAVED";
        }
        catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        final String name = result;
        // The broadcast is sent from finish, on the main thread, after the worker is done.
        finish(job, () -> send(job, name));
    }

    private void send(Job job, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, job.filename);
        broadcastManager.sendBroadcast(intent);
    }
}
