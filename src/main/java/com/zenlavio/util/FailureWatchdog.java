package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

/**
 * A class that gets notified of failures and will perform {@link #recover()} if it's had too many.
 */
public abstract class FailureWatchdog {
    private String name;
    private int threshold;
    /**
     * Counts failures since the last success(). It is not reset when recover() runs.
     */
    private int consecutiveFailures;

    /**
     *
     * @param name the name of this watchdog, used in logs
     * @param threshold how many failures until recover() is called
     */
    public FailureWatchdog(String name, int threshold) {
        this.name = name;
        this.threshold = threshold;
    }

    /**
     * Reset consecutive fail count.
     */
    public void success() {
        if (consecutiveFailures > 0) {
            Globals.Log.info(name + " success, resetting failures to zero");
        }
        consecutiveFailures = 0;
    }

    /**
     * Fail count++
     * If reached threshold, call recover().
     */
    public void failure() {
        consecutiveFailures++;
        Globals.Log.info(name + " failure " + consecutiveFailures);
        // Because the count is not reset, recover() runs again on every further failure until
        // success() is called. A threshold of 0 or less triggers on the first failure.
        if (consecutiveFailures >= threshold) {
            recover();
        }
    }

    /**
     * Callback you must supply.  Called when {@link #failure()} was called as many times as threshold passed in on the constructor.
     */
    abstract public void recover();
}
