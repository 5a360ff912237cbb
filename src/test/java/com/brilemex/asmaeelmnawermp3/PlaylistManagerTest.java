/*
 * Exercises Audio153469_PlaylistManager as a started service. Each intent names a job (LOAD, SAVE,
 * EXPAND or CANCEL) by its action suffix and passes the file name and options as extras. Outcomes
 * are read from broadcasts, which a receiver collects as "NAME STATUS" strings, and from the
 * status that readStatus returns. The manager's current playlist is static and shared between
 * jobs, so setUp clears it and tests set it before saving or expanding. run() starts one job and
 * returns its last broadcast, cancelled() holds the worker looper so a cancel is queued behind
 * jobs, and the last test drives the same jobs through the screen's lifecycle.
 */
package com.brilemex.asmaeelmnawermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The playlist manager's jobs, started by their intents as Audio153469 starts them. */
@RunWith( RobolectricTestRunner.class )
public class PlaylistManagerTest
{
	/**
	 * The manager's action, broadcast and extra names are built from these prefixes, so they must
	 * match the service's strings exactly or nothing is matched.
	 */
	private static final String ACTION = "com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.action.";
	private static final String BROADCAST = "com.brilemex.asmaeelmnawermp3.Audio153469.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.brilemex.asmaeelmnawermp3.PlaylistManager.extra.";
	/**
	 * The file SAVE writes and LOAD reads among the app's private files; the screen uses the same
	 * file.
	 */
	private static final String FILE = "Audio153469_playlist.json";

