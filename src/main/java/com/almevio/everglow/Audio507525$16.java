package com.almevio.everglow;

/**
 * This callback is bound to one AudioItem, and a loaded result is passed on together with that
 * item.
 */
final class Audio507525$16 implements HtmlMetadataTask.PlaylistCallback
{
	final Audio507525 this$0;
	final AudioItem item;
	
	Audio507525$16(Audio507525 audio, final AudioItem audioItem) {
		this$0 = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastMetadata trackInfo) {
		this$0.showTrackInfo(item, trackInfo);
		return;
	}

	@Override
	public final void onFetchFailed(String html, int errorCode) {
		// Only error codes -3 and -1 store the HTML. Other errors leave lastBadHtml as it was.
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = html;
		}
		return;
	}
}
