/*
 * Immutable pair of the broker's trial length and stored start. Every call judges it against the
 * wall clock, so its answers change over time without any update.
 */
package com.sylatia.sdk.model;

import com.sylatia.sdk.Sylatia;

/**
 * A trial of a given length in milliseconds, started at a wall-clock time (0 while not started).
 */
public class TrialPeriod {

    private final long length;
    private final long startTime;

    TrialPeriod(long length, long startTime) {
        this.length = length;
        this.startTime = startTime;
    }

    public boolean hasStarted() {
        return startTime > 0;
    }

    public boolean hasExpired() {
        return hasStarted() && System.currentTimeMillis() - startTime >= length;
    }

    public long getTimeLeft() {
        if (length == Sylatia.NO_GAME_TRIAL) {
            return 0;
        }
        if (!hasStarted()) {
            return length;
        }
        // Clamped at 0: a one-second trial checked 1100 ms after its start gives -100, which is
        // reported as 0.
        return Math.max(0, startTime + length - System.currentTimeMillis());
    }
}
