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
	public final void onLoaded(TrackInfo2 trackInfo) {
		Audio507525.access$3300(this$0, item, trackInfo);
		return;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 store the HTML. Other errors leave lastBadHtml as it was.
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = html;
		}
		return;
	}
}
