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
		owner.removeDialog(3); // track_info_progress_dialog
		// Unlike TrackInfoDialogCallback, the views are refreshed before the fields are set. The
		// dialog then shows only the title and description.
		Audio507390.resetTrackInfo(owner);
		Audio507390.refreshTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio507390.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2); // track_info_dialog
	}
}
