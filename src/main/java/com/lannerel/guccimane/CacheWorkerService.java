/*
 * Gives a started service a queue of jobs. A subclass's handle turns each start intent into a job
 * and submits its work to a single worker thread, so works run one at a time in submission order.
 * When a work ends it calls finish, which hops back to the main thread to drop the job and report.
 * After every start and every finish the service stops itself if no job is left, and onDestroy
 * cancels whatever remains.
 */
package com.lannerel.guccimane;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the jobs of a worker service one at a time, in order, on a worker thread, and stops the
 * service when none is left. A service given a notification id is put in the foreground on every
 * start until then.
 */
abstract class CacheWorkerService<J> extends Service {

    private static final String CHANNEL_ID = "audio_cache";

    /**
     * The foreground notification's id, or 0 for a service that stays in the background.
     */
    private final int notificationId;

    private ExecutorService executor;
    private Handler mainHandler;
    protected LocalBroadcastManager broadcastManager;

    /**
     * Unfinished jobs. Touched on the main thread only.
     */
    protected final List<J> jobs = new ArrayList<>();
    /**
     * The newest start id, so that stopSelf(lastStartId) does nothing if another start has arrived
     * since.
     */
    private int lastStartId;
    /**
     * Set in onDestroy so that finish callbacks still queued on the main thread neither touch the
     * cleared list nor stop the service again.
     */
    private boolean destroyed;

    CacheWorkerService() {
        this(0);
    }

    CacheWorkerService(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Handles a start intent, which is never null.
     */
    protected abstract void handle(Intent intent);

    /**
     * Cancels a job still unfinished when the service is destroyed.
     */
    protected abstract void cancelJob(J job);

    @Override
    public void onCreate() {
        super.onCreate();
        // One thread, so works never overlap and run in the order they were submitted.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded first so that the stopIfIdle below, and any later one, stops by this start's
        // id.
        lastStartId = startId;
        if (notificationId != 0) {
            // Every start enters the foreground again, because stopIfIdle may have left it after
            // an earlier batch.
            startForeground(notificationId, buildNotification());
        }
        // A null intent is not handled but still falls through to stopIfIdle.
        if (intent != null) {
            handle(intent);
        }
        // If handle queued no job, for example a cancel or a rejected request, the service stops
        // at once.
        stopIfIdle();
        // The system does not restart the service after killing it, so unfinished jobs are dropped
        // rather than rerun.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Iterates over a copy because cancelJob is subclass code that may change jobs.
        for (J job : new ArrayList<>(jobs)) {
            cancelJob(job);
        }
        jobs.clear();
        // Queued works are dropped without running and the running one is interrupted. Its finish
        // call is then a no-op because destroyed is set.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Adds the job and queues its work on the worker thread.
     */
    protected void submit(J job, Runnable work) {
        jobs.add(job);
        // The job is listed before its work can run, so finish always finds it to remove.
        executor.execute(work);
    }

    /**
     * Called when a job's work is done: on the main thread, unless the service is destroyed,
     * drops the job, runs report and stops the service if no job is left.
     */
    protected void finish(final J job, final Runnable report) {
        // Posted rather than run in place, because finish is called from the worker thread and
        // jobs is main-thread only.
        mainHandler.post(() -> {
            if (destroyed) {
                return;
            }
            jobs.remove(job);
            report.run();
            stopIfIdle();
        });
    }

    private void stopIfIdle() {
        // Skipped after destroy, when the service is already going away.
        if (jobs.isEmpty() && !destroyed) {
            if (notificationId != 0) {
                stopForeground(true);
            }
            stopSelf(lastStartId);
        }
    }

    /**
     * The string extra, or "" when missing.
     */
    protected static String stringExtra(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return (value != null) ? value : "";
    }

    /**
     * The exception's message, or its description when it has none.
     */
    protected static String messageOf(Exception e) {
        String message = e.getMessage();
        // An empty message falls back too, so the result always names at least the exception
        // class.
        return (message != null && message.length() > 0) ? message : e.toString();
    }

    /**
     * The foreground notification, on the "audio_cache" channel, which is created here too
     * since the service may run without AudioCacheService.
     */
    private Notification buildNotification() {
        AudioCacheService.createNotificationChannel(this, (NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
