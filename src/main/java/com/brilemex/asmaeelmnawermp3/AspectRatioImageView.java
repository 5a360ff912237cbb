/*
 * ImageView that sizes itself to its drawable's aspect ratio. The constructor reads a flag mask,
 * an optional ancestor id and two scale factors from styled attributes. onMeasure takes the
 * incoming size minus padding as a container box. It may shrink that box to a scaled size of the
 * ancestor, then fixes the width, the height or both from the drawable's intrinsic proportions and
 * passes EXACTLY specs to ImageView. With no drawable, no flag or no usable intrinsic size, it
 * measures as a plain ImageView.
 */
package com.brilemex.asmaeelmnawermp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int relatedViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}

	public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );

		TypedArray typedArray = context.obtainStyledAttributes( attrs, Styleables.Attrs.AspectRatioImageView, defStyle, 0 );
		// Attribute 0 is a bit mask: bit 1 enables width-driven sizing and bit 2 height-driven
		// sizing. A value of 3 sets both, which fits the drawable inside the container.
		useWidthRatio = ( typedArray.getInt( 0, 0 ) & 1 ) ==  1;
		useHeightRatio = ( typedArray.getInt( 0, 0 ) & 2 ) ==  2;
		// An id of -1 means there is no anchor ancestor. Both ratios default to 1.
		relatedViewId = typedArray.getResourceId( 1, -1 );
		widthRatio = typedArray.getFloat( 2, 1 );
		heightRatio = typedArray.getFloat( 3, 1);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		final int widthMode = View.MeasureSpec.getMode( widthMeasureSpec );
		final int heightMode = View.MeasureSpec.getMode( heightMeasureSpec );
		final int widthSize = View.MeasureSpec.getSize( widthMeasureSpec );
		final int heightSize = View.MeasureSpec.getSize( heightMeasureSpec );

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// This is the content area inside the padding. It can be zero or negative when the spec
		// size does not exceed the padding.
		double containerWidth = View.MeasureSpec.getSize( widthMeasureSpec ) - horizontalPadding;
		double containerHeight = View.MeasureSpec.getSize( heightMeasureSpec ) - verticalPadding;

		// look for the anchor view (ancestor whose size, scaled by the ratios, limits the container size)
		if ( relatedViewId != -1 && !( widthRatio == 1 && heightRatio == 1 ) )
		{
			ViewParent parent = getParent();
			while ( parent instanceof View )
			{
				if ( ( (View) parent ).getId() == relatedViewId )
				{
					ViewGroup.LayoutParams layoutParams = ( (View) parent ).getLayoutParams();
					if ( layoutParams != null )
					{
						// An explicit positive layout size is preferred; MATCH_PARENT,
						// WRAP_CONTENT and 0 fall back to the measured size. For example, a width
						// of 400 with widthRatio 0.5 and padding 20 gives 180.
						double relatedWidth = ( layoutParams.width > 0 ? layoutParams.width * widthRatio - horizontalPadding : ( (View) parent ).getMeasuredWidth() * widthRatio - horizontalPadding );
						double relatedHeight = ( layoutParams.height > 0 ? layoutParams.height * heightRatio - verticalPadding : ( (View) parent ).getMeasuredHeight() * heightRatio - verticalPadding );

						// The anchor can only shrink the container, never enlarge it. A
						// non-positive anchor result is ignored.
						if ( relatedHeight > 0 && containerHeight > relatedHeight )
							containerHeight = relatedHeight;

						if ( relatedWidth > 0 && containerWidth > relatedWidth )
							containerWidth = relatedWidth;
					}

					break;
				}
				parent = parent.getParent();
			}
		}

		double drawableWidth;
		double drawableHeight;
		Drawable drawable = getDrawable();
		if ( drawable != null )
		{
			if ( useWidthRatio && useHeightRatio )
			{
				drawableWidth = drawable.getIntrinsicWidth();
				drawableHeight = drawable.getIntrinsicHeight();

				if ( drawableWidth > 0 && drawableHeight > 0 )
				{
					// The smaller scale factor wins, so the image fits both dimensions. For
					// example, a 300x300 container with a 600x400 drawable gives factors 0.5 and
					// 0.75. The ratio is 0.5, which yields 300x200 plus padding. abs guards
					// against a negative container size.
					double ratio = Math.min( Math.abs( containerWidth / drawableWidth ), Math.abs( containerHeight / drawableHeight ) );
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure( View.MeasureSpec.makeMeasureSpec( (int) ( drawableWidth * ratio + 0.5 ) + horizontalPadding, View.MeasureSpec.EXACTLY ),
							View.MeasureSpec.makeMeasureSpec( (int) ( ratio * drawableHeight + 0.5 ) + verticalPadding, View.MeasureSpec.EXACTLY ) );
				}
				else
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			}
			else
				if ( useWidthRatio )
				{
					drawableWidth = drawable.getIntrinsicWidth();
					drawableHeight = drawable.getIntrinsicHeight();

					// The width spec passes through unchanged, and the height follows the
					// drawable's proportions. For example, a container width of 300 with a 600x400
					// drawable gives a height of 200 plus vertical padding.
					if ( drawableWidth > 0 )
						super.onMeasure( widthMeasureSpec,
								View.MeasureSpec.makeMeasureSpec( (int) ( containerWidth * drawableHeight / drawableWidth + 0.5 ) + verticalPadding, View.MeasureSpec.EXACTLY ) );
					else
						super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				}
				else
					if ( useHeightRatio )
					{
						drawableWidth = drawable.getIntrinsicWidth();
						drawableHeight = drawable.getIntrinsicHeight();

						// This mirrors the width case. For example, a container height of 200 with
						// a 600x400 drawable gives a width of 300 plus horizontal padding, while
						// the height spec passes through unchanged.
						if ( drawableHeight > 0 )
							super.onMeasure( View.MeasureSpec.makeMeasureSpec( (int) ( drawableWidth * containerHeight / drawableHeight + 0.5 ) + horizontalPadding, View.MeasureSpec.EXACTLY ),
									heightMeasureSpec );
						else
							super.onMeasure( widthMeasureSpec, heightMeasureSpec );
					}
					else
						super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		}
		else
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}
}
