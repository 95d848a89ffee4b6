/*
 * handle sorts each start intent by action. A plain intent becomes a Request whose work goes to
 * the single worker thread, and a cancel marks the matching requests. The worker and the main
 * thread share only the Request. cancelJob sets cancelled under the request's lock, and the worker
 * either sees it before starting and skips the download, or polls the volatile flag between reads
 * and stops there. Every work ends in finish, so the job leaves the list and the service stops
 * once the queue drains. All outcomes reach callers as local broadcasts built by newBroadcast.
 */
package com.lannerel.guccimane;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads files one at a time, in the order they were requested, on a worker thread.
 *
 * A start intent without an action requests a download: FROM_URI is fetched (with the Accept
 * header ACCEPT_HEADER) into a temporary file beside TO_PATH, which is renamed to TO_PATH when
 * complete. Unless OVERWRITE is set, an existing non-empty file at TO_PATH counts as downloaded.
 * A response that is not 2xx, or whose content type is in UNACCEPTABLE_MIME_TYPES, is an error.
 *
 * The action com.lannerel.guccimane.FileDownloader.action.CANCEL with FROM_URI cancels the
 * queued or running downloads of that URI; the partial file is deleted.
 *
 * Progress is reported by local broadcasts com.lannerel.guccimane.FileDownloader.broadcast.*:
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; at most four a second), DOWNLOADED
 * (AUTOPLAY, AUTOPLAY_INTENT echoed), CANCELLED and ERROR (ERROR_MESSAGE). Each carries FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME and TIMESTAMP from the request. The service stops itself when no
 * download is left.
 */
public class FileDownloader extends CacheWorkerService<FileDownloader.Request> {

    static final String ACTION_CANCEL = "com.lannerel.guccimane.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.lannerel.guccimane.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.lannerel.guccimane.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.lannerel.guccimane.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.lannerel.guccimane.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.lannerel.guccimane.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lannerel.guccimane.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lannerel.guccimane.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.lannerel.guccimane.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.lannerel.guccimane.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lannerel.guccimane.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.lannerel.guccimane.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.lannerel.guccimane.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.lannerel.guccimane.extra.ERROR_MESSAGE";

    /**
     * A download fails with an IOException if connecting takes over 15 seconds or any single read
     * waits over 30.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * One download request. started and cancelled are guarded by the request itself, so a cancel
     * either reaches a request before it starts (and is reported at once) or while it runs (and
     * is reported by the worker).
     */
    static class Request {
        String fromUri;
        String toPath;
        String acceptHeader;
        String cacheFilename;
        long timestamp;
        boolean overwrite;
        boolean autoplay;
        PendingIntent autoplayIntent;
        ArrayList<String> unacceptableMimeTypes;
        /**
         * Written and read only under the request's lock, so started and cancelled change
         * together.
         */
        boolean started;
        /**
         * Volatile because the read loop in download polls it without taking the lock.
         */
        volatile boolean cancelled;
    }

