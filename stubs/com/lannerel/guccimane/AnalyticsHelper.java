package com.lannerel.guccimane;

import android.content.Context;

/**
 * Stand-in for the analytics service. Nothing is sent anywhere; it only keeps whether tracking is
 * on, which the About screen reports.
 */
public final class AnalyticsHelper {
    private static boolean enabled;

    private AnalyticsHelper() {
    }

    public static void start() {
        enabled = true;
    }

    public static void stop(Context context) {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
