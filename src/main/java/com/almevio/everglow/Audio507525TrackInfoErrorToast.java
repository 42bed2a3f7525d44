/*
 * Removes dialog 3 from the owner activity, then shows a long toast saying the track info could
 * not be fetched.
 */
package com.almevio.everglow;

import android.widget.Toast;

final class Audio507525TrackInfoErrorToast implements Runnable
{
	/**
	 * Also serves as the toast's context.
	 */
	final Audio507525 owner;
	
	Audio507525TrackInfoErrorToast(Audio507525 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
