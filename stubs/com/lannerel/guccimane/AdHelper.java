package com.lannerel.guccimane;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network. It shows no ad: it only records that the network was initialized
 * and clears the ad container it is given.
 */
public final class AdHelper {
    private static boolean initialized;

    private AdHelper() {
    }

    public static void initialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void show(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void resume() {
    }
}
