package com.almevio.everglow;

final class Audio507530TrackInfoFetchCallback implements HtmlMetadataTask.MetadataCallback {
    final Audio507530 owner;
    final AudioItem item;

    Audio507530TrackInfoFetchCallback(Audio507530 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastMetadata shoutcastMetadata) {
        this.owner.showTrackInfo(this.item, shoutcastMetadata);
    }

    @Override
    public final void onFetchFailed(String url, int errorCode) {
        // Only errorCode values -3 and -1 keep the URL on the activity; other values
        // drop it.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadUrl = url;
        }
    }
}
