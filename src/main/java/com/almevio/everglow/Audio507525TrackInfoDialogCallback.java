/*
 * Fills the owner screen's track-info fields when a tag lookup ends, then swaps the progress
 * dialog (id 3) for the info dialog (id 2) that reads those fields.
 */
package com.almevio.everglow;

final class Audio507525TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio507525 owner;
	final AudioItem item;
	
	Audio507525TrackInfoDialogCallback(Audio507525 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
