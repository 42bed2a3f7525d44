/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast, with the owner as context.
 */
package com.almevio.everglow;

import android.widget.Toast;

final class Audio507530TrackInfoErrorToast implements Runnable {
    final Audio507530 owner;

    Audio507530TrackInfoErrorToast(Audio507530 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
