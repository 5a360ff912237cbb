/*
 * Tests the track info dialog of Audio153469 under Robolectric by choosing the menu item for a
 * track index and reading the views of the dialog that results. chooseInfo makes the choice, and
 * text() gives a view's text only while it is visible, so hidden fields compare as null. The
 * stream tests call serve, which starts a local HttpServer, points the STREAM track's uri at it
 * and counts the requests it gets. Tests that set queued::add as the AsyncTask executor hold the
 * background read, so they can cancel, rotate or finish it at a chosen moment. rotate recreates
 * the activity and shows the dialog that was showing again, and tearDown stops any server.
 */
package com.brilemex.asmaeelmnawermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The track info dialog, opened from the track context menu (group 6). */
@RunWith( RobolectricTestRunner.class )
public class TrackInfoTest
{
	/**
	 * Index of the stream track in the track list; serve rewrites this track's uri to point at the
	 * local server.
	 */
	private static final int STREAM = 3;
	private AppHost host;
	private ActivityController<Audio153469> controller;
	private HttpServer server;
	/**
	 * Incremented on the server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile int requests;
	/**
	 * Background reads held by the overridden executor; a test runs them by hand to choose when a
	 * read's result is posted.
	 */
	private final List<Runnable> queued = new ArrayList<>();

	@Before
	public void setUp()
	{
		// setUp is also called in the middle of a test to get a fresh activity, which replaces
		// both host and controller.
		host = new AppHost();
		controller = Robolectric.buildActivity( Audio153469.class ).setup();
		host.pump();
	}

	@After
	public void tearDown()
	{
		// Null unless the test called serve.
		if ( server != null )
			server.stop( 0 );
	}

