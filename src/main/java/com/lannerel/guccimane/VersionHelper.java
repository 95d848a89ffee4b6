package com.lannerel.guccimane;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name, as the manifest gives it.
 */
public final class VersionHelper {
    private VersionHelper() {
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
