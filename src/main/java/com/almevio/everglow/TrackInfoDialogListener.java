package com.almevio.everglow;

final class TrackInfoDialogListener
    implements TrackInfoCallback
{
    TrackInfoDialogListener(Audio507527 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    /**
     * Title and description always come from the item. A null trackInfo leaves artist, album and
     * year empty. The dialog starts at the top.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    final Audio507527 owner;
    final AudioItem item;
}
