package com.lannerel.guccimane;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import java.util.Date;

/**
 * This class is used to perform initializations that must take place when the application starts
 * (compared to when the main Activity starts).
 */
public class AndromoApplication extends AirBopApplication {
	/**
	 * Both statics stay null until onCreate runs.
	 */
	private static Resources resources = null;
	private static Context appContext = null;

	/**
	 * Returns the application context.
	 * @return Application Context
	 */
	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Starts or stops analytics tracking.
	 * @param enable True to enable tracking, false to disable.
	 */
	static void setTrackingEnabled(boolean enable) {
		if (enable) {
			AnalyticsHelper.start();
		} else {
			// stop needs a context, which is still null if this is called before onCreate.
			AnalyticsHelper.stop(appContext);
		}
	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// MultiDex is installed in attachBaseContext so that classes in secondary dex files can
		// load before onCreate.
		MultiDex.install(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		resources = getResources();
		appContext = getApplicationContext();

        AdHelper.initialize();

		// Initialize the rate app plugin, then record the install date (once) and the launch count.
		a.a.a.a_2 rate = a.a.a.a_2.a(this);
		rate.c = 1;
		rate.d = 0;
		rate.e_3 = 1;
		rate.b_3.g_3 = R.string.rate_popup_text;
		// A stored value of 0 means no install date has been written yet, so the date is recorded
		// only on the first start.
		if (rate.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
			SharedPreferences.Editor editor = a.a.a.e.a(rate.a_5);
			editor.putLong("android_rate_install_date", new Date().getTime());
			editor.apply();
		}
		Context rateContext = rate.a_5;
		// Runs on every application start, so the stored launch count goes up by one each time.
		// apply writes asynchronously.
		int launchTimes = a.a.a.e.c(rate.a_5) + 1;
		SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
		editor.putInt("android_rate_launch_times", launchTimes);
		editor.apply();
	}
}
