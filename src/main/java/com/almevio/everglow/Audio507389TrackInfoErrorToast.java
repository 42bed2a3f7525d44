/*
 * Removes dialog 3 from the owning activity, then shows a long toast saying the track info could
 * not be fetched.
 */
package com.almevio.everglow;

import android.widget.Toast;

final class Audio507389TrackInfoErrorToast implements Runnable {
	/**
	 * Also serves as the toast's context.
	 */
	final Audio507389 parent;

	Audio507389TrackInfoErrorToast(Audio507389 owner) {
		this.parent = owner;
	}

	@Override
	public final void run() {
		this.parent.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(this.parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
