package com.almevio.everglow;

final class Audio507530$18 implements Runnable {
    final Audio507530 this$0;
    final AudioItem val$item;

    Audio507530$18(Audio507530 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog with only the item's title and description, and every fetched
        // field is blanked so none lingers.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
