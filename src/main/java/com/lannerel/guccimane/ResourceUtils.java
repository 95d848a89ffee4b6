/*
 * Finds the app's label, either through its string resource id or, when there is none, by loading
 * it through the package manager.
 */
package com.lannerel.guccimane;

import android.content.Context;

/**
 * The app's name, used where a screen has nothing better to say (the share fallback).
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * The resource id of the app's label, or 0 when the manifest gives a plain string.
     */
    public static int getAppLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppLabel(Context context, int labelRes) {
        // A positive id names a string resource; 0 means the manifest holds a plain string, which
        // loadLabel returns instead.
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
