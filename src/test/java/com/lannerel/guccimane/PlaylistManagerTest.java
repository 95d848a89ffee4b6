/*
 * Exercises the playlist manager of Audio486628. On start it expands a list entry by fetching a
 * remote playlist file from Host's routed server and saves the result as JSON in the app's files.
 * On later starts it loads that file instead, as long as the file is less than a day old. The
 * tests read the status through readStatus and the saved file directly, count fetches with
 * Host.requestsTo, and age, delete or corrupt the file between starts to force each branch.
 * start() opens the screen for every scenario. Other tests cover a track waiting for the
 * expansion, the refresh spinner, state kept across a reload, and Audio486609 building its list
 * without a manager.
 */
package com.lannerel.guccimane;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The second screen's list holds a playlist entry: its playlist manager expands it, saves it and
 * loads it again.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The rows AppTest.rows reports after expansion, one title / subtitle line per row. The last
     * two rows come from the fetched playlist file and the first four from the screen's own
     * entries.
     */
    static final String EXPANDED = "Sunrise / A quiet start\nHighway / Download it for the road\n"
            + "Night Drive / Another download\nCity Radio / The city's station\n"
            + "Mixtape Intro / From the mixtape\nMixtape Outro / From the mixtape\n";

    /**
     * getFileStreamPath resolves the name inside the app's private files directory; the file need
     * not exist.
     */
    static File saved() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("Audio486628_playlist.json");
    }

    /**
     * Needs only the application as context, so the status can be polled from waitFor lambdas.
     */
    static PlaylistStatus status() {
        return Audio486628_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits for SAVED rather than only for the open, so the file and status are settled before a
     * test reads them. Both a fresh expansion and a load of an existing file end in SAVED.
     */
    static ActivityController<? extends Activity> start() throws Exception {
        ActivityController<? extends Activity> controller =
                Host.open(Audio486628.class, new Intent(RuntimeEnvironment.getApplication(), Audio486628.class));
        Host.waitFor(() -> status() == PlaylistStatus.SAVED);
        return controller;
    }

    static JSONObject savedPlaylist() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
    }

    /** When the file was saved, or -1 while it is being written. */
    static long savedTime() {
        // Any failure, a missing file or JSON cut off mid-write, gives -1, so callers can poll
        // until a complete file with a new time appears.
        try {
            return savedPlaylist().getLong("savedTime");
        } catch (Exception e) {
            return -1;
        }
    }

    /** Makes the saved playlist file look saved the given number of hours ago. */
    static void ageSavedFile(int hours) throws Exception {
        JSONObject playlist = savedPlaylist();
        // Hours are turned into milliseconds in long arithmetic; e.g. 25 hours moves savedTime
        // back by 90000000.
        playlist.put("savedTime", playlist.getLong("savedTime") - hours * 3600000L);
        Files.write(saved().toPath(), playlist.toString().getBytes(StandardCharsets.UTF_8));
    }

    static MenuItem refreshItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstStartExpandsAndSavesThenLoadsWithinADay() throws Exception {
        Host.bindAudioService();
        // The routed body is in PLS form despite the .m3u path. File1 is relative and File2
        // absolute; the saved JSON below shows the relative one turned into a full URL against the
        // playlist's location.
        Host.route("/mixtape.m3u", 200, "audio/x-scpls", "[playlist]\nFile1=tracks/intro.wav\nTitle1=Mixtape Intro\n"
                + "Length1=-1\nFile2=http://127.0.0.1:8000/tracks/outro.wav\nTitle2=Mixtape Outro\nLength2=-1\n"
                + "NumberOfEntries=2\nVersion=2\n", 0);
        ActivityController<? extends Activity> first = start();
        assertEquals("only the PLS file's FileN lines are tracks", EXPANDED, AppTest.rows(first.get()));
        // Index 4 is the fifth track, the first one from the playlist file, which is Mixtape Intro
        // in EXPANDED.
        assertEquals("http://127.0.0.1:8000/tracks/intro.wav",
                savedPlaylist().getJSONArray("tracks").getJSONObject(4).getString("url"));
        assertTrue(saved().exists());
        assertEquals(1, Host.requestsTo("/mixtape.m3u"));
        first.pause().stop().destroy();

        ActivityController<? extends Activity> next = start();
        assertEquals(EXPANDED, AppTest.rows(next.get()));
        // A second start within a day loads the file, so the fetch count stays at 1.
        assertEquals("a fresh file is loaded, not expanded", 1, Host.requestsTo("/mixtape.m3u"));
        long savedTime = savedTime();
        next.pause().stop().destroy();
        // Destroying the screen saves again. The wait is for a savedTime that differs from before
        // and is not -1, meaning the write is complete before the file is touched.
        Host.waitFor(() -> savedTime() != savedTime && savedTime() != -1);

        // 25 hours is past a day, so this start fetches again and the count goes to 2.
        ageSavedFile(25);
        ActivityController<? extends Activity> stale = start();
        assertEquals("a file older than a day is expanded again", 2, Host.requestsTo("/mixtape.m3u"));
        long expandedTime = savedTime();
        stale.pause().stop().destroy();
        Host.waitFor(() -> savedTime() != expandedTime && savedTime() != -1);

        // A deleted file takes the missing-file branch, which is the third fetch.
        assertTrue(saved().delete());
        ActivityController<? extends Activity> missing = start();
        assertEquals("a missing file is expanded again", 3, Host.requestsTo("/mixtape.m3u"));
        long missingTime = savedTime();
        missing.pause().stop().destroy();
        Host.waitFor(() -> savedTime() != missingTime && savedTime() != -1);

        List<String> notLoaded = new ArrayList<>();
        // The receiver is registered on the local broadcast manager with CATEGORY_DEFAULT added,
        // and collects each STATUS extra in order.
        IntentFilter filter = new IntentFilter("com.lannerel.guccimane.Audio486628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notLoaded.add(intent.getStringExtra("com.lannerel.guccimane.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // A truncated JSON object must give exactly one ERROR_LOADING broadcast, after which the
        // manager expands again with a fourth fetch.
        Files.write(saved().toPath(), "{\"savedTime\":".getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals("a file that can't be read is a loading error", "[ERROR_LOADING]", notLoaded.toString());
        assertEquals("and is expanded again", 4, Host.requestsTo("/mixtape.m3u"));
    }

    @Test
    public void trackWaitingForTheListPlaysOnceItIsExpanded() throws Exception {
        Host.decodeTracksAs(60000);
        // Row 0 of the other screen plays first, so the service holds that screen's list when this
        // screen's track is asked for.
        PlaybackTest.tapRow(Host.open(Audio486609.class), 0);
        Activity activity = start().get();
        Host.waitFor(() -> DownloadTest.bound(activity));
        // With the saved file gone, the list cannot be loaded and has to be expanded before the
        // track can play.
        assertTrue(saved().delete());
        // Routes the track's audio so the download behind the menu entry can finish; the wait then
        // needs the service playing Highway.
        Host.route("/tracks/highway.wav", 200, "audio/x-wav", DownloadTest.AUDIO, 0);

        // The service plays the other screen's list, so it asks for this one, which is expanded.
        PlaybackTest.contextMenu(activity, 1, "Download and play");
        Host.waitFor(() -> Host.audio.get().isPlaying() && "Highway".equals(Host.audio.get().getTitle()));
    }

    @Test
    public void refreshReexpandsWithTheSpinner() throws Exception {
        Activity activity = start().get();
        // The playlist is now routed as audio/x-mpegurl with Host.MIXTAPE, and the rows must still
        // equal EXPANDED.
        Host.route("/mixtape.m3u", 200, "audio/x-mpegurl", Host.MIXTAPE, 400);
        refreshItem(activity).getActionView();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        Host.settle();
        assertTrue("the spinner turns", refreshItem(activity).isActionViewExpanded());
        // The spinner is checked as collapsed only after the second fetch and the SAVED status.
        Host.waitFor(() -> Host.requestsTo("/mixtape.m3u") == 2 && status() == PlaylistStatus.SAVED);
        Host.waitFor(() -> !refreshItem(activity).isActionViewExpanded());
        assertEquals(EXPANDED, AppTest.rows(activity));

        // A playlist file that can't be had: the expansion fails and the spinner stops.
        Host.route("/mixtape.m3u", 404, "text/html", "<html>Not found</html>", 400);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        Host.settle();
        assertTrue(refreshItem(activity).isActionViewExpanded());
        // A 404 ends in ERROR_EXPANDING and collapses the spinner, while the rows keep the list
        // expanded earlier.
        Host.waitFor(() -> status() == PlaylistStatus.ERROR_EXPANDING);
        Host.waitFor(() -> !refreshItem(activity).isActionViewExpanded());
        assertEquals("the list stays as it was", EXPANDED, AppTest.rows(activity));
    }

    @Test
    public void currentTrackAndModesSurviveAReload() throws Exception {
        Host.decodeTracksAs(60000);
        ActivityController<? extends Activity> controller = start();
        Activity activity = controller.get();
        // Row 4 is Mixtape Intro, a track from the fetched file, so the reload must restore an
        // index inside the expanded part.
        PlaybackTest.tapRow(activity, 4);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);

        controller.pause().stop();
        Host.waitFor(() -> status() == PlaylistStatus.SAVED);
        controller.restart().start().resume();
        // After the restart the status may read FRESH or SAVED, so either is accepted before the
        // playlist is read.
        Host.waitFor(() -> status() == PlaylistStatus.FRESH || status() == PlaylistStatus.SAVED);
        Host.settle();
        Playlist reloaded = Host.audio.get().getPlaylist();
        assertEquals(4, reloaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reloaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, reloaded.shuffleMode);
        assertEquals("Mixtape Intro", PlaybackTest.text(activity, R.id.track_title));
    }

    @Test
    public void theOtherScreenBuildsItsListDirectly() throws Exception {
        Activity activity = Host.open(Audio486609.class);
        // Four rows, no Audio486609_PlaylistManager service recorded by Host, and an UNKNOWN
        // status show this screen never runs a manager.
        assertEquals(4, ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertFalse(Host.services.containsKey(Audio486609_PlaylistManager.class.getName()));
        assertEquals(PlaylistStatus.UNKNOWN, Audio486609_PlaylistManager.readStatus(activity));
    }
}
