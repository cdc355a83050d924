package org.weltebex.util;

/**
 * Owner of an exam countdown: told when the time runs out, and asked by the exam screens to hide
 * or restart the timer. Durations are in seconds.
 */
public interface ICountdownTimer {

    /** Called once when the countdown reaches zero. */
    void onTimerExpired();

    /** Stops the countdown and hides it. */
    void onDisableTimer();

    /** Restarts the countdown with the section's maximum and the time left overall. */
    void resetTimer(int maxDuration, int overallDuration);
}
