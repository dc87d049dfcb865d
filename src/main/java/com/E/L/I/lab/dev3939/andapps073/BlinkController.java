/*
 * Runs the step every 500 ms on the main thread through a tick that reposts itself while running
 * is set; start begins one chain of ticks and stop ends it.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread at a steady interval between start() and stop().
 */
public class BlinkController
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (running)
            {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable step)
    {
        this.step = step;
    }

    public void start()
    {
        // Without this guard, a second start would post a second chain of ticks and run the step
        // twice per interval.
        if (!running)
        {
            running = true;
            handler.post(tick);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
