package com.almevio.everglow;

import com.almevio.everglow.HtmlMetadataTask.MetadataCallback;

/**
 * Handles the metadata fetch for one item: success opens the track info dialog, and some errors
 * keep the stream's url.
 */
final class HtmlFetchListener
implements MetadataCallback
{
    final Audio507528 outer;

	final AudioItem item;
	
    HtmlFetchListener(Audio507528 activity, AudioItem audioItem)
    {
        this.outer = activity;
      item = audioItem;
    }

    @Override
    public final void onFetchFailed(String url, int code)
    {
        // the url is kept only for codes -1 and -3
        switch (code)
        {
        default:
          return;
        // These cases fall out of the switch to the store below. Any other code returns without
        // touching lastBadUrl.
        case -1:
        case -3:
        }
        outer.lastBadUrl = url;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastMetadata metadata)
    {
      outer.issueTrackInfoDialog(item, metadata);
    }
  }
