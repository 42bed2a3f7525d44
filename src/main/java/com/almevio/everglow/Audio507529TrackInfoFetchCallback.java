package com.almevio.everglow;

final class Audio507529TrackInfoFetchCallback implements HtmlMetadataTask.MetadataCallback {
	final Audio507529 owner;

	final AudioItem item;

	Audio507529TrackInfoFetchCallback(Audio507529 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastMetadata info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onFetchFailed(String url, int errorCode) {
		// Only error codes -3 and -1 keep the URL in lastBadUrl; every other code is ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		owner.lastBadUrl = url;
	}
}
