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
		// Dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
