package com.almevio.everglow;

final class Audio507530$17 implements TrackInfoCallback {
    final Audio507530 this$0;
    final AudioItem val$item;

    Audio507530$17(Audio507530 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still opens the dialog, with artist, album and year blanked rather than
        // left over from an earlier track.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, so an earlier stream's value never shows for this
        // item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrack = null;
        this.this$0.showDialog(2);
    }
}
