package com.almevio.everglow;

final class Audio507530$16 implements HtmlMetadataTask.PlaylistCallback {
    final Audio507530 this$0;
    final AudioItem val$item;

    Audio507530$16(Audio507530 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastMetadata shoutcastMetadata) {
        this.this$0.showTrackInfo(this.val$item, shoutcastMetadata);
    }

    @Override
    public final void onFetchFailed(String html, int syncTransport) {
        // Only syncTransport values -3 and -1 keep the fetched HTML on the activity; other values
        // drop it.
        if (syncTransport == -3 || syncTransport == -1) {
            this.this$0.lastMetadataHtml = html;
        }
    }
}
