/*
 * Subclasses build on this activity in a fixed order. Their onCreate calls setupActivity, which
 * calls back into setContentLayout and then wires up the toolbar. onPostCreate runs after that and
 * colours the screen's controls from the theme. Every onStart asks isHelperEnabled before
 * involving AppRate. The options menu is built from getActivityClasses, and each entry carries its
 * own launch Intent. onOptionsItemSelected only has to start that Intent, so it needs no
 * per-screen switch.
 */
package com.lannerel.guccimane;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, offers the app's other screens
 * in the options menu, and shows the rate prompt where the screen's helper allows it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen shows the app's rate prompt. The key names the prompt a screen
     * wants; "none" turns it off.
     */
    static class AppHelper {
        /**
         * Only a null key or "none" turns the prompt off. Every other key enables it, and the
         * context is not consulted.
         */
        boolean isEnabled(Context context, String key) {
            return key != null && !"none".equals(key);
        }
    }

    /**
     * Stays null when the layout has no R.id.toolbar view. Subclasses must check it before use.
     */
    protected Toolbar toolbar;

    protected abstract String getActivityTypeName();

    protected abstract String getActivityTitle();

    protected abstract boolean isHelperEnabled();

    protected abstract void setContentLayout();

    /** The class names of the screens that the options menu offers. */
    public abstract String[] getActivityClasses();

    /**
     * Colours the screen's own controls: their background and their foreground (-1 for "from the
     * toolbar theme").
     */
    protected abstract void applyToolbarColors(int actionBarColor, int menuItemColor);

    /**
     * Shows the screen's ads. The base screen has no ad container of its own.
     */
    public void showAds() {
    }

    /**
     * Sets the screen's layout, its toolbar as the action bar with the given title, and its ads.
     */
    protected void setupActivity(int titleResId) {
        // The layout must be set before findViewById, or the toolbar lookup finds nothing.
        setContentLayout();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Set after setSupportActionBar so that the title lands on the toolbar rather than on a
        // default action bar.
        setTitle(titleResId);
        showAds();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the screen's onCreate, so that its controls are in place.
        applyToolbarColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // AppRate still applies its own launch and day conditions, so a true result here only
        // allows the dialog; it does not force it.
        if (isHelperEnabled()) {
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    /**
     * Adds an item for each of the app's other screens, titled with its label, that opens it.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        PackageManager packageManager = getPackageManager();
        String[] classNames = getActivityClasses();
        for (int i = 0; i < classNames.length; i++) {
            // The current screen is left out, so the menu only offers the other screens.
            if (classNames[i].equals(getClass().getName())) {
                continue;
            }
            ComponentName component = new ComponentName(this, classNames[i]);
            try {
                CharSequence label = packageManager.getActivityInfo(component, 0).loadLabel(packageManager);
                // The id and order use the array index i even when earlier entries were skipped.
                // Ids therefore stay unique and follow the array order; for example, the entry at
                // index 2 gets id Menu.FIRST + 2.
                menu.add(Menu.NONE, Menu.FIRST + i, Menu.CATEGORY_SECONDARY + i, label)
                        .setIntent(new Intent().setComponent(component));
            } catch (PackageManager.NameNotFoundException e) {
                // A class name the package manager does not know gets no item, but the loop
                // continues with the rest.
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items added by createOptionsMenu carry an Intent. Any other item falls through to
        // the default handling.
        if (item.getIntent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
