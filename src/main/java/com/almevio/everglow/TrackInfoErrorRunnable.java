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
      // Duration 1 equals Toast.LENGTH_LONG.
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
  }
