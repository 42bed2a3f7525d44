/*
 * Two TrackInfoCallback implementations turn a fetched TrackInfo into the owner's track-info
 * dialog. Each closes dialog 3, fills the owner's track-info fields from the item and the
 * TrackInfo, and opens dialog 2.
 */
package com.almevio.everglow;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	final Audio507390 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audio507390 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3); // TRACK_INFO_WAIT_DIALOG
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// The pending item is cleared only after every field is filled, just before the dialog
		// opens.
		owner.pendingItem = null;
		owner.showDialog(2); // TRACK_INFO_DIALOG
	}
}

/**
 * Follows the same steps for Audio507528, but goes through its methods for the task, the scroll
 * position and the pending track instead of writing those fields directly.
 */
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

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.clearMetadataTask();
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
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearPendingTrack();
		outer.showDialog(2);
	}
}
