/*
 * Callback that fills the owner's track-info fields from a TrackInfo result for one item and shows
 * dialog 2. Before that it removes dialog 3 and clears metadataTask; pendingTrack is cleared only
 * just before the dialog is shown.
 */
package com.almevio.everglow;

final class Audio507530TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio507530 owner;
    final AudioItem item;

    Audio507530TrackInfoDialogCallback(Audio507530 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty, the same as
        // Audio507530ResetTrackInfoTask does.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrack = null;
        this.owner.showDialog(2);
    }
}
