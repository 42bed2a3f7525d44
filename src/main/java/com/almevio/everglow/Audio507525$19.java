package com.almevio.everglow;

import android.widget.Toast;

final class Audio507525$19 implements Runnable
{
	final Audio507525 this$0;
	
	Audio507525$19(Audio507525 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
