package com.calbelia.android.sdk.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TimeoutThread {

    private final static String TAG = "TimeoutThread";
    Runnable currentRunnable;
    Handler timeoutHandler;
    Action callbacks;
    int initialTime = 0;
    int interval    = 0;
    String userTag;

    /**
     * Creates a new instance of the thread that will execute at the end of the given timeout period.
     *
     * @param time      The timeout period in milliseconds.
     * @param userTag   The tag associated with this new instance.
     * @param timeoutListener A listener for timer events. See {@link Action}.
     *
     */
    public TimeoutThread(int time, String userTag, Action timeoutListener) {
        initialTime= time;
        callbacks = timeoutListener;
        // Assigns the field to itself, so interval stays 0.
        this.interval = interval;
        this.userTag = userTag;
        // Callbacks run on the main thread, so the timer can be built on any thread.
        timeoutHandler = new Handler(Looper.getMainLooper());
        currentRunnable = new Runnable() {
            public void run() {
                if(callbacks!=null)
                    callbacks.onTimeout();
                Log.d(TAG + "_" +  TimeoutThread.this.userTag,"Time out");
            }
        };
    }


    /**
     * Stops the thread.
     */
    public void stop()
    {
        // onKilled fires on every stop, even if the timer never started or has already timed out.
        timeoutHandler.removeCallbacks(currentRunnable);
        if(callbacks!=null)
            callbacks.onKilled();
        Log.d(TAG + "_" +  TimeoutThread.this.userTag,"Timer off");
    }

    /**
     * Starts the thread.
     */
    public void start()
    {
        // A zero or negative time never schedules, so onTimeout is never called.
        if(initialTime>0) {
            Log.d(TAG + "_" +  TimeoutThread.this.userTag,"Timer on: " + String.valueOf(initialTime) + " ms");
            // Calling start again before the timeout posts a second run, and onTimeout fires once
            // per call.
            timeoutHandler.postDelayed(currentRunnable, initialTime);
        }
    }

    /**
     A listener for timer events.
     */
    public interface Action {
        public void onTimeout();
        public void onKilled();
    }
}
