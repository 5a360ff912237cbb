/*
 * Shared base for the app's screens. onCreate lets the subclass install its layout, then, if the
 * subclass enables it, wires the toolbar in as the action bar. onPostCreate hands the theme's
 * primary colour to onToolbarSwatchReady, which subclasses override. Menu handling opens the About
 * screen, and it closes the screen on Up when a parent activity is declared. Subclasses answer the
 * abstract questions, which onCreate and onOptionsItemSelected read on each call.
 */
package com.brilemex.asmaeelmnawermp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view and toolbar, reports the toolbar
 * colour once the screen is built, and holds the options every screen shares (About).
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Must run before the toolbar lookup, since R.id.toolbar only exists once the subclass's
		// layout is set.
		setContentView();

		if ( isToolbarEnabled() )
		{
			toolbar = (Toolbar) findViewById( R.id.toolbar );
			if ( toolbar != null )
			{
				setSupportActionBar( toolbar );
				if ( getActionBar() != null )
					getActionBar().setDisplayHomeAsUpEnabled( isParentReachable() );
			}
		}
	}

	@Override
	protected void onPostCreate( Bundle savedInstanceState )
	{
		super.onPostCreate( savedInstanceState );
		// The subclass has built its views by now; -1 asks it to derive the tint from its theme.
		onToolbarSwatchReady( ThemeUtils.resolveColor( this, R.attr.colorPrimary ), -1 );
	}

	protected void setToolbarTitle( int titleResId )
	{
		setTitle( titleResId );
	}

	/**
	 * Adds the items every screen shares; a detail screen leaves them to its parent.
	 */
	protected boolean onCreateOptionsMenu( MenuInflater menuInflater, Menu menu, boolean isDetail )
	{
		// Always returns true, so the menu is shown even for a detail screen that adds nothing
		// here.
		if ( !isDetail )
			menuInflater.inflate( R.menu.andromo_common_menu, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( item.getItemId() == R.id.about )
		{
			startActivity( new Intent( this, AndromoAboutActivity.class ) );
			return true;
		}
		// Up finishes this screen, returning to whatever started it, and only when a parent is
		// declared; otherwise the item falls through to the framework.
		if ( item.getItemId() == android.R.id.home && isParentReachable() )
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Called once the toolbar colour is known; -1 means none.
	 */
	protected void onToolbarSwatchReady( int toolbarColor, int toolbarTint )
	{}

	public static class ParentChecker
	{
		/**
		 * A parent is reachable when the manifest names one for the activity.
		 */
		public boolean isParentReachable( Activity activity, String themeName )
		{
			return activity.getParentActivityIntent() != null;
		}
	}
}
