/*
 * Holds the styleable attribute arrays under one nested class, for the views that read them.
 */
package com.brilemex.asmaeelmnawermp3;

final class Styleables
{
	static final class Attrs
	{
		/**
		 * 0 flags, 1 related view, 2 width ratio, 3 height ratio (res/values/attrs.xml).
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