    @Override
    protected void handle(Intent intent) {
        // Any action other than CANCEL or none is ignored, and the start still ends in stopIfIdle.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent);
        }
        else if (intent.getAction() == null) {
            enqueue(intent);
        }
    }

    private void enqueue(Intent intent) {
        final Request request = new Request();
        request.fromUri = stringExtra(intent, EXTRA_FROM_URI);
        request.toPath = stringExtra(intent, EXTRA_TO_PATH);
        request.acceptHeader = stringExtra(intent, EXTRA_ACCEPT_HEADER);
        request.cacheFilename = stringExtra(intent, EXTRA_AUDIO_CACHE_FILENAME);
        // Missing numbers and flags default to 0 and false, and missing strings become "" through
        // stringExtra. The autoplay intent and the MIME list stay null.
        request.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        request.overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        request.autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        request.autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        request.unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // A rejected request is reported but never becomes a job, so it cannot keep the service
        // running.
        if (request.fromUri.length() == 0 || request.toPath.length() == 0) {
            sendError(request, "Missing source or destination");
            return;
        }
        submit(request, () -> {
            try {
                boolean run;
                // Checking cancelled and setting started in one locked step leaves no gap in which
                // a cancel could go unreported by both sides.
                synchronized (request) {
                    run = !request.cancelled;
                    request.started = run;
                }
                if (run) {
                    download(request);
                }
            }
            finally {
                // Placed in finally so the job is always removed, even when download throws. The
                // report is empty because download has sent its own broadcast.
                finish(request, () -> { });
            }
        });
    }

    /**
     * Cancels every live request for FROM_URI. If there is none, CANCELLED is still broadcast so
     * the caller can clear an item that no downloader is working on.
     */
    private void cancel(Intent intent) {
        String fromUri = stringExtra(intent, EXTRA_FROM_URI);
        boolean found = false;
        for (Request request : new ArrayList<>(jobs)) {
            // Requests already cancelled are skipped, so a second cancel does not send CANCELLED
            // twice for the same request.
            if (request.fromUri.equals(fromUri) && !request.cancelled) {
                cancelJob(request);
                found = true;
            }
        }
        // An empty FROM_URI cancels nothing and sends nothing.
        if (!found && fromUri.length() > 0) {
            Request request = new Request();
            request.fromUri = fromUri;
            // The broadcast carries an empty TO_PATH, since no request holds one.
            request.toPath = "";
            request.cacheFilename = stringExtra(intent, EXTRA_AUDIO_CACHE_FILENAME);
            request.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            broadcastManager.sendBroadcast(newBroadcast(request, "CANCELLED"));
        }
    }

    /**
     * A request that has not started is reported CANCELLED here; a running one is stopped and
     * reported by the worker.
     */
    @Override
    protected void cancelJob(Request request) {
        boolean started;
        synchronized (request) {
            request.cancelled = true;
            started = request.started;
        }
        // A started request is left to the worker, which sends CANCELLED when it next checks the
        // flag, so each request gets only one CANCELLED.
        if (!started) {
            broadcastManager.sendBroadcast(newBroadcast(request, "CANCELLED"));
        }
    }

    /**
     * Runs on the worker thread and sends exactly one of DOWNLOADED, CANCELLED or ERROR after
     * DOWNLOADING.
     */
    private void download(Request request) {
        broadcastManager.sendBroadcast(newBroadcast(request, "DOWNLOADING"));

        File target = new File(request.toPath);
        // An existing non-empty file short-circuits to DOWNLOADED without network access. An empty
        // file is fetched again.
        if (!request.overwrite && target.isFile() && target.length() > 0) {
            sendDownloaded(request);
            return;
        }

        // Data goes to a .part file beside the target, so the target never holds a partial
        // download. The part file is deleted in the finally block.
        File temp = new File(request.toPath + ".part");
        URLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            File folder = target.getParentFile();
            // The result of mkdirs is not checked. A folder that cannot be made shows up as an
            // IOException when the part file is opened.
            if (folder != null) {
                folder.mkdirs();
            }

            connection = new URL(request.fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // An empty accept header leaves the connection's default Accept.
            if (request.acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", request.acceptHeader);
            }
            connection.connect();

            // Only HTTP connections have a status to check. Other URL schemes go straight to the
            // content type check.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                // Any code outside 200 to 299 ends the request. For example, 404 with the message
                // Not Found gives the error HTTP 404 Not Found.
                if (code < 200 || code > 299) {
                    String message = http.getResponseMessage();
                    sendError(request, "HTTP " + code + ((message != null) ? " " + message : ""));
                    return;
                }
            }

            // A missing content type is never unacceptable.
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, request.unacceptableMimeTypes)) {
                sendError(request, "Unacceptable content type " + contentType);
                return;
            }

            // getContentLength is -1 when the size is unknown. Clamping it to 0 sends TOTAL_BYTES
            // 0 and turns off the completeness check below.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long bytesRead = 0;
            // Zero makes the first chunk always report progress.
            long lastProgressTime = 0;
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read returns, so a cancel takes effect within one read, at
                // most the read timeout. The partial file is deleted in finally.
                if (request.cancelled) {
                    broadcastManager.sendBroadcast(newBroadcast(request, "CANCELLED"));
                    return;
                }
                out.write(buffer, 0, count);
                bytesRead += count;
                long now = System.currentTimeMillis();
                // With chunks arriving every 100 ms from time t, reports go out at t, t+300 and
                // t+600: each time, the first read at least 250 ms after the last report.
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                    lastProgressTime = now;
                    Intent progress = newBroadcast(request, "PROGRESS");
                    progress.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
                    progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            out.close();
            // Closed before the rename so all data is in the part file first, then cleared so
            // finally skips it.
            out = null;

            // A cancel that lands during the final read is caught here, before the file is moved
            // into place.
            if (request.cancelled) {
                broadcastManager.sendBroadcast(newBroadcast(request, "CANCELLED"));
                return;
            }
            // With a stated length of 1000 and 900 bytes read, the request fails as incomplete.
            // With an unknown length, any amount counts as complete.
            if (totalBytes > 0 && bytesRead < totalBytes) {
                sendError(request, "Download incomplete: " + bytesRead + " of " + totalBytes + " bytes");
                return;
            }
            // If renaming over an existing target fails, the old target is deleted and the rename
            // is tried once more.
            if (!temp.renameTo(target)) {
                target.delete();
                if (!temp.renameTo(target)) {
                    sendError(request, "Unable to write " + request.toPath);
                    return;
                }
            }
            sendDownloaded(request);
        }
        catch (IOException | RuntimeException e) {
            // Timeouts, bad URLs and write failures all end here as a single ERROR carrying the
            // exception's message.
            sendError(request, messageOf(e));
        }
        finally {
            close(in);
            close(out);
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            // After a successful rename no part file is left, so this removes only data from a
            // failed or cancelled download.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    private void sendDownloaded(Request request) {
        Intent intent = newBroadcast(request, "DOWNLOADED");
        intent.putExtra(EXTRA_AUTOPLAY, request.autoplay);
        if (request.autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, request.autoplayIntent);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(Request request, String message) {
        Intent intent = newBroadcast(request, "ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A broadcast FileDownloader.broadcast.name carrying the request's identifying extras.
     */
    private Intent newBroadcast(Request request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Adds CATEGORY_DEFAULT, so a receiver's intent filter has to include that category to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.fromUri);
        intent.putExtra(EXTRA_TO_PATH, request.toPath);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.cacheFilename);
        intent.putExtra(EXTRA_TIMESTAMP, request.timestamp);
        return intent;
    }

    /**
     * Compares the media type of contentType, without parameters, case-insensitively.
     */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        // No content type or no list means nothing is refused.
        if (contentType == null || unacceptable == null) {
            return false;
        }
        // For example, audio/MPEG; charset=x becomes audio/mpeg, which matches a listed "
        // Audio/Mpeg " once both are trimmed and lowered.
        String mediaType = contentType;
        int semicolon = mediaType.indexOf(';');
        if (semicolon >= 0) {
            mediaType = mediaType.substring(0, semicolon);
        }
        mediaType = mediaType.trim().toLowerCase(Locale.US);
        for (String type : unacceptable) {
            if (type != null && mediaType.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                // Nothing more can be done with a stream that fails to close.
            }
        }
    }
}