	private AppHost host;
	/**
	 * Each entry is a broadcast name, plus a space and the STATUS extra when present, e.g.
	 * "PLAYLIST_NOT_LOADED STALE".
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp()
	{
		host = new AppHost();
		// The current playlist is static, so it is cleared here or one test's playlist would leak
		// into the next.
		Audio153469_PlaylistManager.setCurrentPlaylist( null );
		IntentFilter filter = new IntentFilter();
		for ( String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" } )
			filter.addAction( BROADCAST + name );
		// An intent that carries a category matches only filters listing it, so the default
		// category is added for broadcasts that carry it.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		host.app.registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				String status = intent.getStringExtra( EXTRA + "STATUS" );
				broadcasts.add( intent.getAction().substring( BROADCAST.length() ) + ( status != null ? " " + status : "" ) );
			}
		}, filter );
	}

	@Test
	public void loadReportsFreshStaleMissingAndUnreadableFiles() throws Exception
	{
		Playlist saved = playlist();
		Audio153469_PlaylistManager.setCurrentPlaylist( saved );
		// Saves a known playlist and then clears it, so a later LOADED can only come from the
		// file.
		run( intent( "SAVE", FILE ) );
		Audio153469_PlaylistManager.setCurrentPlaylist( null );

		// A max age of 600000 ms, ten minutes, makes the file just written fresh.
		Intent load = intent( "LOAD", FILE ).putExtra( EXTRA + "MAX_AGE_MILLISECS", 600000L );
		assertEquals( "PLAYLIST_LOADED", run( load ) );
		assertEquals( PlaylistStatus.FRESH, Audio153469_PlaylistManager.readStatus( host.app ) );
		Playlist loaded = Audio153469_PlaylistManager.getCurrentPlaylist();
		assertEquals( saved.id, loaded.id );
		assertEquals( saved.items, loaded.items );
		assertEquals( TrackType.LIVE_STREAM, loaded.getItem( 1 ).trackType );
		assertEquals( Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode );

		File file = host.app.getFileStreamPath( FILE );
		String json = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
		// Setting every timestamp to 1 makes the file far older than the max age, so the same load
		// now reports STALE and loads nothing.
		Files.write( file.toPath(), json.replaceAll( "\"timestamp\":\\d+", "\"timestamp\":1" ).getBytes( StandardCharsets.UTF_8 ) );
		assertEquals( "PLAYLIST_NOT_LOADED STALE", run( load ) );
		assertEquals( PlaylistStatus.STALE, Audio153469_PlaylistManager.readStatus( host.app ) );

		Files.write( file.toPath(), "{ not a playlist".getBytes( StandardCharsets.UTF_8 ) );
		// Unparseable text gives ERROR_LOADING, and a deleted file gives NOT_FOUND. A load with no
		// file name sends an ERROR broadcast rather than NOT_LOADED.
		assertEquals( "PLAYLIST_NOT_LOADED ERROR_LOADING", run( load ) );
		assertTrue( file.delete() );
		assertEquals( "PLAYLIST_NOT_LOADED NOT_FOUND", run( load ) );
		assertEquals( "ERROR ERROR_LOADING", run( intent( "LOAD", null ) ) );
		assertEquals( PlaylistStatus.ERROR_LOADING, Audio153469_PlaylistManager.readStatus( host.app ) );
	}

	@Test
	@Config( qualifiers = "mcc999" )
	public void expandBuildsFromTheArraysKeepsTheBaseAndSaves()
	{
		Playlist base = playlist();
		Audio153469_PlaylistManager.setCurrentPlaylist( base );
		// With SAVE_AFTER_EXPANDING set, EXPAND sends EXPANDED then SAVED; run returns the last of
		// them.
		assertEquals( "PLAYLIST_SAVED", run( expand() ) );
		assertEquals( Arrays.asList( "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" ), broadcasts );

		Playlist expanded = Audio153469_PlaylistManager.getCurrentPlaylist();
		List<String> titles = new ArrayList<>();
		// Each track is checked as title=uri, so titles and files from the arrays must stay paired
		// and in order.
		for ( AudioItem item : expanded.items )
			titles.add( item.title + "=" + item.uri );
		assertEquals( Arrays.asList( "Low Tone=low_tone.wav", "Middle Tone=middle_tone.wav",
				"High Tone=high_tone.wav" ), titles );
		// The base playlist's identity and display fields carry over to the expanded one; only the
		// tracks come from the arrays.
		assertEquals( Arrays.asList( base.id, base.name, base.category, base.descriptorId, base.displayName, base.description ),
				Arrays.asList( expanded.id, expanded.name, expanded.category, expanded.descriptorId, expanded.displayName, expanded.description ) );
		assertTrue( host.app.getFileStreamPath( FILE ).exists() );

		Audio153469_PlaylistManager.setCurrentPlaylist( null );
		// Expanding builds on the current playlist, so without one it fails with ERROR_EXPANDING.
		assertEquals( "ERROR ERROR_EXPANDING", run( expand() ) );
		assertEquals( PlaylistStatus.ERROR_EXPANDING, Audio153469_PlaylistManager.readStatus( host.app ) );
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndNeedsOneAndAFileName()
	{
		// SAVE fails without a current playlist, and again with a playlist but no file name;
		// neither failure leaves a file.
		assertEquals( "ERROR ERROR_SAVING", run( intent( "SAVE", FILE ) ) );
		Audio153469_PlaylistManager.setCurrentPlaylist( playlist() );
		assertEquals( "ERROR ERROR_SAVING", run( intent( "SAVE", null ) ) );
		assertFalse( host.app.getFileStreamPath( FILE ).exists() );

		assertEquals( "PLAYLIST_SAVED", run( intent( "SAVE", FILE ) ) );
		assertEquals( PlaylistStatus.SAVED, Audio153469_PlaylistManager.readStatus( host.app ) );
		Audio153469_PlaylistManager.setCurrentPlaylist( null );
		assertEquals( "PLAYLIST_LOADED", run( intent( "LOAD", FILE ) ) );
		// Reloading the saved file gives back both tracks of the playlist.
		assertEquals( 2, Audio153469_PlaylistManager.getCurrentPlaylist().size() );
	}

	@Test
	@Config( qualifiers = "mcc999" )
	public void cancelStopsALoadAndAnExpansion()
	{
		Audio153469_PlaylistManager.setCurrentPlaylist( playlist() );
		run( intent( "SAVE", FILE ) );
		// CANCEL arrives while the job is still queued, so the job reports its cancellation
		// instead of finishing.
		assertEquals( Arrays.asList( "ERROR CANCELLED_LOADING" ), cancelled( intent( "LOAD", FILE ) ) );
		assertEquals( Arrays.asList( "ERROR CANCELLED_EXPANDING" ), cancelled( expand() ) );
		assertEquals( PlaylistStatus.CANCELLED_EXPANDING, Audio153469_PlaylistManager.readStatus( host.app ) );
		// A service that has expanded once reports a later cancelled expansion once.
		assertEquals( Arrays.asList( "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR CANCELLED_EXPANDING" ), cancelled( expand(), expand() ) );
	}

	@Test
	@Config( qualifiers = "mcc999" )
	public void screenExpandsOnFirstStartRefreshesSavesOnStopAndLoadsOnRestart()
	{
		ActivityController<Audio153469> controller = Robolectric.buildActivity( Audio153469.class ).setup();
		host.pump();
		// On first start there is no file, so the screen's load reports NOT_FOUND, then it expands
		// from the arrays and saves.
		assertEquals( Arrays.asList( "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" ), broadcasts );
		assertEquals( "Low Tone|Middle Tone|High Tone", rows( controller.get() ) );

		broadcasts.clear();
		MenuItem refresh = ( (Toolbar) controller.get().findViewById( R.id.toolbar ) ).getMenu().findItem( R.id.refresh );
		controller.get().onOptionsItemSelected( refresh );
		// While the refresh runs, its menu item shows an action view, which is removed once
		// expansion finishes.
		assertNotNull( refresh.getActionView() );
		host.pump();
		assertNull( refresh.getActionView() );
		assertEquals( Arrays.asList( "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" ), broadcasts );

		broadcasts.clear();
		// The file is deleted before stopping, to show that stopping writes it again.
		assertTrue( host.app.getFileStreamPath( FILE ).delete() );
		controller.pause().stop();
		host.pump();
		assertEquals( Arrays.asList( "PLAYLIST_SAVED" ), broadcasts );
		assertTrue( host.app.getFileStreamPath( FILE ).exists() );
		broadcasts.clear();
		controller.restart().start().resume();
		host.pump();
		// Restarting loads from the file, then saves again.
		assertEquals( Arrays.asList( "PLAYLIST_LOADED", "PLAYLIST_SAVED" ), broadcasts );
		assertEquals( "Low Tone|Middle Tone|High Tone", rows( controller.get() ) );

		controller.pause().stop().destroy();
		host.pump();
		broadcasts.clear();
		// A new screen after destroy also loads from the file instead of expanding.
		Audio153469 next = Robolectric.buildActivity( Audio153469.class ).setup().get();
		host.pump();
		assertEquals( Arrays.asList( "PLAYLIST_LOADED", "PLAYLIST_SAVED" ), broadcasts );
		assertEquals( "Low Tone|Middle Tone|High Tone", rows( next ) );
	}

	private Intent intent( String action, String filename )
	{
		// Explicit intents addressed to the manager class. The file name extra is left out when
		// null, so the missing-name errors can be tested.
		Intent intent = new Intent( ACTION + action, null, host.app, Audio153469_PlaylistManager.class );
		if ( filename != null )
			intent.putExtra( EXTRA + "FILENAME", filename );
		return intent;
	}

	private Intent expand()
	{
		// EXPAND reads tracks from four resource arrays by id and, with the last extra, saves to
		// FILE when done.
		return intent( "EXPAND", FILE ).putExtra( EXTRA + "FILES_RES_ID", R.array.Audio153469_track_files )
				.putExtra( EXTRA + "TITLES_RES_ID", R.array.Audio153469_track_titles )
				.putExtra( EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio153469_track_descriptions )
				.putExtra( EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio153469_track_types )
				.putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true );
	}

	/** Starts the service with the intent as the app does, runs its work and returns the last broadcast. */
	private String run( Intent intent )
	{
		// Cleared first so the returned entry belongs to this job. An empty list makes the get
		// throw, failing the test when the job sends nothing.
		broadcasts.clear();
		host.app.startService( intent );
		host.pump();
		return broadcasts.get( broadcasts.size() - 1 );
	}

