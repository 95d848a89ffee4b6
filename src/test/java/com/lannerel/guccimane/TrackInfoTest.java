/*
 * Opens the "Track info" item of a row's context menu on both audio screens and checks the dialog
 * that follows. The cases are tags read from an asset track, a live station's status page, a
 * server page that is not a status page, cancelling the wait dialog, and an asset that cannot be
 * opened. Each case is a private helper that runs once per screen with that screen's own asset,
 * row and title. Host provides the assets, tags and HTTP routes. Each helper finds dialogs through
 * ShadowDialog.getLatestDialog and ends with ShadowDialog.reset, so the next screen's check never
 * sees an earlier dialog.
 */
package com.lannerel.guccimane;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * "Track info" from the rows' context menu, on both audio screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * liveStation's assertions read 12 as the listeners, 30 as the peak, 9 as the unique
     * listeners, 128 as the bitrate and the last value as the title. The values 1 and 100 are not
     * checked.
     */
    static final String STATUS = "<html><body>12,1,30,100,9,128,Night Song</body></html>";

    static ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception {
        return Host.open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The text of a field of the track-info dialog, or null while it is hidden. */
    static String field(int id) {
        // Only called after infoShown has held. With no dialog, getLatestDialog gives null and
        // this line throws. isShown is false when the view or any ancestor is not visible, so a
        // field the screen hides gives null and can be asserted with assertNull.
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    static boolean infoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The wait dialog is also the latest dialog while tags are read, so the title_text check
        // is what separates the track-info dialog from it.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    private void assetTags(Class<? extends Activity> screen, String asset, String title, String description) throws Exception {
        Host.nameAssets(asset);
        Host.tag("asset:" + asset, title, "The Band", "First Album", "2019");
        ActivityController<? extends Activity> controller = open(screen);
        PlaybackTest.contextMenu(controller.get(), 0, "Track info");
        Host.waitFor(TrackInfoTest::infoShown);
        assertEquals(title, field(R.id.title_text));
        assertEquals("The Band", field(R.id.artist_text));
        assertEquals("First Album", field(R.id.album_text));
        assertEquals("2019", field(R.id.year_text));
        assertEquals(description, field(R.id.description_text));
        assertNull(field(R.id.shoutcast_text));

        // A rotation keeps the dialog and its fields.
        controller.recreate();
        Host.settle();
        assertTrue(infoShown());
        assertEquals("The Band", field(R.id.artist_text));
        ShadowDialog.getLatestDialog().dismiss();

        // A rotation while the tags are still being read: the new screen shows the wait dialog
        // again, as Android does with the dialogs a screen manages, and reads them.
        PausedExecutorService reader = new PausedExecutorService();
        // AsyncTask work now stays queued in reader until runAll, so the tag read is still pending
        // when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(reader);
        // Waits until the list has rows, so the context menu has a row 0 to act on.
        Host.waitFor(() -> !AppTest.rows(controller.get()).isEmpty());
        PlaybackTest.contextMenu(controller.get(), 0, "Track info");
        controller.recreate();
        // The recreated activity is made to show dialog 3 again through the protected
        // Activity.showDialog, which is reached by reflection.
        Method showDialog = Activity.class.getDeclaredMethod("showDialog", int.class);
        showDialog.invoke(controller.get(), 3);
        // Lets the held read finish, so its result must reach the new activity. Then reset
        // restores the normal executor, so later steps are not held.
        reader.runAll();
        ShadowPausedAsyncTask.reset();
        Host.waitFor(TrackInfoTest::infoShown);
        assertEquals("The Band", field(R.id.artist_text));
        ShadowDialog.reset();
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        assetTags(Audio486609.class, "Audio486609/playlist_0/morning.wav", "Morning Tune", "The opening track");
        assetTags(Audio486628.class, "Audio486628/playlist_1/sunrise.wav", "Sunrise", "A quiet start");
    }

    private void liveStation(Class<? extends Activity> screen, int row) throws Exception {
        Activity activity = open(screen).get();
        // The route is set after the screen opens but before the menu is used, so the station
        // fetch gets STATUS.
        Host.route("/7.html", 200, "text/html", STATUS, 0);
        PlaybackTest.contextMenu(activity, row, "Track info");
        Host.waitFor(TrackInfoTest::infoShown);
        String status = field(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Station is online"));
        assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
        assertTrue(status, status.contains("Peak listeners: 30"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
        // Only the end of the title is checked, so the title must end with the status page's last
        // value.
        assertTrue(field(R.id.title_text).endsWith("Night Song"));
        ShadowDialog.reset();
    }

    @Test
    public void liveStreamShowsItsListenersAndBitrate() throws Exception {
        liveStation(Audio486609.class, 2);
        liveStation(Audio486628.class, 3);
    }

    private void notAStation(Class<? extends Activity> screen, int row, String title) throws Exception {
        Activity activity = open(screen).get();
        Host.route("/7.html", 200, "text/html", "<html><body><h1>Welcome</h1></body></html>", 0);
        // The count is taken before the menu is used, so the assertions compare relative to any
        // earlier requests.
        int asked = Host.requestsTo("/7.html");
        PlaybackTest.contextMenu(activity, row, "Track info");
        Host.waitFor(TrackInfoTest::infoShown);
        assertEquals(title, field(R.id.title_text));
        assertNull(field(R.id.shoutcast_text));
        assertEquals(asked + 1, Host.requestsTo("/7.html"));
        ShadowDialog.getLatestDialog().dismiss();

        PlaybackTest.contextMenu(activity, row, "Track info");
        Host.waitFor(TrackInfoTest::infoShown);
        assertEquals(title, field(R.id.title_text));
        // A second "Track info" on the same row must reuse the first answer, so the request count
        // stays at asked + 1.
        assertEquals("the server is not asked again", asked + 1, Host.requestsTo("/7.html"));
        ShadowDialog.reset();
    }

    @Test
    public void serverAnsweringWithAPageShowsTheStationWithoutDetails() throws Exception {
        notAStation(Audio486609.class, 2, "Local Radio");
        notAStation(Audio486628.class, 3, "City Radio");
    }

    private void cancel(Class<? extends Activity> screen, int row) throws Exception {
        Activity activity = open(screen).get();
        // This route passes 500 as its last argument, where the other routes pass 0.
        Host.route("/7.html", 200, "text/html", STATUS, 500);
        PlaybackTest.contextMenu(activity, row, "Track info");
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        wait.cancel();
        Host.settle();
        // The sleep outlasts that 500, and the settles on both sides run any pending work. A fetch
        // that cancel had not stopped would have shown the info dialog by now, so infoShown must
        // be false.
        Thread.sleep(700);
        Host.settle();
        assertFalse(infoShown());
        ShadowDialog.reset();
    }

    @Test
    public void cancellingTheWaitDialogStopsTheFetch() throws Exception {
        cancel(Audio486609.class, 2);
        cancel(Audio486628.class, 3);
    }

    /** Points the screen's list at an assets folder that does not exist. */
    static void loseAssets(Activity activity) throws Exception {
        // getDeclaredField searches only the screen's own class, so the field "playlist" must be
        // declared there and not in a superclass. Otherwise it throws NoSuchFieldException.
        Field field = activity.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        ((Playlist) field.get(activity)).folder = "missing";
    }

    @Test
    public void assetThatCannotBeOpenedFailsAsEachScreenSays() throws Exception {
        Activity first = open(Audio486609.class).get();
        loseAssets(first);
        PlaybackTest.contextMenu(first, 0, "Track info");
        // On the first screen an unreadable asset gives this exact toast and no dialog at all.
        assertEquals("Can't open track metadata\n(error accessing assets file)", ShadowToast.getTextOfLatestToast());
        assertFalse(infoShown());

        Activity second = open(Audio486628.class).get();
        loseAssets(second);
        PlaybackTest.contextMenu(second, 0, "Track info");
        // The second screen still opens the dialog, with the title filled in and the artist field
        // hidden.
        assertTrue(infoShown());
        assertEquals("Sunrise", field(R.id.title_text));
        assertNull(field(R.id.artist_text));
    }
}
