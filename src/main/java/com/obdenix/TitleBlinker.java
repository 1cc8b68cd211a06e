package com.obdenix;

import android.os.Handler;

/**
 * Runs a toggle every intervalMillis while running is set. The owner starts it by posting
 * {@link #task} on {@link #handler} and setting running, and stops it by removing the task and
 * clearing running.
 */
public class TitleBlinker {

    public boolean running;
    public final Handler handler = new Handler();
    public long intervalMillis = 500L;
    public final Runnable task;

    public TitleBlinker(final Runnable toggle) {
        task = new Runnable() {
            @Override
            public final void run() {
                if (running) {
                    toggle.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