	/**
	 * Gives one service the jobs, each done before the next, and CANCEL before its worker takes the
	 * last one up; returns the broadcasts.
	 */
	private List<String> cancelled( Intent... jobs )
	{
		broadcasts.clear();
		Audio153469_PlaylistManager service = Robolectric.buildService( Audio153469_PlaylistManager.class ).create().get();
		// The service's own worker looper is read by field name and paused, so started jobs queue
		// instead of running.
		ShadowLooper worker = shadowOf( (Looper) ReflectionHelpers.getField( service, "mServiceLooper" ) );
		worker.pause();
		for ( int job = 0; job < jobs.length; job++ )
		{
			// Idling before each start finishes the jobs queued so far, so only the last job is
			// pending when CANCEL comes. Start ids count up from 1.
			worker.idle();
			service.onStartCommand( jobs[job], 0, job + 1 );
		}
		service.onStartCommand( intent( "CANCEL", null ), 0, jobs.length + 1 );
		worker.idle();
		// Idling the main looper delivers the queued broadcasts to the receiver.
		AppHost.idle();
		return broadcasts;
	}

	private static Playlist playlist()
	{
		// Two tracks, a file and a live stream, with non-default modes and every descriptive field
		// set, so round trips and expansion can be checked field by field.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( "Audio153469/playlist_1", "Tracks" );
		builder.category = "Music";
		builder.descriptorId = "descriptor_1";
		builder.displayName = "Tones";
		builder.description = "Test tones";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.setTracks( new String[] { "low_tone.wav", "http://127.0.0.1:8000/" }, new String[] { "Low Tone", "Radio" },
				new String[] { "Low", "Live" }, new String[] { "audio", "live" } );
		return builder.build();
	}

	private static String rows( Audio153469 activity )
	{
		// Rows currently laid out, titles joined by "|", e.g. "Low Tone|Middle Tone|High Tone".
		ViewGroup list = activity.findViewById( R.id.recycler );
		StringBuilder rows = new StringBuilder();
		for ( int row = 0; row < list.getChildCount(); row++ )
			rows.append( row > 0 ? "|" : "" ).append( ( (TextView) list.getChildAt( row ).findViewById( R.id.audio_item_title ) ).getText() );
		return rows.toString();
	}
}
