package com.almevio.everglow;

final class ResetTrackInfoTask implements Runnable {

	final Audio507390 owner;
	final AudioItem item;

	ResetTrackInfoTask(Audio507390 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3); // TRACK_INFO_WAIT_DIALOG
		// Unlike TrackInfoDialogCallback, pendingItem is cleared before the fields are set. The
		// dialog then shows only the title and description.
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2); // TRACK_INFO_DIALOG
	}
}
