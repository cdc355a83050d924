/*
 * Gson-mapped attendance list response: a restriction flag, an integer restrictTime and a list of
 * Schedule entries, each bound to its JSON key by @SerializedName.
 */
package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetAttendanceListResponse {

    @SerializedName("restrictPostAttendance")
    @Expose
    private boolean restrictPostAttendance;
    @SerializedName("restrictTime")
    @Expose
    private int restrictTime;
    @SerializedName("schedule")
    @Expose
    private List<Schedule> schedule = null;

    public boolean isRestrictPostAttendance() {
        return restrictPostAttendance;
    }

    public void setRestrictPostAttendance(boolean restrictPostAttendance) {
        this.restrictPostAttendance = restrictPostAttendance;
    }

    public int getRestrictTime() {
        return restrictTime;
    }

    public void setRestrictTime(int restrictTime) {
        this.restrictTime = restrictTime;
    }

    public List<Schedule> getSchedule() {
        return schedule;
    }

    public void setSchedule(List<Schedule> schedule) {
        this.schedule = schedule;
    }

}
