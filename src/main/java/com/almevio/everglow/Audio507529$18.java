package com.almevio.everglow;

final class Audio507529$18 implements Runnable {
	final Audio507529 this$0;
	final AudioItem val$item;

	Audio507529$18(Audio507529 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
