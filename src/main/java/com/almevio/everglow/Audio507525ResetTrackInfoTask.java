package com.almevio.everglow;

final class Audio507525ResetTrackInfoTask implements Runnable
{
	final Audio507525 owner;
	final AudioItem item;
	
	Audio507525ResetTrackInfoTask(Audio507525 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This sets the same fields as the null-trackInfo branch of Audio507525TrackInfoDialogCallback, but
		// clears pendingTrackItem before setting them rather than after.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
