/*
 * Drives both audio screens, Audio486609 and Audio486628, through the same playback scenarios and
 * checks that their controls, labels and menus follow the AudioService held in Host.audio. Each
 * scenario is a private method that takes the screen class plus the titles or texts that screen
 * shows, and each @Test runs it once per screen. The static helpers are package-visible and are
 * reused by PlaylistManagerTest and RingtoneTest. The helpers that act (tapRow, click, wait,
 * contextMenu) call Host.settle() after acting, before the caller asserts. Every scenario that
 * plays ends with the service stopped, so the next screen starts from a stopped service.
 */
package com.lannerel.guccimane;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through AudioService from both audio screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Reads a TextView's current text as a String; the cast throws ClassCastException if the id
     * names some other kind of view.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * AppTest.rows is called only for its effect, and its result is dropped. getChildAt indexes
     * the laid-out children, so row must be a row on screen, or getChildAt returns null and the
     * click throws.
     */
    static void tapRow(Activity activity, int row) {
        AppTest.rows(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Host.settle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    /**
     * Advances the main looper's clock by millis and runs the work due in that span, so timed code
     * moves forward; e.g. wait(5500) after a tap is what brings the current-time label to 0:05.
     */
    static void wait(int millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        Host.settle();
    }

    private void controlsFollowTheService(Class<? extends Activity> screen, String first, String second) throws Exception {
        // 60000 ms is one minute, which is the 1:00 checked on the total-time label below,
        // whichever track is tapped.
        Host.decodeTracksAs(60000);
        ActivityController<? extends Activity> controller = Host.open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
        Activity activity = controller.get();
        AudioService service = Host.audio.get();

        tapRow(activity, 0);
        // The message carries the service state and the shown title, so a failure reports what the
        // service was doing instead of a bare false.
        assertTrue(service.getState() + " " + text(activity, R.id.track_title), service.isPlaying());
        assertEquals(first, text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // 5500 rather than 5000 leaves half a second of margin; the label still reads 0:05, so it
        // counts whole seconds and drops the half second.
        wait(5500);
        assertEquals("0:05", text(activity, R.id.time_current));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. The value 30000 must
        // move the service's position and also redraw the label as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.settle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // Only a change of visibility is checked, because the blink's phase at the moment of
        // pausing is not fixed.
        int before = time.getVisibility();
        wait(500);
        assertTrue("the time blinks while paused", time.getVisibility() != before);

        // A stopped screen stops blinking, and blinks again once it is started.
        controller.pause().stop();
        // Two checks 500 ms apart both see VISIBLE. One check alone could land on the visible half
        // of a blink; the pair shows the blinking stopped and left the label shown.
        wait(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        wait(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        controller.restart().start().resume();
        // The first wait after resuming lets the blink restart before the baseline visibility is
        // taken.
        wait(500);
        before = time.getVisibility();
        wait(500);
        assertTrue("the time blinks again", time.getVisibility() != before);

        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        // Playing again must end the blink with the label visible, never leave it hidden.
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next and then previous returns to the first title, so both directions are checked from
        // the same row.
        click(activity, R.id.next);
        assertEquals(second, text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals(first, text(activity, R.id.track_title));

        // Stop is reached through the options menu. It also leaves the shared service stopped for
        // the next scenario.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Long-presses the row and selects the context-menu entry with the given title. */
    static void contextMenu(Activity activity, int row, String title) {
        // Builds the row's context menu without a long press and matches entries by title with
        // contentEquals, because titles are CharSequence. The first match goes to
        // onContextItemSelected. A missing title fails the test instead of silently doing nothing.
        AppTest.rows(activity);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    static String sharedText(Activity activity) {
        // getNextStartedActivity takes the next started intent off the queue, so each call sees
        // the one after. The intent must be ACTION_SEND, and its EXTRA_TEXT is returned. If
        // nothing was started it is null, and getAction throws.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    static int iconOf(Activity activity, int id) {
        // Returns the resource id the ImageView's drawable was created from, so icons are compared
        // as drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void controlsFollowTheServiceOnTheFirstScreen() throws Exception {
        controlsFollowTheService(Audio486609.class, "Morning", "Evening");
    }

    @Test
    public void controlsFollowTheServiceOnTheSecondScreen() throws Exception {
        controlsFollowTheService(Audio486628.class, "Sunrise", "Highway");
    }

    /**
     * The AutoPlayTrack extra of 1 picks the second row. That is why the expected titles are
     * Evening and Highway, the second titles in controlsFollowTheService.
     */
    private void autoPlay(Class<? extends Activity> screen, String title) throws Exception {
        Host.decodeTracksAs(60000);
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("AutoPlayTrack", 1);
        ActivityController<? extends Activity> controller = Host.open(screen, launch);
        Host.settle();
        AudioService service = Host.audio.get();
        assertTrue(service.isPlaying());
        assertEquals(title, text(controller.get(), R.id.track_title));

        // A rotation does not start the track again.
        wait(5000);
        controller.recreate();
        Host.settle();
        // After 5000 ms of play the position must still be at least 5000. Had the recreated screen
        // acted on the auto-play extra again, the track would have restarted near 0.
        assertTrue(service.getPosition() >= 5000);
        Activity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.settle();
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() throws Exception {
        // Both screens run in one test, one after the other; the second relies on the first having
        // stopped the service at its end.
        autoPlay(Audio486609.class, "Evening");
        autoPlay(Audio486628.class, "Highway");
    }

    private void shuffleAndRepeat(Class<? extends Activity> screen) throws Exception {
        // Tracks of 10000 ms keep the end-of-track waits below short; e.g. 10500 passes one track
        // end with 500 ms to spare.
        Host.decodeTracksAs(10000);
        ActivityController<? extends Activity> controller = Host.open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
        Activity activity = controller.get();
        AudioService service = Host.audio.get();
        // The preferences file is named after AudioActivity, not after either screen. It is read
        // directly to check the stored PLAYLIST_MODE string.
        SharedPreferences prefs = activity.getSharedPreferences("com.lannerel.guccimane.AudioActivity", 0);

        // Each tap toggles shuffle, so two taps check the toast and the stored mode for both
        // settings.
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // Repeat cycles one track, then all tracks, then off. Each tap's toast is checked, and for
        // the first two the icon's resource too.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(activity, R.id.indicator_repeat));
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(activity, R.id.indicator_repeat));
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu items set the modes without the buttons, and the asserts read the service's
        // Playlist fields directly.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

        // Kept across a restart of the screen.
        controller.pause().stop().destroy();
        // The screen is opened again without an intent and must show the single-track repeat icon
        // chosen before the destroy.
        Activity again = Host.open(screen);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(again, R.id.indicator_repeat));

        // At the end of a track: one track repeats it, all tracks wraps around, off stops.
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        // last is the final row's index; e.g. 3 if the adapter holds 4 rows.
        int last = ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
        tapRow(again, last);
        // 10500 ms plays the 10000 ms track to its end. Single-track repeat is still on, so the
        // index stays at last and playback goes on.
        wait(10500);

        assertEquals(last, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        shadowOf(again).clickMenuItem(R.id.repeat_mode_all);
        // With all-tracks repeat, the next track end wraps the index from last to 0.
        wait(10000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        shadowOf(again).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, each track end moves one row, so last waits go from 0 to the final row;
        // e.g. with 4 rows, three waits step 0 to 1 to 2 to 3.
        for (int i = 0; i < last; i++) {
            wait(10000);
        }
        assertEquals(last, service.getPlaylist().getCurrentIndex());
        // One more track end with repeat off has no next row, so the service stops.
        wait(10000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatModesFollowTheButtonsAndTheMenu() throws Exception {
        shuffleAndRepeat(Audio486609.class);
        shuffleAndRepeat(Audio486628.class);
    }

    /**
     * liveRow is a row whose context-menu share text holds its stream address as well as its
     * title. It checks that a row shares its own text and not what is playing.
     */
    private void share(Class<? extends Activity> screen, String firstText, int liveRow, String liveText) throws Exception {
        Host.decodeTracksAs(60000);
        Activity activity = Host.open(screen);

        // Before anything plays, the options-menu share sends a generic text.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio Player", sharedText(activity));

        contextMenu(activity, 0, "Share");
        assertEquals(firstText, sharedText(activity));
        contextMenu(activity, liveRow, "Share");
        assertEquals(liveText, sharedText(activity));

        // Once row 0 plays, the options-menu share sends the same text as that row's context-menu
        // share.
        tapRow(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(firstText, sharedText(activity));
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.settle();
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        share(Audio486609.class, "Listening to Morning", 2, "Listening to Local Radio http://127.0.0.1:8000/stream");
        share(Audio486628.class, "Listening to Sunrise", 1, "Listening to Highway http://127.0.0.1:8000/tracks/highway.wav");
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Audio486609.class, Audio486628.class)) {
            Activity activity = Host.open(screen);
            shadowOf(activity).clickMenuItem(R.id.goto_current_track);
            assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
            // Without the reset, the second screen's assert could pass on the toast the first
            // screen showed.
            ShadowToast.reset();
        }
    }
}
