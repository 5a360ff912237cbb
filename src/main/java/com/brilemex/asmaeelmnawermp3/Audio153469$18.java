package com.brilemex.asmaeelmnawermp3;

/**
 * Fallback that opens the info dialog with only the item's title and description.
 */
final class Audio153469$18 implements Runnable
{
	final Audio153469 owner;
	final AudioItem item;

	Audio153469$18( Audio153469 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		Audio153469.access$5000( owner );
		// Runs before the fields are assigned.
		Audio153469.access$5200( owner );
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio153469.access$4800( owner );
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
