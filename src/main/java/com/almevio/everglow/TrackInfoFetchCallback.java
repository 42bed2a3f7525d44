package com.almevio.everglow;

final class TrackInfoFetchCallback implements HtmlMetadataTask.MetadataCallback {

	final Audio507390 owner;
	final AudioItem item;

	TrackInfoFetchCallback(Audio507390 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfoLoaded(ShoutcastMetadata info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public void onFetchFailed(String url, int code) {
		// Only codes -3 and -1 keep the URL on the owner. Other failures are dropped
		// here.
		if (code == -3 || code == -1) {
			owner.lastBadUrl = url;
		}
	}
}
