package com.almevio.everglow;

final class Audio507528TrackInfoCallback
implements TrackInfoCallback
{
    final Audio507528 outer;

	private final AudioItem item;
	
	Audio507528TrackInfoCallback(Audio507528 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	/**
	 * A null trackInfo still opens dialog 2, with empty artist, album and year, so no previous
	 * track's values remain.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.restoreDimandLock();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.deleteTracksFile();
		outer.showingTrackInfo = true;
		outer.setOrientation();
		outer.showDialog(2);
	}
}
