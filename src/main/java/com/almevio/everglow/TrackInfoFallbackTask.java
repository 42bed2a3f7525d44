package com.almevio.everglow;

final class TrackInfoFallbackTask implements Runnable
{
    TrackInfoFallbackTask(Audio507527 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    /**
     * Same as TrackInfoDialogListener with no track info, but the pending item is cleared before
     * the fields are filled in.
     */
    @Override public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio507527 owner;
    final AudioItem item;
}
