/*
 * Drives the Audio153469 track list screen under Robolectric against the AudioService taken from
 * the host. It checks that list taps, transport buttons, menu options and seek bar touches reach
 * the service, and that the service's state comes back to the screen. Each test begins in start(),
 * which builds the host, takes the service and opens the screen. The helpers act on a view and
 * then pump the host, so asserts see the work that action posted. Time moves only through idleFor,
 * which advances the main looper's clock, so track ends and blinking happen without real waiting.
 */
package com.brilemex.asmaeelmnawermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The track list screen and playback, through Audio153469 as the app starts it. */
@RunWith( RobolectricTestRunner.class )
public class PlaybackTest
{
	/**
	 * Built fresh for each test; its running map yields the service, and it is pumped after every
	 * action.
	 */
	private AppHost host;
	/**
	 * Taken before the screen opens. Tests read playback state straight from it and set its
	 * playlist to make it play a list other than the one shown.
	 */
	private AudioService service;
	/**
	 * Kept so a test can take the screen through pause, stop and destroy and then reopen it with
	 * open().
	 */
	private ActivityController<Audio153469> controller;
	private Audio153469 activity;

	@Before
	public void start()
	{
		host = new AppHost();
		// The cast relies on the running map holding an AudioService under its class key.
		service = (AudioService) host.running.get( AudioService.class );
		open();
	}

	private void open()
	{
		// setup() takes the activity through create, start and resume. Pumping afterwards lets
		// work posted during startup finish before the first assert.
		controller = Robolectric.buildActivity( Audio153469.class ).setup();
		activity = controller.get();
		host.pump();
	}

	/**
	 * ListView children exist only for rows on screen, and child 0 is the first visible position.
	 * With first visible 2, track 3 is child 1; a track scrolled out of view gives null.
	 */
	private View row( int track )
	{
		ListView list = activity.findViewById( R.id.recycler );
		return list.getChildAt( track - list.getFirstVisiblePosition() );
	}

	private String text( View view, int id )
	{
		return ( (TextView) view.findViewById( id ) ).getText().toString();
	}

	/**
	 * A row counts as marked when its marker view is visible; tests use this to see which track
	 * the screen treats as current.
	 */
	private boolean marked( int track )
	{
		return row( track ).findViewById( R.id.audio_item_marker ).getVisibility() == View.VISIBLE;
	}

	private void tap( int track )
	{
		row( track ).performClick();
		host.pump();
	}

	private void click( int id )
	{
		activity.findViewById( id ).performClick();
		host.pump();
	}

	/**
	 * Calls the handler directly with a fake item that carries only the id, so the options menu
	 * need not be inflated.
	 */
	private void option( int id )
	{
		activity.onOptionsItemSelected( new RoboMenuItem( id ) );
		host.pump();
	}

	/**
	 * Runs everything due on the main looper within the given span, then pumps the host so
	 * progress updates and track ends take effect.
	 */
	private void idleFor( long millis )
	{
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
		host.pump();
	}

	/**
	 * Reads the playlist the list adapter shows, not the service's, so tests can inspect or change
	 * the screen's own copy.
	 */
	private Playlist playlist()
	{
		return ( (AudioListAdapter) ( (ListView) activity.findViewById( R.id.recycler ) ).getAdapter() ).playlist;
	}

