/*
 * Drives a repeating action on the main thread; each run of blinkRunnable calls the action, then
 * reposts itself while running is true.
 */
package com.brilemex.asmaeelmnawermp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action over and over on the main thread, every delayMillis while running is set.
 * The caller posts blinkRunnable to start it and removes it to stop it.
 */
public class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable blinkRunnable;
    public boolean running;
    public long delayMillis = 500;

    public Blinker(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action, so clearing running lets one already-posted run
                // happen, then stops the loop.
                if (running)
                    handler.postDelayed(this, delayMillis);
            }
        };
    }
}
