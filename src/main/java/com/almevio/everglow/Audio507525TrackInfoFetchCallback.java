package com.almevio.everglow;

/**
 * This callback is bound to one AudioItem, and a loaded result is passed on together with that
 * item.
 */
final class Audio507525TrackInfoFetchCallback implements HtmlMetadataTask.MetadataCallback
{
	final Audio507525 owner;
	final AudioItem item;
	
	Audio507525TrackInfoFetchCallback(Audio507525 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onFetchFailed(String url, int errorCode) {
		// Only error codes -3 and -1 store the URL. Other errors leave lastBadUrl as it was.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadUrl = url;
		}
	}
}
