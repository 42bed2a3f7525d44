/*
 * Runnable that opens the owner's dialog 2 for an item without fetched metadata. It removes dialog
 * 3, clears metadataTask and pendingTrack, takes title and description from the item and blanks
 * every other track-info field.
 */
package com.almevio.everglow;

final class Audio507530ResetTrackInfoTask implements Runnable {
    final Audio507530 owner;
    final AudioItem item;

    Audio507530ResetTrackInfoTask(Audio507530 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Scroll offset restarts at 0 for the newly filled fields.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
