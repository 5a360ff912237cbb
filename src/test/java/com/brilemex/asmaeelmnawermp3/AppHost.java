/*
 * Creating the fixture configures the MediaPlayer, AsyncTask and storage shadows and binds
 * AudioService. Services are kept in the running map and reused across deliveries, except
 * IntentServices, which are rebuilt for every intent. The pump and idle methods drain the main
 * looper, so posted work and broadcasts take effect before a test checks any state.
 */
package com.brilemex.asmaeelmnawermp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the system's part for the app under Robolectric, and no more: external storage is mounted,
 * the bound services are the real ones, started-service intents reach their services, and
 * MediaPlayer knows the tracks.
 */
final class AppHost
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Services are stored by class so that repeated intents reach the same instance. Tests may put
	 * their own instances here beforehand so that deliver uses them.
	 */
	final Map<Class<?>, Service> running = new HashMap<>();
	/**
	 * Incremented before each onStartCommand call, so every start id is new.
	 */
	private int startId;

	AppHost()
	{
		// Every data source reports a 2000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider( ( DataSource source ) -> new ShadowMediaPlayer.MediaInfo( 2000, 0 ) );
		// AsyncTask work runs synchronously on the calling thread, so a task's background step is
		// finished when execute returns.
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		bind( AudioService.class );
	}

	/** Creates the real service and hands its binder to bindService. */
	<T extends Service> T bind( Class<T> serviceClass )
	{
		T service = Robolectric.buildService( serviceClass ).create().get();
		running.put( serviceClass, service );
		Intent intent = new Intent( app, serviceClass );
		// The binder is registered for the service's component, so a bindService call from the app
		// receives this instance.
		shadowOf( app ).setComponentNameAndServiceForBindService( new ComponentName( app, serviceClass ), service.onBind( intent ) );
		return service;
	}

	/** Delivers every started-service intent, runs the work it causes, and returns when all is done. */
	void pump()
	{
		// Idles first, so that intents started by queued main-thread work are already listed
		// before the queue is read.
		idle();
		Intent intent;
		while ( ( intent = shadowOf( app ).getNextStartedService() ) != null )
		{
			deliver( intent );
			idle();
		}
	}

	void deliver( Intent intent )
	{
		try
		{
			Class<?> serviceClass = Class.forName( intent.getComponent().getClassName() );
			Service service = running.get( serviceClass );
			if ( service == null )
			{
				// A service that is not yet running is built and created with the intent.
				// IntentServices are not stored, so the next intent gets a fresh instance.
				service = Robolectric.buildService( serviceClass.asSubclass( Service.class ), intent ).create().get();
				if ( !( service instanceof IntentService ) )
					running.put( serviceClass, service );
			}
			service.onStartCommand( intent, 0, ++startId );
			if ( service instanceof IntentService )
				shadowOf( (Looper) ReflectionHelpers.getField( service, "mServiceLooper" ) ).idle();
		}
		catch ( ClassNotFoundException e )
		{
			throw new IllegalStateException( e );
		}
	}

	static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** The user's choice in a track's context menu: the group is the action, the item id the track. */
	static void chooseTrackItem( Audio153469 activity, int group, int trackIndex )
	{
		RoboMenuItem item = new RoboMenuItem( trackIndex );
		item.setGroupId( group );
		activity.onContextItemSelected( item );
	}

	/** The track at that index of the screen's playlist. */
	static AudioItem track( Audio153469 activity, int index )
	{
		Playlist playlist = ReflectionHelpers.getField( activity, "playlist" );
		return playlist.getItem( index );
	}
}
