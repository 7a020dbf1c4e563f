package com.alratec.inc.masteran.burung.gemak;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); starting it again
 * while it runs changes nothing.
 */
public class ProgressBlinker implements Runnable
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public ProgressBlinker(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(this, 500);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run()
    {
        tick.run();
        handler.postDelayed(this, 500);
    }
}
