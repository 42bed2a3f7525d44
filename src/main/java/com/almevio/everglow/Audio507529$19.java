package com.almevio.everglow;

import android.widget.Toast;

final class Audio507529$19 implements Runnable {
	final Audio507529 this$0;

	Audio507529$19(Audio507529 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and then reports the failure with a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
