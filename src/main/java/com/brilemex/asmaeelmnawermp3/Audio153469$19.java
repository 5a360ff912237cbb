package com.brilemex.asmaeelmnawermp3;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio153469$19 implements Runnable
{
	final Audio153469 owner;

	Audio153469$19( Audio153469 owner )
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
