/*
 * Closes the owner's wait dialog (id 3) and shows a long toast saying track info could not be
 * retrieved.
 */
package com.almevio.everglow;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Audio507390 owner;

	TrackInfoErrorToast(Audio507390 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3); // TRACK_INFO_WAIT_DIALOG
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
