/*
 * Repeats a task every half second on the main thread: start posts the tick after one interval,
 * each tick runs the task and then posts itself again, and stop removes the pending tick so the
 * chain ends.
 */
package com.brameto.laguboomerangmp3offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady interval until stopped, for displays that blink.
 */
public final class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            task.run();
            // Posting again only after the task has run keeps exactly one tick pending, which is
            // the one that stop and start remove.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starting a running blinker restarts it, so the task never runs twice per interval.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
