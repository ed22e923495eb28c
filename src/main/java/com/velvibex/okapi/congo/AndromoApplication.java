/*
 * Application subclass that enables multidex and keeps the resources and application context in
 * static fields. At startup it creates the settings and services singletons and runs ad setup.
 */
package com.velvibex.okapi.congo;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
	private static Resources resources;
	private static Context appContext;

	private RefWatcher appWatcher;

	/** The application context, once onCreate has run. */
	static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// MultiDex must be installed here, before onCreate, so that classes in secondary dex files
		// can load.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Leak watching is off; appWatcher holds the no-op watcher.
		appWatcher = RefWatcher.DISABLED;

		resources = getResources();
		appContext = getApplicationContext();

		// Touch the singletons so they are created at startup
		AppSettings settings = AppSettings.Holder.INSTANCE;

		AdUtils.init();

		AppServices services = AppServices.Holder.INSTANCE;
	}
}
