package com.almevio.everglow;

final class Audio507529$16 implements HtmlMetadataTask.PlaylistCallback {
	final Audio507529 this$0;

	final AudioItem val$item;

	Audio507529$16(Audio507529 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastMetadata info) {
		this$0.showTrackInfo(val$item, info);
	}

	@Override
	public final void onFetchFailed(String html, int errorCode) {
		// Only error codes -3 and -1 keep the page in lastBadHtml; every other code is ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		this$0.lastBadHtml = html;
	}
}
