package com.brilemex.asmaeelmnawermp3;

/**
 * Forwards loaded track data to the owning activity.
 */
final class Audio153469$16 implements TrackDataLoader.ProgressListener
{
	final Audio153469 owner;
	final AudioItem item;

	Audio153469$16( Audio153469 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded( TrackData trackData )
	{
		Audio153469.access$3000( owner, item, trackData );
	}

	@Override
	public final void onStatus( String str, int packet )
	{
		// only the messages of failed requests are kept
		switch ( packet )
		{
			// Each matching status replaces the previously stored message; other codes leave it
			// unchanged.
			case -3:
			case -1:
				owner.lastErrorHtml = str;
				break;

			default:
				break;
		}
	}
}
