package com.almevio.everglow;

final class Audio507525$18 implements Runnable
{
	final Audio507525 this$0;
	final AudioItem item;
	
	Audio507525$18(Audio507525 audio, final AudioItem audioItem) {
		this$0 = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This sets the same fields as the null-trackInfo branch of Audio507525$17, but
		// clears pendingTrackItem before setting them rather than after.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		return;
	}
}
