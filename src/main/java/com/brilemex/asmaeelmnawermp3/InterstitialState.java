/*
 * Integer constants naming when a pending action runs; the class cannot be instantiated.
 */
package com.brilemex.asmaeelmnawermp3;

/**
 * When InterstitialHelperBase runs a pending action, as returned by its getState().
 */
final class InterstitialState
{
	static final int RUN_BEFORE_SHOW = 0;
	static final int RUN_AFTER_SHOW = 1;
	static final int RUN_ON_RESUME = 2;
	static final int RUN_ON_RESUME_OR_DESTROY = 3;

	private InterstitialState()
	{}
}
