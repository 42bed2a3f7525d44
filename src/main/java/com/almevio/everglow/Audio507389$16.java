package com.almevio.everglow;

/**
 * Bound to one AudioItem. Any other status code leaves lastBadHtml unchanged.
 */
final class Audio507389$16 implements HtmlMetadataTask.PlaylistCallback {
	final AudioItem item;
	final Audio507389 parent;

	Audio507389$16(Audio507389 this$0, AudioItem argItem) {
		this.parent = this$0;
		this.item = argItem;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastMetadata traksTree) {
		// Passes the captured item along with the result.
		this.parent.showTrackInfo(this.item, traksTree);
	}

	@Override
	public final void onFetchFailed(String html, int httpStatusCode) {
		// Only the HTML of responses with status -3 or -1 is kept.
		if (httpStatusCode == -3 || httpStatusCode == -1) {
			this.parent.lastBadHtml = html;
		}
	}
}