	/**
	 * Fails unless the next started activity is a send intent. Each call consumes one started
	 * intent.
	 */
	private String shared()
	{
		Intent intent = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, intent.getAction() );
		return intent.getStringExtra( Intent.EXTRA_TEXT );
	}

	private boolean shown( int id )
	{
		return activity.findViewById( id ).getVisibility() == View.VISIBLE;
	}

	private Menu menu()
	{
		// A throwaway menu built through a PopupMenu. The screen's create and prepare callbacks
		// then set its checked items as they would for the real menu.
		Menu menu = new PopupMenu( activity, null ).getMenu();
		activity.onCreateOptionsMenu( menu );
		activity.onPrepareOptionsMenu( menu );
		return menu;
	}

	private String text( int id )
	{
		return text( activity.getWindow().getDecorView(), id );
	}

	private Object tint( int id )
	{
		// Only compared between views: the play button's filter stands as the active tint in the
		// mode tests.
		return ( (ImageView) activity.findViewById( id ) ).getColorFilter();
	}

	/**
	 * A two-track playlist the screen never loaded, given to the service so it plays a different
	 * list from the one shown.
	 */
	private static Playlist otherPlaylist()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( "other", "Other" );
		builder.setTracks( new String[] { "low_tone.wav", "high_tone.wav" }, null, null, null );
		return builder.build();
	}

	@Test
	@Config( qualifiers = "w320dp-h300dp" )
	public void listShowsTracksAndKeepsItsPositionAcrossRestart()
	{
		String[] titles = activity.getResources().getStringArray( R.array.Audio153469_track_titles );
		assertEquals( titles.length, ( (ListView) activity.findViewById( R.id.recycler ) ).getCount() );
		assertEquals( titles[ 0 ], text( row( 0 ), R.id.audio_item_title ) );
		assertFalse( marked( 0 ) );

		activity.onTrackClick( -1 ); // a negative index is ignored
		host.pump();
		assertTrue( service.isStopped() );

		tap( 1 );
		assertTrue( marked( 1 ) );
		assertFalse( marked( 0 ) );

		( (ListView) activity.findViewById( R.id.recycler ) ).setSelection( 2 );
		// Idling lets the selection take effect before the screen is destroyed. The reopened
		// screen must bring back first visible position 2.
		AppHost.idle();
		controller.pause().stop().destroy();
		open();
		ListView list = activity.findViewById( R.id.recycler );
		assertEquals( 2, list.getFirstVisiblePosition() );
		assertEquals( titles[ 2 ], text( list.getChildAt( 0 ), R.id.audio_item_title ) );
	}

	@Test
	public void tappedTrackPlaysWithTimesSeekPauseAndStop()
	{
		tap( 0 );
		SeekBar seekBar = activity.findViewById( R.id.seekbar );
		assertTrue( service.isPlaying() );
		assertTrue( shown( R.id.pause ) );
		assertFalse( shown( R.id.play ) );
		// A max of 2000 together with a total of 0:02 shows the seek bar range is the track length
		// in milliseconds.
		assertEquals( 2000, seekBar.getMax() );
		assertEquals( "0:02", text( R.id.time_total ) );
		assertEquals( "Low Tone", text( R.id.track_title ) );

		idleFor( 1000 );
		// After 1000 ms of looper time, progress must be near 1000, within 50 to allow for the
		// update step.
		assertEquals( 1000, seekBar.getProgress(), 50 );
		assertEquals( "0:01", text( R.id.time_current ) );

		long now = SystemClock.uptimeMillis();
		// The touch point is three quarters of the way along the bar between its paddings, so on
		// this 2000 ms track the seek lands near 0.75 × 2000 = 1500.
		float x = seekBar.getPaddingLeft() + ( seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight() ) * 0.75f;
		seekBar.onTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_DOWN, x, 1, 0 ) );
		seekBar.onTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_UP, x, 1, 0 ) );
		host.pump();
		assertEquals( 1500, service.getCurrentPosition(), 20 );

		click( R.id.pause );
		assertTrue( service.isPaused() );
		assertTrue( shown( R.id.play ) );
		View elapsed = activity.findViewById( R.id.time_current );
		// While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
		// another 500.
		idleFor( 500 );
		assertEquals( View.INVISIBLE, elapsed.getVisibility() );
		idleFor( 500 );
		assertEquals( View.VISIBLE, elapsed.getVisibility() );

		click( R.id.play );
		assertTrue( service.isPlaying() );
		// Play resumes from the paused position, not from the start.
		assertEquals( 1500, service.getCurrentPosition(), 20 );

		option( R.id.stop );
		assertTrue( service.isStopped() );
		assertTrue( shown( R.id.play ) );
		assertEquals( "0:00", text( R.id.time_current ) );
	}

	@Test
	public void prevAndNextGoToTheServiceOrMoveTheMarkedRow()
	{
		click( R.id.play ); // no row is marked yet: the first track plays
		assertEquals( "Low Tone", service.getNowPlayingText() );
		click( R.id.next );
		assertEquals( "Middle Tone", text( R.id.track_title ) );
		assertTrue( marked( 1 ) );
		click( R.id.prev );
		assertEquals( "Low Tone", text( R.id.track_title ) );

		service.setPlaylist( otherPlaylist() ); // the service now plays another playlist
		// With the service on another playlist, prev moves the marker in the shown list instead
		// and wraps from row 0 to the last row, 3.
		click( R.id.prev );
		assertTrue( marked( 3 ) );
		// Next then wraps from the last row back to row 0.
		click( R.id.next );
		assertTrue( marked( 0 ) );
		assertEquals( "Low Tone", service.getNowPlayingText() );
	}

	@Test
	public void trackEndAdvancesByTheRepeatMode()
	{
		click( R.id.indicator_repeat ); // ONE_TRACK
		tap( 2 );
		// With one-track repeat, the 2000 ms track ends and starts again, so track 2 stays
		// current.
		idleFor( 2000 );
		assertTrue( service.isPlaying() );
		assertEquals( 2, playlist().getCurrentIndex() );

		click( R.id.indicator_repeat ); // ALL_TRACKS
		// With all-track repeat, each track end moves on one row, and after the last row the list
		// wraps to the first.
		idleFor( 2000 );
		assertEquals( "Local Radio", text( R.id.track_title ) );
		idleFor( 2000 );
		assertEquals( "Low Tone", text( R.id.track_title ) );
		assertTrue( marked( 0 ) );

		click( R.id.indicator_repeat ); // OFF
		tap( 3 );
		// With repeat off, the end of the last track stops playback and clears the title.
		idleFor( 2000 );
		assertTrue( service.isStopped() );
		assertTrue( shown( R.id.play ) );
		assertEquals( "", text( R.id.track_title ) );
	}

	@Test
	public void fileTrackPlaysAndAMediaErrorReachesTheTitle() throws IOException
	{
		File file = File.createTempFile( "tone", ".wav" );
		file.deleteOnExit();
		// A temporary file is appended as a fifth track, so a track with a real file path is
		// played. The adapter must be told of the change before row 4 exists.
		playlist().items.add( new AudioItem( file.getPath(), "File Tone", null, TrackType.AUDIO ) );
		( (AudioListAdapter) ( (ListView) activity.findViewById( R.id.recycler ) ).getAdapter() ).notifyDataSetChanged();
		AppHost.idle();
		tap( 4 );
		assertTrue( service.isPlaying() );
		assertEquals( "File Tone", text( R.id.track_title ) );

		// Makes the media player fail on the stream's data source. Tapping that row must then stop
		// the service and put the error text where the title goes.
		ShadowMediaPlayer.addException( DataSource.toDataSource( "http://127.0.0.1:8000/" ), new IOException( "refused" ) );
		tap( 3 );
		assertTrue( service.isStopped() );
		assertEquals( activity.getString( R.string.error_playing_track ), text( R.id.track_title ) );
	}

	@Test
	public void shuffleAndRepeatModesCycleAndReachTheService()
	{
		Object active = tint( R.id.play );
		// Shuffle starts off, so its indicator does not carry the active tint.
		assertNotEquals( active, tint( R.id.indicator_shuffle ) );
		click( R.id.indicator_shuffle );
		assertEquals( "Shuffle is on", ShadowToast.getTextOfLatestToast() );
		assertEquals( active, tint( R.id.indicator_shuffle ) );
		assertEquals( Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode() );
		// Turning shuffle on passes the screen's travel plan to the service's playlist.
		assertEquals( playlist().travelPlan, service.getPlaylist().travelPlan );

		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		for ( int i = 0; i < 3; i++ )
		{
			click( R.id.indicator_repeat );
			assertEquals( toasts[ i ], ShadowToast.getTextOfLatestToast() );
			assertEquals( modes[ i ], service.getRepeatMode() );
			// The repeat indicator has the active tint for both repeat modes and not for off.
			assertEquals( modes[ i ] != Playlist.RepeatMode.OFF, active.equals( tint( R.id.indicator_repeat ) ) );
		}

		Menu menu = menu();
		assertTrue( menu.findItem( R.id.shuffle_mode_on ).isChecked() );
		assertTrue( menu.findItem( R.id.repeat_mode_off ).isChecked() );
		// The menu items set the same modes as the indicators; here repeat all and shuffle off.
		activity.onOptionsItemSelected( menu.findItem( R.id.repeat_mode_all ) );
		activity.onOptionsItemSelected( menu.findItem( R.id.shuffle_mode_off ) );
		assertEquals( Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode() );

		Playlist other = otherPlaylist(); // a service playlist the shuffled order does not fit
		service.setPlaylist( other );
		click( R.id.indicator_shuffle );
		// Toggling shuffle leaves the foreign two-track playlist with one travel-plan entry per
		// track.
		assertEquals( 2, other.travelPlan.size() );
		click( R.id.indicator_shuffle );

		controller.pause().stop().destroy();
		service.setPlaylist( null );
		// Reopening with no service playlist must still show the modes chosen last, and the
		// service has repeat all again, so the modes outlive the screen.
		open();
		menu = menu();
		assertTrue( menu.findItem( R.id.shuffle_mode_off ).isChecked() );
		assertTrue( menu.findItem( R.id.repeat_mode_all ).isChecked() );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode() );
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheTitle()
	{
		option( R.id.share );
		// With nothing playing, the shared text uses the playlist title.
		assertEquals( "Listening to Tracks", shared() );

		tap( 3 );
		option( R.id.share );
		// For a live stream, the shared text adds the stream's address after the title.
		assertEquals( "Listening to Local Radio http://127.0.0.1:8000/", shared() );

		AudioItem item = playlist().getItem( 0 );
		item.album = "Album";
		item.year = "2001";
		// Group 4 of the track context menu shares the chosen track, adding album and year in
		// parentheses once they are set.
		AppHost.chooseTrackItem( activity, 4, 0 );
		assertEquals( "Listening to Low Tone (Album, 2001)", shared() );

		AppHost.chooseTrackItem( activity, 4, 9 ); // no such track
		assertNull( shadowOf( activity ).getNextStartedActivity() );
		assertEquals( activity.getString( R.string.error_could_not_get_selected_item ), ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void gotoCurrentTrackShowsItsToast()
	{
		option( R.id.goto_current_track );
		// With nothing started, the option answers with a toast instead of moving the list.
		assertEquals( "There is no current track", ShadowToast.getTextOfLatestToast() );
	}
}
