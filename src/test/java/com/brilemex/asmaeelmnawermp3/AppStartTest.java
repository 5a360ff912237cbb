/*
 * Results are logged as strings in events, so that an order of calls can be asserted in one
 * comparison. The show method builds an InterstitialHelperBase whose ad is always loaded and
 * always shows, leaving only the action's state to vary. The list screens are minimal subclasses
 * that build a bare ListView in code.
 */
package com.brilemex.asmaeelmnawermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Application start, the About screen, the Glide module, interstitials and the list bases. */
@RunWith( RobolectricTestRunner.class )
public class AppStartTest
{
	/**
	 * Log of what ran, in order. The show method clears it; the first interstitial check relies on
	 * the log starting out empty.
	 */
	private final List<String> events = new ArrayList<>();
	private AppHost host; // keeps the bound service, which the binder holds weakly

	@Test
	public void applicationStartsAndServesNetworkUtil()
	{
		Application app = RuntimeEnvironment.getApplication();
		assertTrue( AppSetup.initialized );
		assertSame( app, AndromoApplication.getAppContext() );
		// The network check passes at first; after the active network info is cleared, it reports
		// no network.
		assertTrue( NetworkUtil.isNetworkAvailable() );
		shadowOf( (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		assertFalse( NetworkUtil.isNetworkAvailable() );
	}

	@Test
	public void aboutItemOpensAboutScreen()
	{
		// The host is created before the activity, so the activity's bind receives AudioService's
		// binder.
		host = new AppHost();
		Audio153469 list = Robolectric.buildActivity( Audio153469.class ).setup().get();
		// Lets work posted during setup finish before the toolbar menu is read.
		AppHost.idle();
		Toolbar toolbar = list.findViewById( R.id.toolbar );
		assertTrue( list.onOptionsItemSelected( toolbar.getMenu().findItem( R.id.about ) ) );
		// Starting an activity is only recorded here, so the About screen is built by hand from
		// the recorded intent.
		Intent intent = shadowOf( list ).getNextStartedActivity();
		assertEquals( AndromoAboutActivity.class.getName(), intent.getComponent().getClassName() );

		AndromoAboutActivity about = Robolectric.buildActivity( AndromoAboutActivity.class, intent ).setup().get();
		assertEquals( "Version 1.0", text( about, R.id.app_version ) );
		assertEquals( "Developed by Example Studio", text( about, R.id.app_developer ) );
		assertEquals( "Build 5.0.4/394", text( about, R.id.build_version ) );
		assertEquals( "Copyright © 2017", text( about, R.id.copyright ) );
		assertEquals( "About MP3 Player", about.getActionBar().getTitle() );
		assertTrue( ( about.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP ) != 0 );
		// With this build's settings the optional sections stay hidden, while the separator shows.
		for ( int id : new int[] { R.id.analytics_notice, R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text } )
			assertEquals( View.GONE, about.findViewById( id ).getVisibility() );
		assertEquals( View.VISIBLE, about.findViewById( R.id.about_separator ).getVisibility() );

		// An unrelated item id leaves the screen open; only the Home item finishes it.
		about.onOptionsItemSelected( new RoboMenuItem( R.id.about ) );
		assertFalse( about.isFinishing() );
		about.onOptionsItemSelected( new RoboMenuItem( android.R.id.home ) );
		assertTrue( about.isFinishing() );
	}

	@Test
	public void manifestGlideModulePrefersArgb8888()
	{
		Context app = RuntimeEnvironment.getApplication();
		// Starts at the other format, so the assertion proves that a module changed it.
		final DecodeFormat[] chosen = { DecodeFormat.PREFER_RGB_565 };
		// The subclass records the format a module sets, instead of keeping it.
		GlideBuilder builder = new GlideBuilder( app )
		{
			@Override
			public GlideBuilder setDecodeFormat( DecodeFormat format )
			{
				chosen[0] = format;
				return this;
			}
		};
		for ( GlideModule module : new ManifestParser( app ).parse() )
			module.applyOptions( app, builder );
		assertEquals( DecodeFormat.PREFER_ARGB_8888, chosen[0] );
	}

	@Test
	public void interstitialRunsActionAsStateSays()
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		// A plain helper with no ad loaded runs the action at once and returns false.
		assertFalse( new InterstitialHelper().show( activity, () -> events.add( "run" ) ) );
		assertEquals( "[run]", events.toString() );

		// The "|" marks where show returned, so each string reads: what ran before and during the
		// ad, then what two resumes or two destroys ran.
		assertEquals( "[run, ad, |]", show( activity, InterstitialState.RUN_BEFORE_SHOW, true ) );
		assertEquals( "[ad, run, |]", show( activity, InterstitialState.RUN_AFTER_SHOW, true ) );
		// RUN_ON_RESUME runs the action on the first resume only and never on destroy, while
		// RUN_ON_RESUME_OR_DESTROY also runs it on destroy. In both cases the second call adds
		// nothing.
		assertEquals( "[ad, |, run]", show( activity, InterstitialState.RUN_ON_RESUME, true ) );
		assertEquals( "[ad, |]", show( activity, InterstitialState.RUN_ON_RESUME, false ) );
		assertEquals( "[ad, |, run]", show( activity, InterstitialState.RUN_ON_RESUME_OR_DESTROY, false ) );

		Application app = RuntimeEnvironment.getApplication();
		InterstitialHelperBase.registerReceiver( app );
		// With awaitingItem set, the receiver records the next paused item.
		InterstitialHelperBase.awaitingItem = true;
		AudioItem first = new AudioItem( "first", "", "audio/first.wav", TrackType.AUDIO );
		AudioItem second = new AudioItem( "second", "", "audio/second.wav", TrackType.AUDIO );
		// A Playing broadcast leaves the wait untouched. The first Paused broadcast sets
		// currentItem and clears the wait, so the later Paused item is ignored.
		broadcast( app, "Playing", second );
		assertTrue( InterstitialHelperBase.awaitingItem );
		broadcast( app, "Paused", first );
		broadcast( app, "Paused", second );
		assertEquals( first, InterstitialHelperBase.currentItem );
		assertFalse( InterstitialHelperBase.awaitingItem );
		InterstitialHelperBase.unregisterReceiver( app );
	}

	/** Shows an ad with the action in the given state, then resumes twice (or destroys twice). */
	private String show( Activity activity, final int state, boolean resume )
	{
		events.clear();
		InterstitialHelperBase helper = new InterstitialHelperBase()
		{
			@Override protected boolean canShow( Activity activity ) { return true; }
			@Override protected boolean isLoaded() { return true; }
			// Because events.add returns true, tryShow reports a shown ad while also logging it.
			@Override protected boolean tryShow( Activity activity ) { return events.add( "ad" ); }
			@Override protected int getState() { return state; }
		};
		assertTrue( helper.show( activity, () -> events.add( "run" ) ) );
		events.add( "|" );
		// Two passes show that the action runs at most once, whichever handler fires.
		for ( int time = 0; time < 2; time++ )
			if ( resume )
				helper.handleResume();
			else
				helper.handleDestroy();
		return events.toString();
	}

	/**
	 * Prefix shared by the app's intent actions and extra names.
	 */
	private static final String P = "com.brilemex.asmaeelmnawermp3.";

	private void broadcast( Context context, String state, AudioItem item )
	{
		// Matches the receiver by action and default category, carrying the state and item as
		// extras. Idling afterwards makes the queued broadcast reach the receiver.
		context.sendBroadcast( new Intent( P + "broadcast.STATE_CHANGED" ).addCategory( Intent.CATEGORY_DEFAULT )
				.putExtra( P + "extra.STATE", state ).putExtra( P + "extra.CURRENT_ITEM", item ) );
		AppHost.idle();
	}

	@Test
	public void listBasesAndPreferencesFragmentAreUsable()
	{
		// Both bases get the same checks: item clicks on the list reach the activity, and a
		// preferences fragment can be added.
		for ( Class<? extends Activity> type : new Class[] { ListScreen.class, DashboardListScreen.class } )
		{
			Activity activity = Robolectric.buildActivity( type ).setup().get();
			ListView list = (ListView) activity.findViewById( android.R.id.list );
			// A null view is passed, since the handler uses only the position.
			list.performItemClick( null, 2, 2 );
			assertEquals( "clicked 2", activity.getTitle() );
			AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
			// The commitNow call adds the fragment at once, so isAdded can be checked without
			// idling.
			activity.getFragmentManager().beginTransaction().add( fragment, "prefs" ).commitNow();
			assertTrue( fragment.isAdded() );
		}
	}

	/**
	 * Minimal subclass that builds its layout in code and answers every hook with a neutral value.
	 */
	public static class ListScreen extends ActionBarListActivity
	{
		/**
		 * The content is one bare list carrying android.R.id.list, the id the test uses to find
		 * it.
		 */
		@Override protected void setContentView() { setContentView( listOf( this ) ); }
		@Override protected boolean isToolbarEnabled() { return true; } // but no toolbar in the layout
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected String getActivityTypeForAnalytics() { return null; }
		@Override protected boolean isParentReachable() { return false; }
		@Override public String[] getParentClassNamesArray() { return null; }
		@Override public void onItemClick( AdapterView<?> parent, View view, int position, long id ) { setTitle( "clicked " + position ); }
	}

	/**
	 * The same hooks for the dashboard base, this time with the toolbar turned off.
	 */
	public static class DashboardListScreen extends ActionBarListDashboardActivity
	{
		@Override protected void setContentView() { setContentView( listOf( this ) ); }
		@Override protected boolean isToolbarEnabled() { return false; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected String getActivityTypeForAnalytics() { return null; }
		@Override protected boolean isParentReachable() { return false; }
		@Override public String[] getParentClassNamesArray() { return null; }
		@Override public void onItemClick( AdapterView<?> parent, View view, int position, long id ) { setTitle( "clicked " + position ); }
	}

	/**
	 * The activity is both the list's context and its click listener; the cast holds because both
	 * callers pass activities.
	 */
	private static ListView listOf( AdapterView.OnItemClickListener activity )
	{
		ListView list = new ListView( (Context) activity );
		list.setId( android.R.id.list );
		list.setOnItemClickListener( activity );
		return list;
	}

	/**
	 * The view with this id must be a TextView; a missing id throws.
	 */
	private static String text( Activity activity, int id )
	{
		return ( (TextView) activity.findViewById( id ) ).getText().toString();
	}
}
