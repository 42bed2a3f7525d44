package com.almevio.everglow;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick every half second while started; the screens blink the current time with it while
 * a track is paused.
 */
public class BlinkController {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean started;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starting again while started keeps the same beat. */
    public void start() {
        if (!started) {
            started = true;
            handler.postDelayed(loop, INTERVAL);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(loop);
    }
}
