package com.almevio.everglow;

final class Audio507525$17 implements TrackInfoCallback
{
	final Audio507525 this$0;
	final AudioItem item;
	
	Audio507525$17(Audio507525 audio, final AudioItem audioItem) {
		this$0 = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The title and description always come from
		// the item, never from trackInfo.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.trackInfoTitle = item.title;
		
		// A null trackInfo still opens dialog 2, with artist, album and year left blank.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
		return;
	}
}
