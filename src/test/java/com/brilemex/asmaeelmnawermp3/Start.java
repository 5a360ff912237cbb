/*
 * Builds the screen once with native graphics, prints what a user would read on it, and draws the
 * decor view into a PNG. Controls are listed by content description, and rows by their visible
 * text.
 */
package com.brilemex.asmaeelmnawermp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: opens the launcher screen, prints what it
 * shows and writes a screenshot to target/start.png. Run with the README's start command.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class Start
{
	@Test
	public void start() throws Exception
	{
		AppHost host = new AppHost();
		Audio153469 activity = Robolectric.buildActivity( Audio153469.class ).setup().get();
		host.pump();

		System.out.println( "Title: " + activity.getTitle() );
		ViewGroup list = activity.findViewById( R.id.recycler );
		for ( int row = 0; row < list.getChildCount(); row++ )
			System.out.println( "Track: " + texts( list.getChildAt( row ) ) );
		System.out.println( "Now playing: " + ( (TextView) activity.findViewById( R.id.track_title ) ).getText() );
		StringBuilder controls = new StringBuilder();
		for ( int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat } )
		{
			ImageButton button = activity.findViewById( id );
			// Only visible buttons are listed, so the line shows the controls as a user sees them.
			if ( button.getVisibility() == View.VISIBLE )
				controls.append( '[' ).append( button.getContentDescription() ).append( "] " );
		}
		System.out.println( "Controls: " + controls + ( (TextView) activity.findViewById( R.id.time_current ) ).getText()
				+ " / " + ( (TextView) activity.findViewById( R.id.time_total ) ).getText() );

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 );
		root.draw( new Canvas( bitmap ) );
		// The path is relative to the working directory, and the target folder must exist or the
		// stream fails to open.
		File file = new File( "target/start.png" );
		try ( FileOutputStream out = new FileOutputStream( file ) )
		{
			// PNG is lossless, so the quality value does not change the output.
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		System.out.println( "Screenshot: " + file.getAbsolutePath() );
	}

	/**
	 * Collects visible text depth first, joining non-empty parts with two spaces. Hidden views and
	 * groups with no text give an empty string, so an invisible marker adds nothing to a row.
	 */
	private static String texts( View view )
	{
		if ( view.getVisibility() != View.VISIBLE )
			return "";
		if ( view instanceof TextView )
			return ( (TextView) view ).getText().toString();
		StringBuilder text = new StringBuilder();
		if ( view instanceof ViewGroup )
			for ( int child = 0; child < ( (ViewGroup) view ).getChildCount(); child++ )
			{
				String part = texts( ( (ViewGroup) view ).getChildAt( child ) );
				if ( !part.isEmpty() )
					text.append( text.length() > 0 ? "  " : "" ).append( part );
			}
		return text.toString();
	}
}
