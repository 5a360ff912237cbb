package com.brilemex.asmaeelmnawermp3;

final class Audio153469$17 implements TrackInfoListener
{
	final Audio153469 owner;
	final AudioItem item;

	Audio153469$17( Audio153469 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		owner.removeDialog( 3 );
		Audio153469.access$5000( owner );
		owner.trackInfoTitle = item.title;
		// A null result still opens the info dialog, with artist, album and year blank.
		if ( trackInfo != null )
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio153469.access$4800( owner );
		owner.showingTrackInfo = true;
		// Here access$5200 runs after the fields are filled, the reverse of the fallback runnable.
		Audio153469.access$5200( owner );
		owner.showDialog( 2 );
	}
}
