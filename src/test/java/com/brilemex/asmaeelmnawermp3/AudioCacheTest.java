/*
 * Drives AudioCacheService over real HTTP against a local server. Each test delivers an intent and
 * pumps until every started service is done. It then checks the service's per-URI status, cached
 * flag and path, the files on disk, and the broadcasts sent. The serve method answers by file
 * name: missing.mp3 gives 404, page.mp3 gives an HTML type, slow.mp3 cancels mid-transfer, and any
 * other name sends the whole track.
 */
package com.brilemex.asmaeelmnawermp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brilemex.asmaeelmnawermp3.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService's jobs, each started by its intent, against tracks served on 127.0.0.1. */
@RunWith( RobolectricTestRunner.class )
public class AudioCacheTest
{
	private static final String P = "com.brilemex.asmaeelmnawermp3.";
	/**
	 * Every byte is set to 7 in setUp, and the server sends the array in 1000-byte parts.
	 */
	private static final byte[] TRACK = new byte[3000];

	private AppHost host;
	private AudioCacheService service;
	private FileDownloader downloader;
	private HttpServer server;
	private String base;
	/**
	 * Holds each request's Accept header, in order. The list is concurrent because the server
	 * thread writes it while the test thread reads it.
	 */
	private final List<String> accepts = new CopyOnWriteArrayList<>();
	/**
	 * Holds the slow.mp3 handler after the cancel is sent; tearDown releases it.
	 */
	private final CountDownLatch release = new CountDownLatch( 1 );
	/**
	 * Becomes true only if the wait runs its full 30 seconds. That happens when a downloader
	 * ignores the cancel, because pump then stays blocked on the held-back bytes for that long.
	 */
	private volatile boolean unstopped;

	@Before
	public void setUp() throws IOException
	{
		Arrays.fill( TRACK, (byte) 7 );
		host = new AppHost();
		// These instances are put into the running map so that deliver reuses them, which lets the
		// test read this service's state and lets serve reach this downloader.
		service = Robolectric.buildService( AudioCacheService.class ).create().get();
		host.running.put( AudioCacheService.class, service );
		downloader = Robolectric.buildService( FileDownloader.class ).create().get();
		host.running.put( FileDownloader.class, downloader );
		// Port 0 asks for any free port, which is read back to build base.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/tracks/", this::serve );
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/";
	}

	@After
	public void tearDown()
	{
		// Lets a slow.mp3 handler that is still waiting finish before the server stops.
		release.countDown();
		server.stop( 0 );
	}

	private void serve( HttpExchange exchange ) throws IOException
	{
		// Recorded before any branch, so 404 requests are counted too.
		accepts.add( exchange.getRequestHeaders().getFirst( "Accept" ) );
		// Only the last path segment chooses the response.
		String name = new File( exchange.getRequestURI().getPath() ).getName();
		if ( name.equals( "missing.mp3" ) )
		{
			exchange.sendResponseHeaders( 404, -1 );
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set( "Content-Type", name.equals( "page.mp3" ) ? "text/html; charset=utf-8" : "audio/mpeg" );
		// Declares the full 3000-byte length up front, though the body may arrive in several
		// writes.
		exchange.sendResponseHeaders( 200, TRACK.length );
		int sent = 1000;
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write( TRACK, 0, sent );
			out.flush();
			if ( name.equals( "slow.mp3" ) )
			{
				// The CANCEL intent reaches the running FileDownloader mid-transfer; a downloader
				// that stops reads no further than the next part, so the rest is held back.
				downloader.onStartCommand( new Intent( P + "FileDownloader.action.CANCEL" ).putExtra( P + "extra.FROM_URI", base + name ), 0, 99 );
				out.write( TRACK, sent, 1000 );
				out.flush();
				sent += 1000;
				unstopped = !release.await( 30, TimeUnit.SECONDS );
			}
			// Sends what is left: 2000 bytes normally, or 1000 after the slow branch.
			out.write( TRACK, sent, TRACK.length - sent );
		}
		catch ( InterruptedException | IOException e )
		{
			// the cancelled download has hung up
		}
	}

	private void start( String action, String uri, String fileName )
	{
		// Delivers the first intent directly; pump then runs whatever that intent starts, such as
		// downloader or saver intents, until none are left.
		host.deliver( intent( action, uri, fileName ) );
		host.pump();
	}

	private Intent intent( String action, String uri, String fileName )
	{
		Intent intent = new Intent( P + "AudioCache.action." + action, null, host.app, AudioCacheService.class );
		if ( uri != null )
			intent.putExtra( P + "extra.FROM_URI", uri ).putExtra( P + "extra.AUTOPLAY", true );
		if ( fileName != null )
			intent.putExtra( P + "extra.FILENAME", fileName );
		return intent;
	}

