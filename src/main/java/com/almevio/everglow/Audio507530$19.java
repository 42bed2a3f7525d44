package com.almevio.everglow;

import android.widget.Toast;

final class Audio507530$19 implements Runnable {
    final Audio507530 this$0;

    Audio507530$19(Audio507530 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // On failure the user gets a long toast, and the track info dialog is never opened.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
