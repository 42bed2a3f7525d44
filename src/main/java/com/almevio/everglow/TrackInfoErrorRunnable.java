/*
 * Closes dialog 3 on the outer activity and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.almevio.everglow;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
    final Audio507528 outer;

    TrackInfoErrorRunnable(Audio507528 activity)
    {
      this.outer = activity;
    }

    @Override
    public final void run()
    {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
