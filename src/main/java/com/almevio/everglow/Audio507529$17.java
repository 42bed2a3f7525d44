package com.almevio.everglow;

final class Audio507529$17 implements TrackInfoCallback {
	final Audio507529 this$0;

	final AudioItem val$item;

	Audio507529$17(Audio507529 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	/**
	 * Title and description always come from the item. Without info, artist, album and year are
	 * blanked. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
