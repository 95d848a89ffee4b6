/*
 * Boots the Application named in the manifest and its launcher activity under Robolectric, then
 * prints the application class, the screen, its title, the text of each visible list row and the
 * now-playing text. The steps run in a fixed order: Host.bindAudioService runs before the activity
 * is built, the main looper is idled before any view is read, and the list is measured and laid
 * out before its children are counted. At the end the controller takes the activity down.
 */
package com.lannerel.guccimane;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a device would: the Application that the manifest names, then
 * the manifest's launcher activity, and prints what its screen shows. Run it with the command in
 * README.md; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // The screen comes from the package manager, so it is whichever activity the manifest
        // marks as launcher. With no launcher activity, getLaunchIntentForPackage gives null and
        // the next statement throws a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Host.bindAudioService();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        // Runs the messages posted during setup, so work the screen queued has finished before its
        // views are read.
        shadowOf(controller.get().getMainLooper()).idle();
        Activity activity = controller.get();
        System.out.println("Screen: " + launcher.getName());
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView creates its row views only during layout, so without these two calls
        // getChildCount is 0 and no rows print. With a 1920-pixel-high list, only the rows that
        // fit are created and printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + (i + 1) + ". " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        TextView nowPlaying = (TextView) activity.findViewById(R.id.track_title);
        System.out.println("Now playing: " + nowPlaying.getText());
        // Runs the rest of the lifecycle in order, so the activity is released before the test
        // ends.
        controller.pause().stop().destroy();
    }
}
