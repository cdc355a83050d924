/*
 * Carries one class schedule as Gson reads it: each field takes the JSON key in its
 * SerializedName, and a missing key leaves 0, false or null.
 */
package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one class schedule. start and end are UTC strings in the exact form
 * "yyyy-MM-dd'T'HH:mm:ss'Z'"; DateUtil.formatTransactionDate returns null for any other form.
 * course_topic is optional.
 */
public class Schedule {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("start")
    @Expose
    private String start;
    /**
     * The end time is in the same fixed UTC form as start.
     */
    @SerializedName("end")
    @Expose
    private String end;
    /**
     * A reply without "attendance_taken" reads as false.
     */
    @SerializedName("attendance_taken")
    @Expose
    private boolean attendanceTaken;
    @SerializedName("units")
    @Expose
    private int units;
    /**
     * This is null when the schedule has no topic.
     */
    @SerializedName("course_topic")
    @Expose
    private CourseTopic courseTopic;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Strings in this one fixed UTC form sort in time order, so a plain string comparison orders
     * two starts.
     */
    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public boolean isAttendanceTaken() {
        return attendanceTaken;
    }

    public void setAttendanceTaken(boolean attendanceTaken) {
        this.attendanceTaken = attendanceTaken;
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int units) {
        this.units = units;
    }

    public CourseTopic getCourseTopic() {
        return courseTopic;
    }

    public void setCourseTopic(CourseTopic courseTopic) {
        this.courseTopic = courseTopic;
    }

}
