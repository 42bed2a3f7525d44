package com.almevio.everglow;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{
    TrackInfoErrorTask(Audio507527 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3, then shows a long toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio507527 owner;
}
