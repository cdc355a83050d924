/*
 * Text view that counts down overallDuration seconds from startTime and rewrites itself as H:MM:SS
 * once a second. It does this by posting itself as a Runnable. Callers set the durations, caller
 * and start time, then run or post it, and each run call reschedules itself until the time is used
 * up. At that point it calls onTimerExpired on the caller and clears isRunning. stop cancels the
 * pending run, and reset moves startTime to now and shows a placeholder.
 */
package org.weltebex.view;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;

import org.weltebex.util.ICountdownTimer;

public class CountdownTimerTextView extends WeltebexTextView implements Runnable {

    /**
     * startTime is in elapsedRealtime milliseconds; the durations are in seconds, because they are
     * compared with elapsed time divided by 1000.
     */
    long startTime = 0;
    long overallDuration = 0;
    long warningDuration = 0;
    long maxDuration = 0;
    boolean isRunning = false;
    ICountdownTimer caller;

    public CountdownTimerTextView(Context context) {
        super(context);
        this.reset();
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setOverallDuration(long overallDuration) {
        this.overallDuration = overallDuration;
    }

    public void setWarningDuration(long warningDuration) {
        this.warningDuration = warningDuration;
    }

    public void setCaller(ICountdownTimer caller) {
        this.caller = caller;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getElapsedTime() {
        long currtime = (SystemClock.elapsedRealtime() - this.startTime) / 1000;
        // Counts the part of maxDuration spent before this countdown began. With maxDuration 3600,
        // overallDuration 3000 and 20 s since startTime, the result is 600 + 20 = 620.
        return (this.maxDuration - this.overallDuration) + currtime;
    }

    @Override
    public void run() {

        isRunning = true;
        long currtime = (SystemClock.elapsedRealtime() - this.startTime) / 1000;

        if (currtime < this.overallDuration) {

            long totaltimeremaining = this.overallDuration - currtime;
            long minutes = totaltimeremaining / 60;
            long hours = minutes / 60;
            minutes = minutes - (hours * 60);
            // For 3725 s remaining, minutes = 62, hours = 1, minutes becomes 2 and seconds = 3725
            // - (120 + 3600) = 5, shown as "1:02:05".
            long seconds = totaltimeremaining - ((minutes * 60) + (hours * 60 * 60));

            this.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));

            // check if approaching execution limit

            if (this.warningDuration > 0) {

                // A warningDuration of 0 or less turns the warning color off; otherwise the color
                // changes once remaining time drops below it.
                if (totaltimeremaining < this.warningDuration) {
                    // salmon warning color
                    this.setTextColor(-16758);
                } else {
                    this.setTextColor(Color.WHITE);
                }

            } else {
                this.setTextColor(Color.WHITE);
            }

            // Reschedules this Runnable on the view's queue one second later; stop removes it.
            postDelayed(this, 1000);

        } else {

            if (this.caller != null) {
                this.caller.onTimerExpired();
            }

            isRunning = false;
        }

    }

    public void reset() {

        this.startTime = SystemClock.elapsedRealtime();
        this.setText("--:--:--");
        this.setTextColor(Color.WHITE);

    }

    public void stop() {

        this.removeCallbacks(this);
        isRunning = false;

    }

}