	/**
	 * Filters every broadcast the app has sent so far, keeping only one AudioCache action.
	 */
	private List<Intent> sent( String name )
	{
		List<Intent> found = new ArrayList<>();
		for ( Intent intent : shadowOf( host.app ).getBroadcastIntents() )
			if ( ( P + "AudioCache.broadcast." + name ).equals( intent.getAction() ) )
				found.add( intent );
		return found;
	}

	private static String extra( Intent intent, String name )
	{
		return intent.getStringExtra( P + "extra." + name );
	}

	@Test
	public void downloadFetchesTrackIntoCache() throws IOException
	{
		String uri = base + "one.mp3";
		start( "DOWNLOAD", uri, null );

		String path = service.getPath( uri );
		// The cache file is named after the URI's last path segment.
		assertEquals( new File( service.getCacheDirectory(), "one.mp3" ).getPath(), path );
		assertArrayEquals( TRACK, Files.readAllBytes( new File( path ).toPath() ) );
		assertEquals( Arrays.asList( "audio/*" ), accepts );
		assertTrue( service.isCached( uri ) );
		assertEquals( Status.DOWNLOADED, service.getStatus( uri ) );
		assertEquals( 1, sent( "DOWNLOADING" ).size() );
		Intent done = sent( "DOWNLOADED" ).get( 0 );
		assertEquals( uri, extra( done, "FROM_URI" ) );
		assertEquals( path, extra( done, "TO_PATH" ) );
		// The AUTOPLAY flag from the DOWNLOAD intent comes back on the DOWNLOADED broadcast.
		assertTrue( done.getBooleanExtra( P + "extra.AUTOPLAY", false ) );
	}

	@Test
	public void downloadRefusedOrFailedGivesError()
	{
		String page = base + "page.mp3", missing = base + "missing.mp3";
		start( "DOWNLOAD", page, null );
		start( "DOWNLOAD", missing, null );

		List<Intent> errors = sent( "ERROR" );
		// Errors come in request order. The type message names the base type without the charset
		// that serve added.
		assertEquals( service.getString( R.string.download_error_type, page, "text/html" ), extra( errors.get( 0 ), "ERROR_MESSAGE" ) );
		assertEquals( page, extra( errors.get( 0 ), "FILE" ) );
		assertEquals( service.getString( R.string.download_error_http, 404, missing ), extra( errors.get( 1 ), "ERROR_MESSAGE" ) );
		assertEquals( missing, extra( errors.get( 1 ), "FILE" ) );
		for ( String uri : new String[] { page, missing } )
		{
			assertEquals( Status.ERROR, service.getStatus( uri ) );
			assertFalse( service.isCached( uri ) );
		}
		assertTrue( sent( "DOWNLOADED" ).isEmpty() );
	}

	@Test
	public void cancelStopsRunningDownload()
	{
		String uri = base + "slow.mp3";
		// The cancel is sent from inside serve, so by the time start returns, the download has
		// ended short of the last 1000 bytes.
		start( "DOWNLOAD", uri, null );

		assertFalse( unstopped );
		assertEquals( Status.CANCELLED, service.getStatus( uri ) );
		assertFalse( service.isCached( uri ) );
		// A cancelled download leaves no partial file at the cache path.
		assertFalse( new File( service.getPath( uri ) ).exists() );
		assertTrue( sent( "DOWNLOADED" ).isEmpty() );
	}

	@Test
	public void trackInCacheIsNotDownloadedAgain()
	{
		String uri = base + "one.mp3";
		start( "DOWNLOAD", uri, null );
		start( "DOWNLOAD", uri, null );

		// The second DOWNLOAD makes no request. The cached copy is reported instead, and the
		// status becomes READY rather than DOWNLOADED.
		assertEquals( 1, accepts.size() );
		Intent already = sent( "ALREADY_IN_CACHE" ).get( 0 );
		assertEquals( service.getPath( uri ), extra( already, "TO_PATH" ) );
		assertEquals( Status.READY, service.getStatus( uri ) );

		// A cached item whose file is gone is downloaded again.
		assertTrue( new File( service.getPath( uri ) ).delete() );
		start( "DOWNLOAD", uri, null );
		// This time a second request is made, and no new ALREADY_IN_CACHE broadcast is sent.
		assertEquals( 2, accepts.size() );
		assertEquals( 1, sent( "ALREADY_IN_CACHE" ).size() );
		assertTrue( new File( service.getPath( uri ) ).exists() );
	}

