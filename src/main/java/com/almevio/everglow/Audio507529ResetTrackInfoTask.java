/*
 * Closes dialog 3 on the owner, clears its pending task and track item, and opens dialog 2 showing
 * only the item's title and description.
 */
package com.almevio.everglow;

final class Audio507529ResetTrackInfoTask implements Runnable {
	final Audio507529 owner;
	final AudioItem item;

	Audio507529ResetTrackInfoTask(Audio507529 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPendingTask();
		owner.clearPendingTrackItem();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast text are blanked so values from an earlier track never
		// show.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
