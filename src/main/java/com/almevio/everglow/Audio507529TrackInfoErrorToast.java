/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.almevio.everglow;

import android.widget.Toast;

final class Audio507529TrackInfoErrorToast implements Runnable {
	final Audio507529 owner;

	Audio507529TrackInfoErrorToast(Audio507529 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
