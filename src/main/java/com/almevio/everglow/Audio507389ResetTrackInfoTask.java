/*
 * Runs against the owning Audio507389 to close dialog 3, clear the pending lookup and open dialog
 * 2, showing only the item's own title and description as track info.
 */
package com.almevio.everglow;

final class Audio507389ResetTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio507389 parent;

	Audio507389ResetTrackInfoTask(Audio507389 owner, AudioItem item) {
		this.parent = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.parent.removeDialog(3);
		this.parent.infoTask = null;
		this.parent.pendingItem = null;
		this.parent.trackInfoTitle = this.item.title;
		// No looked-up details exist here, so artist, album, year and Shoutcast are left blank.
		this.parent.trackInfoArtist = "";
		this.parent.trackInfoAlbum = "";
		this.parent.trackInfoYear = "";
		this.parent.trackInfoShoutcast = "";
		this.parent.trackInfoDescription = this.item.description;
		this.parent.trackInfoScrollY = 0;
		this.parent.showingTrackInfo = true;
		this.parent.showDialog(2);
	}
}
