/*
 * Repeats a task on a Handler loop: each tick runs the task, then reschedules itself only while
 * running is true.
 */
package com.veltafen.hosni;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the main thread while running is set. The owner starts it
 * by posting tickRunnable and stops it by removing it.
 */
public class Blinker {
    public boolean running;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the Blinker, so ticks
     * run on that thread.
     */
    public final Handler handler = new Handler();
    public final int intervalMillis = 500;
    public final Runnable tickRunnable;

    public Blinker(final Runnable task) {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Clearing running ends the loop after the current tick, without removing a tick
                // already posted.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