	@Test
	public void assetAndFileTracksShowTheirTags()
	{
		// Every asset descriptor is the data source "asset" to the retriever's shadow.
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset" );
		ShadowMediaMetadataRetriever.addMetadata( "asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker" );
		ShadowMediaMetadataRetriever.addMetadata( "asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones" );
		ShadowMediaMetadataRetriever.addMetadata( "asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2015" );
		// Track 1 is read from an asset, so the retriever sees it as the data source "asset" and
		// gets the three tags above.
		Dialog dialog = chooseInfo( 1 );
		assertTrue( dialog.isShowing() );
		assertEquals( "Middle Tone", text( dialog, R.id.title_text ) );
		assertEquals( "Two seconds at 440 Hz.", text( dialog, R.id.description_text ) );
		assertEquals( "Tone Maker", text( dialog, R.id.artist_text ) );
		assertEquals( "Tones", text( dialog, R.id.album_text ) );
		assertEquals( "2015", text( dialog, R.id.year_text ) );
		// Only a stream fills the server status line; for other tracks it is hidden, so text()
		// gives null.
		assertNull( text( dialog, R.id.shoutcast_text ) );

		// A new screen: Robolectric prepares a managed dialog only when it makes it.
		controller.pause().stop().destroy();
		setUp();
		// Giving track 2 a file path makes that path the retriever's data source, and the metadata
		// below is keyed by the same path.
		AppHost.track( controller.get(), 2 ).uri = "/sdcard/Music/high.mp3";
		ShadowMediaMetadataRetriever.addMetadata( "/sdcard/Music/high.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "File Maker" );
		dialog = chooseInfo( 2 );
		assertEquals( "High Tone", text( dialog, R.id.title_text ) );
		assertEquals( "File Maker", text( dialog, R.id.artist_text ) );
		// No album tag was added for this path, so the album view is hidden.
		assertNull( text( dialog, R.id.album_text ) );
		// A missing year hides its heading as well as its value line.
		assertEquals( View.GONE, dialog.findViewById( R.id.year_heading ).getVisibility() );
		assertEquals( View.GONE, dialog.findViewById( R.id.year_line ).getVisibility() );
	}

	@Test
	public void streamShowsServerStatus() throws Exception
	{
		// The six numbers trace to the assertions below: 5 listeners, 1 becomes "online", peak 9,
		// maximum 100, 4 unique, 128 kbps. The song keeps its comma, so the song is all the text
		// after the sixth comma.
		serve( "<html><body>5,1,9,100,4,128,Now Song, Part 2</body></html>" );
		Dialog dialog = chooseInfo( STREAM );
		// Opening the dialog once makes exactly one request.
		assertEquals( 1, requests );
		// The expected text is joined with the platform line separator, as the dialog's text is.
		String nl = System.getProperty( "line.separator" );
		assertEquals( "Local Radio" + nl + nl + "Now Song, Part 2", text( dialog, R.id.title_text ) );
		assertEquals( String.join( nl, "Status: online", "Listeners: 5 (4 unique)", "Peak listeners: 9",
				"Maximum listeners: 100", "Bitrate: 128 kbps" ), text( dialog, R.id.shoutcast_text ) );
		assertEquals( "A live stream from a server on this device.", text( dialog, R.id.description_text ) );
		// A successful read leaves no failed uri recorded.
		assertNull( controller.get().lastErrorHtml );
	}

	@Test
	public void streamThatDoesNotAnswerIsNotAskedAgain() throws Exception
	{
		// The server closes every request unanswered, so the status read fails.
		serve( null );
		String uri = AppHost.track( controller.get(), STREAM ).uri;
		Dialog dialog = chooseInfo( STREAM );
		// Only that at least one request was made is checked; that count must not grow when the
		// dialog is opened again.
		int asked = requests;
		assertTrue( asked > 0 );
		// The failed stream's uri is kept in lastErrorHtml.
		assertEquals( uri, controller.get().lastErrorHtml );
		assertEquals( "Local Radio", text( dialog, R.id.title_text ) );
		assertNull( text( dialog, R.id.shoutcast_text ) );
		assertEquals( "A live stream from a server on this device.", text( dialog, R.id.description_text ) );

		dialog.dismiss();
		rotate();
		// The failed uri survives the activity being recreated.
		assertEquals( uri, controller.get().lastErrorHtml );
		// The recreated activity's track gets the same uri again, so lastErrorHtml matches it and
		// the next open sends no request.
		AppHost.track( controller.get(), STREAM ).uri = uri;
		dialog = chooseInfo( STREAM );
		// No new request: after the failure the status read is skipped.
		assertEquals( asked, requests );
		assertEquals( "Local Radio", text( dialog, R.id.title_text ) );
		assertNull( text( dialog, R.id.shoutcast_text ) );
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheRead()
	{
		// The background read is queued instead of run, so the progress dialog stays up.
		ShadowPausedAsyncTask.overrideExecutor( queued::add );
		Dialog progress = chooseInfo( 0 );
		assertTrue( progress instanceof ProgressDialog && progress.isShowing() );
		progress.cancel();
		// The cancel is handled first; then the held read runs, and its result is delivered after
		// it has been cancelled.
		AppHost.idle();
		queued.forEach( Runnable::run );
		AppHost.idle();
		assertFalse( progress.isShowing() );
		// The progress dialog is still the latest dialog, so no info dialog was made after the
		// cancel.
		assertEquals( progress, ShadowDialog.getLatestDialog() );
		assertFalse( controller.get().showingTrackInfo );
	}

	@Test
	public void progressDialogBackWithNothingToReadShowsToast() throws Exception
	{
		serve( "1,1,1,10,1,64,Song" );
		ShadowPausedAsyncTask.overrideExecutor( queued::add );
		chooseInfo( STREAM );
		// Runs the held read, which posts its result to the main looper.
		queued.forEach( Runnable::run );
		// The read's result arrives and clears the pending track; the rotation comes before the
		// progress dialog is taken down, so it comes back with no track to read.
		shadowOf( Looper.getMainLooper() ).runOneTask();
		rotate();
		// With no pending track, the restored progress dialog gives up with a toast instead of
		// reading again.
		assertEquals( "Unable to get the track info", ShadowToast.getTextOfLatestToast() );
		assertFalse( controller.get().showingTrackInfo );
	}

	@Test
	public void rotationBringsBackEitherDialog()
	{
		ShadowPausedAsyncTask.overrideExecutor( queued::add );
		chooseInfo( 0 );
		// Drops the first activity's read, so only the read that the rotated activity starts is
		// left in the queue.
		queued.clear();
		Dialog progress = rotate();
		assertTrue( progress instanceof ProgressDialog && progress.isShowing() );
		// Bringing back the progress dialog starts exactly one new read.
		assertEquals( 1, queued.size() );
		queued.remove( 0 ).run();
		// Delivers the read's result, which replaces the progress dialog with the info dialog.
		AppHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals( "Low Tone", text( dialog, R.id.title_text ) );

		Dialog again = rotate();
		// The second rotation builds a new dialog object from saved state, with the same contents.
		assertTrue( again != dialog && again.isShowing() );
		assertEquals( "Low Tone", text( again, R.id.title_text ) );
		assertEquals( "Two seconds at 220 Hz.", text( again, R.id.description_text ) );
		// Track 0 has no artist metadata, so its artist view stays hidden.
		assertNull( text( again, R.id.artist_text ) );
	}

	private Dialog chooseInfo( int index )
	{
		// After idling, the latest dialog is the progress dialog while the read is held, and the
		// info dialog otherwise.
		AppHost.chooseTrackItem( controller.get(), 6, index );
		AppHost.idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Recreates the activity with its saved state. Robolectric's ShadowActivity keeps the managed
	 * dialogs itself and does not save them, so this does the platform's restoreManagedDialogs:
	 * the dialog that showed is made and prepared again in the new activity.
	 */
	private Dialog rotate()
	{
		// Null when no managed dialog has been shown yet; only a dialog that is still showing is
		// brought back.
		Integer id = shadowOf( controller.get() ).getLastShownDialogId();
		boolean showing = id != null && shadowOf( controller.get() ).getDialogById( id ).isShowing();
		controller.recreate();
		if ( showing )
			controller.get().showDialog( id );
		host.pump();
		return ShadowDialog.getLatestDialog();
	}

	/** Serves /7.html with the body, or closes the connection unanswered for null. */
	private void serve( String body ) throws Exception
	{
		// Port 0 lets the system pick a free port; the uri below reads the port back.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/7.html", exchange -> {
			// Counted before replying, so unanswered requests count too.
			requests++;
			if ( body != null )
			{
				byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
				// The declared length matches the bytes sent, so the client reads exactly the
				// body.
				exchange.sendResponseHeaders( 200, bytes.length );
				exchange.getResponseBody().write( bytes );
			}
			// With no body, closing before any response headers are sent leaves the request
			// unanswered.
			exchange.close();
		} );
		server.start();
		// The uri is the server root; requests are counted only for /7.html, which is the one path
		// served.
		AppHost.track( controller.get(), STREAM ).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The text of a visible view, or null when it is hidden. */
	private static String text( Dialog dialog, int id )
	{
		View view = dialog.findViewById( id );
		// Assumes every id looked up is a TextView.
		return view.getVisibility() == View.VISIBLE ? ( (TextView) view ).getText().toString() : null;
	}
}
