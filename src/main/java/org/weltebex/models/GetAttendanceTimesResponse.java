/*
 * Gson-mapped response with the same three keys and types as GetAttendanceListResponse:
 * restrictPostAttendance, restrictTime and a Schedule list.
 */
package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetAttendanceTimesResponse {

    /**
     * Absent keys leave the primitives at false and 0.
     */
    @SerializedName("restrictPostAttendance")
    @Expose
    private boolean restrictPostAttendance;
    @SerializedName("restrictTime")
    @Expose
    private int restrictTime;
    /**
     * Stays null, not empty, when the response has no "schedule" key, so callers must check before
     * iterating.
     */
    @SerializedName("schedule")
    @Expose
    private List<Schedule> schedule = null;

    // getters and setters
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