	@Test
	public void deleteRemovesCachedFile() throws IOException
	{
		String one = base + "one.mp3", two = base + "two.mp3";
		start( "DOWNLOAD", one, null );
		start( "DOWNLOAD", two, null );
		String path = service.getPath( one );
		// Deleting a file on the device needs no network.
		shadowOf( (ConnectivityManager) host.app.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		start( "DELETE", one, null );

		assertFalse( new File( path ).exists() );
		assertFalse( service.isCached( one ) );
		// Deleting clears the cached flag and returns the item to READY.
		assertEquals( Status.READY, service.getStatus( one ) );
		assertEquals( path, extra( sent( "DELETED" ).get( 0 ), "TO_PATH" ) );

		// A file that cannot be deleted: a folder that is not empty stands in its place.
		File file = new File( service.getPath( two ) );
		// File.delete removes a directory only when it is empty, so deleting this path fails.
		assertTrue( file.delete() && file.mkdir() && new File( file, "x" ).createNewFile() );
		start( "DELETE", two, null );
		assertEquals( service.getString( R.string.unable_to_delete_file, file.getPath() ), extra( sent( "ERROR" ).get( 0 ), "ERROR_MESSAGE" ) );
		// A failed delete keeps the item cached and sends no DELETED broadcast.
		assertTrue( service.isCached( two ) );
		assertEquals( 1, sent( "DELETED" ).size() );
	}

	@Test
	public void savedCacheLoadsBack()
	{
		String one = base + "one.mp3", two = base + "missing.mp3";
		start( "DOWNLOAD", one, null );
		start( "DOWNLOAD", two, null );
		String path = service.getPath( one );
		start( "SAVE_CACHE", null, null );
		// Without a file name, SAVE_CACHE writes under this default name.
		assertEquals( "com.brilemex.asmaeelmnawermp3_cache.dat", extra( sent( "SAVED" ).get( 0 ), "FILENAME" ) );

		// These changes are made after saving, so LOAD_CACHE must restore the saved map: one's
		// cache entry and two's error status both come back.
		service.setCached( one, false );
		service.setPath( one, "" );
		service.setStatus( two, Status.NONE );
		start( "LOAD_CACHE", null, null );
		assertEquals( 1, sent( "LOADED" ).size() );
		assertTrue( service.isCached( one ) );
		assertEquals( path, service.getPath( one ) );
		assertEquals( Status.DOWNLOADED, service.getStatus( one ) );
		assertFalse( service.isCached( two ) );
		assertEquals( Status.ERROR, service.getStatus( two ) );

		int errors = sent( "ERROR" ).size();
		// Loading a file that does not exist sends ERROR and leaves the map in use unchanged.
		start( "LOAD_CACHE", null, "not_there.dat" );
		assertEquals( errors + 1, sent( "ERROR" ).size() );
		assertEquals( Status.DOWNLOADED, service.getStatus( one ) );

		// A load asked for while a save runs starts only when the save has ended.
		host.deliver( intent( "SAVE_CACHE", null, null ) );
		host.deliver( intent( "LOAD_CACHE", null, null ) );
		// The saver runs as its own started service, and the LOAD_CACHE intent is held back, so
		// nothing else is queued behind it.
		Intent saver = shadowOf( host.app ).getNextStartedService();
		assertEquals( AudioCacheSaver.class.getName(), saver.getComponent().getClassName() );
		assertNull( shadowOf( host.app ).peekNextStartedService() );
		// The held load starts only after the saver runs; pump then carries it through.
		host.deliver( saver );
		host.pump();
		assertEquals( 2, sent( "LOADED" ).size() );
	}

	@Test
	public void everyStatusChangeIsBroadcast()
	{
		String uri = base + "one.mp3";
		start( "DOWNLOAD", uri, null );
		start( "SAVE_CACHE", null, null );
		start( "LOAD_CACHE", null, null );
		// The loaded map replaced the one in use; its changes are broadcast too.
		start( "DELETE", uri, null );

		List<String> statuses = new ArrayList<>();
		for ( Intent intent : sent( "STATUS_CHANGE" ) )
		{
			assertEquals( uri, extra( intent, "FILE" ) );
			statuses.add( extra( intent, "STATUS" ) );
		}
		// Each change is broadcast once: QUEUED, DOWNLOADING and DOWNLOADED during the download,
		// then READY on delete. Saving and loading add none.
		assertEquals( Arrays.asList( "QUEUED", "DOWNLOADING", "DOWNLOADED", "READY" ), statuses );
	}
}
