package com.lannerel.guccimane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the audio cache registered under FILENAME (AudioCacheService.getCache) to that file in
 * the app's files directory, on a worker thread. It is started with startForegroundService, so
 * every start puts it in the foreground until no save is left; then it stops itself.
 *
 * Each request ends with com.lannerel.guccimane.AudioCacheSaver.broadcast.SAVED, or ERROR when
 * nothing is registered under the name or the file cannot be written, or CANCELLED when the
 * service is destroyed first; all carry FILENAME.
 */
public class AudioCacheSaver extends Service {

    private static final String BROADCAST_PREFIX = "com.lannerel.guccimane.AudioCacheSaver.broadcast.";

    private static final String EXTRA_FILENAME = "com.lannerel.guccimane.extra.FILENAME";

    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Differs from R.id.audio_download_notification, which AudioCacheService uses.
     */
    private static final int NOTIFICATION_ID = 901;

    /**
     * One save request.
     */
    private static class Job {
        String filename;
        AudioCacheMap map;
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
        startForeground(NOTIFICATION_ID, buildNotification());
        if (intent != null && intent.getAction() == null) {
            final Job job = new Job();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            job.filename = (filename != null) ? filename : "";
            job.map = AudioCacheService.getCache(job.filename);
            if (job.map == null) {
                send(job, "ERROR");
            }
            else {
                jobs.add(job);
                executor.execute(() -> save(job));
            }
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
     * Runs on the worker thread; the result is broadcast on the main thread.
     */
    private void save(final Job job) {
        String result;
        try {
            job.map.writeFile(getFileStreamPath(job.filename));
            result = "SAVED";
        }
        catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        final String name = result;
        mainHandler.post(() -> {
            if (destroyed) {
                return;
            }
            jobs.remove(job);
            send(job, name);
            stopIfIdle();
        });
    }

    private void send(Job job, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, job.filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void stopIfIdle() {
        if (jobs.isEmpty() && !destroyed) {
            stopForeground(true);
            stopSelf(lastStartId);
        }
    }

    /**
     * The foreground notification, on the "audio_cache" channel, which is created here when
     * missing (Android 8+) since this service may run without AudioCacheService.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
