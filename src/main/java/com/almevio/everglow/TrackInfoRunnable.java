/*
 * Closes dialog 3 on the outer activity, clears its metadata task and pending track, fills the
 * track info fields from the item's title and description with the rest left blank, and shows
 * dialog 2.
 */
package com.almevio.everglow;

final class TrackInfoRunnable
implements Runnable
{
    final Audio507528 outer;

	private final AudioItem item;
	
    TrackInfoRunnable(Audio507528 activity, AudioItem audioItem)
    {
        this.outer = activity;
      item = audioItem;
    }

    @Override
    public final void run()
    {
      outer.removeDialog(3);
      outer.clearMetadataTask();
      outer.clearPendingTrack();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.resetTrackInfoScroll();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }
  }
