package com.almevio.everglow;

final class Audio507389$18 implements Runnable {
	final AudioItem item;
	final Audio507389 parent;

	Audio507389$18(Audio507389 this$0, AudioItem argItem) {
		this.parent = this$0;
		this.item = argItem;
	}

	/**
	 * This is the metadata-free counterpart of the metadata callback. Artist, album, year and
	 * shoutcast are empty, and title and description still come from the item.
	 */
	@Override
	public final void run() {
		this.parent.removeDialog(3);
		Audio507389.access$5300(this.parent);
		Audio507389.access$5500(this.parent);
		this.parent.trackInfoTitle = this.item.title;
		this.parent.trackInfoArtist = "";
		this.parent.trackInfoAlbum = "";
		this.parent.trackInfoYear = "";
		this.parent.trackInfoShoutcast = "";
		this.parent.trackInfoDescription = this.item.description;
		Audio507389.access$5100(this.parent);
		this.parent.showingTrackInfo = true;
		this.parent.showDialog(2);
	}
}
