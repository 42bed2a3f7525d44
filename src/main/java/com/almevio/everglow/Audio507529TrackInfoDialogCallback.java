/*
 * Callback that copies a track-info result for one item into the owner's track-info fields. It
 * removes dialog 3 and clears the owner's pending task and pending track item, then shows dialog
 * 2.
 */
package com.almevio.everglow;

final class Audio507529TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio507529 owner;

	final AudioItem item;

	Audio507529TrackInfoDialogCallback(Audio507529 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearPendingTask();
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackItem();
		owner.showDialog(2);
	}
}
