/*
 * Measures an AspectRatioImageView inside a MaxTextureSizeLinearLayout for several
 * aspectRatioFlags values and related views, and compares the measured image sizes. The second
 * test draws the layout first on a plain Canvas and then on a RenderNode's RecordingCanvas, and
 * checks that TextureLimits gets the canvas's maximum bitmap size only from the recording canvas.
 * Native graphics mode is what lets RenderNode and RecordingCanvas record here.
 */
package com.brilemex.asmaeelmnawermp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's layout: an AspectRatioImageView (24x24 drawable) in a MaxTextureSizeLinearLayout. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class ViewsTest
{
	/**
	 * The activity only supplies the context and the resources for the views.
	 */
	private final Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
	private MaxTextureSizeLinearLayout frame;

	/** Measures the layout 480 x 400 px and returns the image's size. */
	private String measure( String flags, String relatedView )
	{
		// Each call builds a new frame, so the field always holds the last layout measured.
		frame = new MaxTextureSizeLinearLayout( activity, Robolectric.buildAttributeSet().build() );
		// Giving the frame this id makes "@id/music_controls" name the image's own parent, an
		// ancestor.
		frame.setId( R.id.music_controls );
		frame.setLayoutParams( new ViewGroup.LayoutParams( -1, 400 ) );
		View image = new AspectRatioImageView( activity, Robolectric.buildAttributeSet().addAttribute( android.R.attr.src, "@drawable/ic_play" )
				.addAttribute( R.attr.aspectRatioFlags, flags ).addAttribute( R.attr.aspectRatioRelatedView, relatedView )
				.addAttribute( R.attr.aspectRatioWidth, "1.0" ).addAttribute( R.attr.aspectRatioHeight, "0.5" ).build() );
		frame.addView( image, -1, -2 );
		// Both specs are EXACTLY, so the frame is 480 x 400 whatever its children ask for.
		frame.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 400, View.MeasureSpec.EXACTLY ) );
		return image.getMeasuredWidth() + "x" + image.getMeasuredHeight();
	}

	@Test
	public void aspectRatioImageViewSizesFromDrawable()
	{
		// Fits 480 x (400 * 0.5); 1 takes the height from the width, 2 the width from the capped
		// height (the wrap_content height stays the drawable's).
		assertEquals( "200x200", measure( "3", "@id/music_controls" ) );
		assertEquals( "480x480", measure( "1", "@id/music_controls" ) );
		assertEquals( "200x24", measure( "2", "@id/music_controls" ) );
		// A related view that is no ancestor caps nothing.
		assertEquals( "400x400", measure( "3", "@id/toolbar" ) );
	}

	@Test
	public void maxTextureSizeLayoutRecordsLimitsOnce()
	{
		// Reset so that a draw that records nothing is visible as 0.
		TextureLimits.maxWidth = 0;
		measure( "3", "@id/music_controls" );
		frame.draw( new Canvas() );
		// A plain software Canvas leaves the limits unrecorded.
		assertEquals( 0, TextureLimits.maxWidth );
		assertTrue( frame.willNotDraw() );

		// A new frame, so this draw is the new instance's first.
		measure( "3", "@id/music_controls" );
		RenderNode node = new RenderNode( "frame" );
		RecordingCanvas canvas = node.beginRecording();
		frame.draw( canvas );
		node.endRecording();
		// The limits come from the recording canvas the frame drew on.
		assertEquals( canvas.getMaximumBitmapWidth(), TextureLimits.maxWidth );
		assertEquals( canvas.getMaximumBitmapHeight(), TextureLimits.maxHeight );
		assertTrue( TextureLimits.maxWidth > 0 && frame.willNotDraw() );
	}
}
