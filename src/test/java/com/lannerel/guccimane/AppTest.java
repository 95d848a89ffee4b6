package com.lannerel.guccimane;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, its two audio screens, its menu and its About screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    /** Lays the list out and returns the texts of its rows, "title / description" each. */
    static String rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append(((TextView) row.findViewById(R.id.row_title)).getText()).append(" / ")
                    .append(((TextView) row.findViewById(R.id.row_description)).getText()).append('\n');
        }
        return text.toString();
    }

    /** Selects the toolbar menu's item with the given title, as a tap on it does. */
    static Intent selectMenuItem(Activity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void startConfiguresTheRatePromptAndCountsLaunches() throws Exception {
        // The rate library keeps the first Application it is given; each test has a new one.
        Host.newProcess();
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        rate.edit().clear().commit();

        app.onCreate();
        long installDate = rate.getLong("android_rate_install_date", 0);
        assertTrue(installDate > 0);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        assertTrue(AdHelper.isInitialized());
        assertTrue(AnalyticsHelper.isEnabled());

        app.onCreate();
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
        assertEquals(installDate, rate.getLong("android_rate_install_date", 0));
    }

    @Test
    public void bothScreensShowTheirTracks() throws Exception {
        Activity first = Host.open(Audio486609.class);
        assertEquals("Tracks", first.getTitle().toString());
        assertEquals("Morning / The opening track\nEvening / The closing track\nLocal Radio / The live station\n"
                + "Afternoon / A download for later\n", rows(first));

        Activity second = Host.open(Audio486628.class);
        assertEquals("More Tracks", second.getTitle().toString());
        assertEquals("Sunrise / A quiet start\nHighway / Download it for the road\nNight Drive / Another download\nCity Radio / The city's station\n"
                + "Mixtape Intro / From the mixtape\nMixtape Outro / From the mixtape\n", rows(second));
    }

    @Test
    public void menuReachesTheOtherScreenAndTheAboutScreen() throws Exception {
        Activity launcher = Host.open(Audio486609.class);
        Intent other = selectMenuItem(launcher, "More Tracks");
        assertEquals(Audio486628.class.getName(), other.getComponent().getClassName());
        Activity second = Host.open(Audio486628.class, other).get();
        assertTrue(rows(second).startsWith("Sunrise"));

        Intent about = selectMenuItem(second, "About");
        AndromoAboutActivity screen = Robolectric.buildActivity(AndromoAboutActivity.class, about).setup().get();
        assertEquals("About Audio Player", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(screen, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(screen, R.id.app_developer));
        assertEquals("Build 5.1.2/2.0", text(screen, R.id.build_version));
        assertEquals("Copyright © 2019", text(screen, R.id.copyright));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.analytics_notice).getVisibility());

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aboutHidesTheAnalyticsNoticeWhileTrackingIsOff() {
        AndromoApplication.setTrackingEnabled(false);
        AndromoAboutActivity screen = open(AndromoAboutActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.analytics_notice).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void preferencesFragmentShowsInAScreenOfTheApp() {
        AndromoAboutActivity host = open(AndromoAboutActivity.class);
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getListView());
        assertEquals(0, fragment.getListView().getAdapter() == null ? 0 : fragment.getListView().getAdapter().getItemCount());
    }

    @Test
    public void aspectRatioImageViewKeepsTheRatioInsideItsAnchor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout anchor = new FrameLayout(activity);
        anchor.setId(R.id.about_separator);
        anchor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectConstrain, "width|height")
                .addAttribute(R.attr.aspectRatioAnchor, "@id/about_separator")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        anchor.addView(view);

        // 300x400 offered, the anchor allows 400 x 0.5 = 200 wide: a 2:1 drawable gets 200x100.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        assertFalse(view.getMeasuredWidth() > 300);
    }
}
