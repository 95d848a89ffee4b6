package com.lannerel.guccimane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
public class AudioCacheUpdater extends Service {

    static final String ACTION_SET_DOWNLOADED = "com.lannerel.guccimane.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX = "com.lannerel.guccimane.AudioCacheUpdater.broadcast.";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lannerel.guccimane.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.lannerel.guccimane.extra.KEY";
    private static final String EXTRA_PATH = "com.lannerel.guccimane.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.lannerel.guccimane.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lannerel.guccimane.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ERROR_MESSAGE = "com.lannerel.guccimane.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Differs from R.id.audio_download_notification and from AudioCacheSaver's id.
     */
    private static final int NOTIFICATION_ID = 902;

    /**
     * One update request. map is the registered map, or null to use the file.
     */
    private static class Job {
        String filename;
        String key;
        String path;
        boolean autoplay;
        PendingIntent autoplayIntent;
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
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final Job job = new Job();
            job.filename = stringExtra(intent, EXTRA_AUDIO_CACHE_FILENAME);
            job.key = stringExtra(intent, EXTRA_KEY);
            job.path = stringExtra(intent, EXTRA_PATH);
            job.autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            job.autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (job.filename.length() == 0 || job.key.length() == 0 || job.path.length() == 0) {
                sendError(job, "Missing cache filename, key or path");
            }
            else {
                job.map = AudioCacheService.getCache(job.filename);
                jobs.add(job);
                executor.execute(() -> update(job));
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
            broadcastManager.sendBroadcast(newBroadcast(job, "CANCELLED"));
        }
        jobs.clear();
        executor.shutdownNow();
        super.onDestroy();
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
                File file = getFileStreamPath(job.filename);
                AudioCacheMap map = job.map;
                if (map == null) {
                    map = file.isFile()
                            ? AudioCacheMap.readFile(file, AudioCacheService.getDefaultCacheSize())
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                map.setPath(job.key, job.path);
                map.setComplete(job.key, true);
                map.setStatus(job.key, CacheItem.Status.DOWNLOADED);
                map.writeFile(file);
            }
        }
        catch (IOException | JSONException | RuntimeException e) {
            String message = e.getMessage();
            error = (message != null && message.length() > 0) ? message : e.toString();
        }
        final String errorMessage = error;
        mainHandler.post(() -> {
            if (destroyed) {
                return;
            }
            jobs.remove(job);
            if (errorMessage == null) {
                Intent intent = newBroadcast(job, "SAVED");
                intent.putExtra(EXTRA_PATH, job.path);
                intent.putExtra(EXTRA_AUTOPLAY, job.autoplay);
                if (job.autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, job.autoplayIntent);
                }
                broadcastManager.sendBroadcast(intent);
            }
            else {
                sendError(job, errorMessage);
            }
            stopIfIdle();
        });
    }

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
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, job.key);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, job.filename);
        return intent;
    }

    private void stopIfIdle() {
        if (jobs.isEmpty() && !destroyed) {
            stopForeground(true);
            stopSelf(lastStartId);
        }
    }

    private static String stringExtra(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return (value != null) ? value : "";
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
