package com.lannerel.guccimane;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
public class AudioCacheLoader extends Service {

    private static final String BROADCAST_PREFIX = "com.lannerel.guccimane.AudioCacheLoader.broadcast.";

    private static final String EXTRA_FILENAME = "com.lannerel.guccimane.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.lannerel.guccimane.extra.MERGE_AND_DELETE";

    /**
     * One load request.
     */
    private static class Job {
        String filename;
        boolean mergeAndDelete;
    }

    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Unfinished requests. Touched on the main thread only.
     */
    private final List<Job> jobs = new ArrayList<>();
    private int lastStartId;
    private boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null && intent.getAction() == null) {
            final Job job = new Job();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            job.filename = (filename != null) ? filename : "";
            job.mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
            jobs.add(job);
            executor.execute(() -> load(job));
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        for (Job job : jobs) {
            send(job, "CANCELLED");
        }
        jobs.clear();
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; the result is registered and broadcast on the main thread.
     */
    private void load(final Job job) {
        AudioCacheMap map = null;
        String result;
        try {
            File file = (job.filename.length() > 0) ? getFileStreamPath(job.filename) : null;
            if (file == null) {
                result = "ERROR";
            }
            else if (!file.isFile()) {
                result = "FILE_NOT_FOUND";
            }
            else {
                map = AudioCacheMap.readFile(file, AudioCacheService.getDefaultCacheSize());
                result = "LOADED";
            }
        }
        catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        final AudioCacheMap loaded = map;
        final String name = result;
        mainHandler.post(() -> {
            if (destroyed) {
                return;
            }
            jobs.remove(job);
            if (loaded != null) {
                AudioCacheService.registerCache(job.filename, loaded);
            }
            send(job, name);
            stopIfIdle();
        });
    }

    private void send(Job job, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, job.filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, job.mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }

    private void stopIfIdle() {
        if (jobs.isEmpty() && !destroyed) {
            stopSelf(lastStartId);
        }
    }
}
