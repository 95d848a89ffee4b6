/*
 * Checks the three "set as" context-menu entries on both audio screens. A track must become the
 * default ringtone, notification or alarm sound through the media store, and a missing
 * write-settings permission must go through the system settings screen first. Live streams,
 * missing storage and devices without a phone must be refused with a toast. The static helpers set
 * up the environment before each scenario: mounted storage in open, permissions in grant, the
 * WRITE_SETTINGS app-op in allowWriteSettings. defaultSound reads back what RingtoneManager holds.
 * Entries are chosen through PlaybackTest.contextMenu.
 */
package com.lannerel.guccimane;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification or alarm sound, on both audio screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    static Activity open(Class<? extends Activity> screen) throws Exception {
        // Every screen opens with external storage mounted, whatever state an earlier step left.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Host.open(screen);
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Whether the user lets the app change system settings. */
    static void allowWriteSettings(boolean allowed) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The write-settings permission is held as an app-op for this uid and package;
        // MODE_ERRORED stands for a user who has not allowed it.
        shadowOf((AppOpsManager) app.getSystemService(Activity.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static String defaultSound(int type) {
        android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
        // null when no default is set for the type, so callers can wait until it turns non-null.
        return uri == null ? null : uri.toString();
    }

    private void setsEachDefault(Class<? extends Activity> screen, String title) throws Exception {
        grant(STORAGE);
        allowWriteSettings(true);
        Activity activity = open(screen);
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The three arrays are parallel: entry i sets sound type i, whose file must land under
        // folder i.
        for (int i = 0; i < entries.length; i++) {
            final int type = types[i];
            // Clearing the default first means the wait below is met only by this entry's result,
            // not by a default left by an earlier type or screen.
            RingtoneManager.setActualDefaultRingtoneUri(activity, type, null);
            PlaybackTest.contextMenu(activity, 0, entries[i]);
            Host.waitFor(() -> defaultSound(type) != null);
            // The sound is the track's file, kept by the media store as that type's sound.
            android.net.Uri uri = android.net.Uri.parse(defaultSound(type));
            // The title must be the track's, and the relative path must start with that type's
            // standard folder.
            android.database.Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                    new String[]{android.provider.MediaStore.MediaColumns.TITLE, android.provider.MediaStore.MediaColumns.RELATIVE_PATH},
                    null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(title, row.getString(0));
            assertTrue(row.getString(1), row.getString(1).startsWith(folders[i]));
            row.close();
            try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
                // If available() reports nothing the count is 0; otherwise every byte is read and
                // the total must be 844.
                assertEquals(844, in.available() > 0 ? readAll(in) : 0);
            }
        }
    }

    /**
     * Counts bytes one read at a time until -1, since available() gives only an estimate, not the
     * length.
     */
    static int readAll(java.io.InputStream in) throws java.io.IOException {
        int total = 0;
        while (in.read() != -1) {
            total++;
        }
        return total;
    }

    @Test
    public void assetTrackBecomesEachDefaultSound() throws Exception {
        setsEachDefault(Audio486609.class, "Morning");
        setsEachDefault(Audio486628.class, "Sunrise");
    }

    private void writeSettingsFirst(Class<? extends Activity> screen) throws Exception {
        grant(STORAGE);
        allowWriteSettings(false);
        Activity activity = open(screen);
        // With the app-op errored, the entry first shows a confirm dialog. Its positive button
        // starts the write-settings screen for a result, and no default is set yet.
        PlaybackTest.contextMenu(activity, 0, "Set as notification sound");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        // Allowing the app-op and then returning RESULT_OK for that same intent resumes the
        // pending request, which then sets the notification sound.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Host.waitFor(() -> defaultSound(RingtoneManager.TYPE_NOTIFICATION) != null);
        // Reset so the next screen's getLatestDialog returns its own dialog.
        ShadowDialog.reset();
    }

    @Test
    public void missingWriteSettingsGoesThroughTheSettingsScreen() throws Exception {
        writeSettingsFirst(Audio486609.class);
        // Clears the notification sound between screens, so the second run's wait is not met by
        // the first run's value.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.NOTIFICATION_SOUND, null);
        writeSettingsFirst(Audio486628.class);
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        grant(STORAGE);
        allowWriteSettings(true);
        for (Class<? extends Activity> screen : Arrays.asList(Audio486609.class, Audio486628.class)) {
            Activity activity = open(screen);
            // The live-stream row is 2 on the first screen and 3 on the second.
            int live = (screen == Audio486609.class) ? 2 : 3;
            PlaybackTest.contextMenu(activity, live, "Set as alarm sound");
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("A live stream can't be set as alarm sound"));

            // Unmounted storage refuses row 0 with a toast, and storage is mounted again before
            // the next step.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            PlaybackTest.contextMenu(activity, 0, "Set as alarm sound");
            assertEquals("No storage is available to set the alarm sound", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // Without telephony the ringtone entry is not offered, and a ringtone request is refused.
            shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            AppTest.rows(activity);
            com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
            ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                assertFalse("Set as ringtone".contentEquals(menu.getItem(i).getTitle()));
            }
            RoboMenuItem ringtone = new RoboMenuItem(0);
            ringtone.setGroupId(1);
            activity.onContextItemSelected(ringtone);
            assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            // GSM is restored so the next screen has a phone again.
            shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }
}
