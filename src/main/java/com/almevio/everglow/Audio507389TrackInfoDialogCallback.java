/*
 * Receives a track info lookup result for one AudioItem, fills the owning Audio507389's track info
 * fields from that result and from the item, then swaps dialog 3 for dialog 2.
 */
package com.almevio.everglow;

final class Audio507389TrackInfoDialogCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio507389 parent;

	Audio507389TrackInfoDialogCallback(Audio507389 owner, AudioItem item) {
		this.parent = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.parent.removeDialog(3);
		this.parent.infoTask = null;
		this.parent.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty, as the reset task does, while the
		// title and description still come from the item.
		if (trackInfo != null) {
			this.parent.trackInfoArtist = trackInfo.artist;
			this.parent.trackInfoAlbum = trackInfo.album;
			this.parent.trackInfoYear = trackInfo.year;
		} else {
			this.parent.trackInfoArtist = "";
			this.parent.trackInfoAlbum = "";
			this.parent.trackInfoYear = "";
		}
		this.parent.trackInfoShoutcast = "";
		this.parent.trackInfoDescription = this.item.description;
		this.parent.trackInfoScrollY = 0;
		this.parent.showingTrackInfo = true;
		this.parent.pendingItem = null;
		this.parent.showDialog(2);
	}
}
