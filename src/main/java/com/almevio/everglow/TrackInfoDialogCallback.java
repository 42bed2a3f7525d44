package com.almevio.everglow;

final class TrackInfoDialogCallback implements DialogCallback {

	final Audio507390 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audio507390 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfoReady(TrackInfo stats) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3); // track_info_progress_dialog
		Audio507390.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// Null stats still open the dialog, with artist, album and year left blank.
		if (stats != null) {
			owner.trackInfoArtist = stats.artist;
			owner.trackInfoAlbum = stats.album;
			owner.trackInfoYear = stats.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio507390.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio507390.refreshTrackInfoViews(owner);
		owner.showDialog(2); // track_info_dialog
	}
}
