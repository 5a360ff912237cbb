/*
 * Application subclass that installs MultiDex while the base context is attached. In onCreate it
 * caches the resources and application context in static fields. It also touches the
 * AppController, AppSetup and AppSession singletons so they exist from startup. getAppContext
 * returns the cached context, which stays null until onCreate has run.
 */
package com.brilemex.asmaeelmnawermp3;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication
{
	private RefWatcher sharedWatcher;
	private static Resources resources;
	private static Context appContext;

	@Override
	protected void attachBaseContext( Context base )
	{
		super.attachBaseContext( base );
		// Installed here, before onCreate, so that classes in secondary dex files can be loaded by
		// the startup code that follows.
		android.support.multidex.MultiDex.install( this );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		sharedWatcher = RefWatcher.DISABLED;
		resources = getResources();
		appContext = getApplicationContext();
		// touch the singletons so they are created at startup
		AppController instance = AppController.Holder.INSTANCE;
		AppSetup.init();

		AppSession session = AppSession.Holder.INSTANCE;
	}

	static Context getAppContext()
	{
		return appContext;
	}
}
