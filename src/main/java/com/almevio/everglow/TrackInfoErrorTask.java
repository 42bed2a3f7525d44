/*
 * Ends a failed track-info lookup on Audio507527: it removes dialog 3, then shows a long toast
 * saying the track info could not be fetched.
 */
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
        // Closes dialog 3, then shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio507527 owner;
}
