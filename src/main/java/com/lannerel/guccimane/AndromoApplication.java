package com.lannerel.guccimane;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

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

		setTrackingEnabled(true);

		// Initialize the rate app plugin, then record the install date (once) and the launch count.
		// monitor() writes the install date only on the first start, and raises the stored launch
		// count by one on every start.
		AppRate.with(this)
				.setInstallDays(1)
				.setLaunchTimes(0)
				.setRemindInterval(1)
				.setMessage(R.string.rate_popup_text)
				.monitor();
	}
}
