package com.brilemex.asmaeelmnawermp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.about_layout );

		this.toolbar = (Toolbar) findViewById( R.id.toolbar );
		if ( this.toolbar != null )
			setSupportActionBar( this.toolbar );

		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
		{
			actionBar.hide();
			actionBar.setDisplayShowCustomEnabled( false );
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled( true );
			actionBar.setDisplayShowTitleEnabled( true );
			// The title resource is a format string; the app name is passed as its argument.
			actionBar.setTitle( getString( R.string.about_dialog_title, getString( R.string.app_name ) ) );
		}

		// app version
		TextView textView = (TextView) findViewById( R.id.app_version );
		if ( textView != null )
			textView.setText( Html.fromHtml( getString( R.string.about_dialog_app_version, AppUtils.getAppVersion( this ) ) ) );

		// developer
		textView = (TextView) findViewById( R.id.app_developer );
		if ( textView != null )
		{
			// The developer name is wrapped in <b> so that Html.fromHtml renders it in bold inside
			// the resource text.
			textView.setText( Html.fromHtml( getString( R.string.about_dialog_developed_by, "<b>" + "Example Studio" + "</b>" ) ) );
			// The literal is non-empty, so this always resolves to VISIBLE.
			textView.setVisibility( "Example Studio".isEmpty() ? View.GONE : View.VISIBLE );
		}

		// build version
		textView = (TextView) findViewById( R.id.build_version );
		if ( textView != null )
			textView.setText( getString( R.string.about_dialog_build_version, "5.0.4/394" ) );

		// copyright
		textView = (TextView) findViewById( R.id.copyright );
		if ( textView != null )
			textView.setText( getString( R.string.about_dialog_copyright, "2017" ) );

		// analytics notice
		View view = findViewById( R.id.analytics_notice );
		if ( view != null )
			view.setVisibility( View.GONE );

		// horizontal separator
		view = findViewById( R.id.about_separator );
		if ( view != null )
			view.setVisibility( View.VISIBLE );

		// Andromo info box
		view = findViewById( R.id.about_andromo );
		if ( view != null )
			view.setVisibility( View.GONE );

		// Andromo image link
		view = findViewById( R.id.andromo_logo );
		if ( view != null )
			view.setVisibility( View.GONE );

		// Andromo banner link
		view = findViewById( R.id.andromo_banner );
		if ( view != null )
			view.setVisibility( View.GONE );

		// custom text in about page
		view = findViewById( R.id.custom_text );
		if ( view != null )
		{
			view.setVisibility( View.GONE );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem )
	{
		// The up arrow arrives as android.R.id.home. Finishing returns to the previous screen, and
		// the event still reaches super.
		if ( menuItem.getItemId() == android.R.id.home )
			finish();

		return super.onOptionsItemSelected( menuItem );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
