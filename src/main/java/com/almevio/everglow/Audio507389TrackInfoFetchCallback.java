package com.almevio.everglow;

/**
 * Bound to one AudioItem. Any other status code leaves lastBadUrl unchanged.
 */
final class Audio507389TrackInfoFetchCallback implements HtmlMetadataTask.MetadataCallback {
	final AudioItem item;
	final Audio507389 parent;

	Audio507389TrackInfoFetchCallback(Audio507389 owner, AudioItem item) {
		this.parent = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastMetadata metadata) {
		// Passes the captured item along with the result.
		this.parent.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onFetchFailed(String url, int errorCode) {
		// Only the URL of fetches that failed with code -3 or -1 is kept.
		if (errorCode == -3 || errorCode == -1) {
			this.parent.lastBadUrl = url;
		}
	}
}
