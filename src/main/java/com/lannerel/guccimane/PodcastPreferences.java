/*
 * Reads the chosen player type from the app's private preferences, and returns STREAM when nothing
 * has been saved.
 */
package com.lannerel.guccimane;

import android.content.Context;

/**
 * The audio preferences shared by the screens.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.lannerel.guccimane.PodcastPreferences";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
