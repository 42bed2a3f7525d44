/*
 * Passes the result of an HtmlMetadataTask fetch for one AudioItem to Audio507527. Loaded metadata
 * goes to showTrackInfo with the item, and for error codes -1 and -3 the failing URL is stored in
 * lastBadUrl.
 */
package com.almevio.everglow;

final class TrackInfoMetadataListener implements HtmlMetadataTask.MetadataCallback
{
    TrackInfoMetadataListener(Audio507527 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastMetadata meta)
    {
        owner.showTrackInfo(item, meta);
    }

    @Override
    public final void onFetchFailed(String url, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadUrl = url;
    }

    final Audio507527 owner;
    final AudioItem item;
}
