package com.lannerel.guccimane;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads into the audio cache from both screens' context menus, against a local web server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static final byte[] AUDIO = new byte[64 * 1024];

    /** The remote track of each screen: its row, address and title. */
    static final Object[][] REMOTE = {
            {Audio486609.class, 3, "/tracks/afternoon.wav", "Afternoon"},
            {Audio486628.class, 1, "/tracks/highway.wav", "Highway"},
    };

    @SuppressWarnings("unchecked")
    static Activity open(Object[] remote) throws Exception {
        Activity activity = Host.open((Class<? extends Activity>) remote[0]);
        Host.waitFor(() -> Host.cacheService().getCachedPath("") != null && bound(activity));
        return activity;
    }

    static boolean bound(Activity activity) throws Exception {
        java.lang.reflect.Field field = activity.getClass().getDeclaredField(
                activity instanceof Audio486609 ? "cacheService" : "audioCacheService");
        field.setAccessible(true);
        return field.get(activity) != null;
    }

    static String url(Object[] remote) {
        return "http://127.0.0.1:8000" + remote[2];
    }

    static CacheItem.Status status(Object[] remote) {
        return Host.cacheService().getCacheItem(url(remote)).status;
    }

    @Test
    public void downloadFetchesTheTrackWithAProgressNotification() throws Exception {
        for (Object[] remote : REMOTE) {
            Activity activity = open(remote);
            Host.route((String) remote[2], 200, "audio/x-wav", AUDIO, 0);
            PlaybackTest.contextMenu(activity, (Integer) remote[1], "Download");
            Notification notification = shadowOf(Host.cacheService()).getLastForegroundNotification();
            assertEquals("Downloading", shadowOf(notification).getContentTitle().toString());
            Host.waitFor(() -> Host.cacheService().isItemCached(url(remote)));
            assertEquals(CacheItem.Status.DOWNLOADED, status(remote));
            File file = new File(Host.cacheService().getCachedPath(url(remote)));
            assertEquals(AUDIO.length, file.length());

            // The row now offers the file itself.
            PlaybackTest.contextMenu(activity, (Integer) remote[1], "Delete download");
            Host.waitFor(() -> !Host.cacheService().isItemCached(url(remote)));
            assertFalse(file.exists());
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        Host.decodeTracksAs(60000);
        for (Object[] remote : REMOTE) {
            Activity activity = open(remote);
            Host.route((String) remote[2], 200, "audio/x-wav", AUDIO, 0);
            PlaybackTest.contextMenu(activity, (Integer) remote[1], "Download and play");
            Host.waitFor(() -> Host.audio.get().isPlaying() && remote[3].equals(Host.audio.get().getTitle()));
            assertFalse("it plays from the downloaded file", Host.audio.get().isStreaming());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        for (Object[] remote : REMOTE) {
            Activity activity = open(remote);
            Host.route((String) remote[2], 200, "audio/x-wav", AUDIO, 1500);
            PlaybackTest.contextMenu(activity, (Integer) remote[1], "Download");
            Host.waitFor(() -> Host.requestsTo((String) remote[2]) > 0);
            PlaybackTest.contextMenu(activity, (Integer) remote[1], "Cancel download");
            Host.waitFor(() -> status(remote) == CacheItem.Status.CANCELLED);
            Thread.sleep(1600);
            Host.settle();
            assertFalse(Host.cacheService().isItemCached(url(remote)));
        }
    }

    @Test
    public void serverErrorOrPageMarksTheItemError() throws Exception {
        Object[] failing = REMOTE[1];
        Activity activity = open(failing);
        Host.route((String) failing[2], 500, "audio/x-wav", AUDIO, 0);
        PlaybackTest.contextMenu(activity, (Integer) failing[1], "Download");
        Host.waitFor(() -> status(failing) == CacheItem.Status.ERROR);

        Object[] page = REMOTE[0];
        activity = open(page);
        Host.route((String) page[2], 200, "text/html", "<html>Sign in first</html>", 0);
        PlaybackTest.contextMenu(activity, (Integer) page[1], "Download");
        Host.waitFor(() -> status(page) == CacheItem.Status.ERROR);
        assertFalse(Host.cacheService().isItemCached(url(page)));

        // Without a network nothing is queued, and no download notification is left showing.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PlaybackTest.contextMenu(activity, (Integer) page[1], "Download");
        assertNull(shadowOf(Host.cacheService()).getLastForegroundNotification());
    }

    @Test
    public void downloadRequestedBeforeTheCacheIsChosenIsKept() throws Exception {
        Object[] remote = REMOTE[1];
        Host.bindAudioService();
        Host.route((String) remote[2], 200, "audio/x-wav", AUDIO, 300);
        // The request a screen sends while the cache service is not yet bound to it.
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent("com.lannerel.guccimane.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.lannerel.guccimane.extra.FROM_URI", url(remote)));
        Host.settle();
        open(remote);
        Host.waitFor(() -> Host.cacheService().isItemCached(url(remote)));
    }

    @Test
    public void cacheSurvivesARestart() throws Exception {
        Object[] remote = REMOTE[1];
        Activity activity = open(remote);
        Host.route((String) remote[2], 200, "audio/x-wav", AUDIO, 0);
        PlaybackTest.contextMenu(activity, (Integer) remote[1], "Download");
        Host.waitFor(() -> Host.cacheService().isItemCached(url(remote)));
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat");
        Host.waitFor(saved::exists);

        // A new start of the app reads the cache back.
        Host.bindAudioService();
        Activity again = open(remote);
        Host.waitFor(() -> Host.cacheService().isItemCached(url(remote)));
        PlaybackTest.contextMenu(again, (Integer) remote[1], "Delete download");
    }

    @Test
    public void playPauseStopAndStartOverActOnThePlayingRow() throws Exception {
        Host.decodeTracksAs(60000);
        for (Object[] remote : REMOTE) {
            Activity activity = open(remote);
            int row = (Integer) remote[1];
            PlaybackTest.tapRow(activity, row);
            assertTrue(Host.audio.get().isPlaying());
            PlaybackTest.wait(5000);

            PlaybackTest.contextMenu(activity, row, "Start over");
            assertTrue(Host.audio.get().getPosition() < 1000);
            PlaybackTest.contextMenu(activity, row, "Pause");
            assertTrue(Host.audio.get().isPaused());
            PlaybackTest.contextMenu(activity, row, "Stop");
            assertEquals(AudioService.PlaybackState.Stopped, Host.audio.get().getState());
        }

        // A downloaded track that is not playing offers to play its file.
        Object[] remote = REMOTE[1];
        Activity activity = open(remote);
        Host.route((String) remote[2], 200, "audio/x-wav", AUDIO, 0);
        PlaybackTest.contextMenu(activity, (Integer) remote[1], "Download");
        Host.waitFor(() -> Host.cacheService().isItemCached(url(remote)));
        PlaybackTest.contextMenu(activity, (Integer) remote[1], "Play");
        assertTrue(Host.audio.get().isPlaying());
        assertEquals("Highway", Host.audio.get().getTitle());
    }
}
