package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one stored attendance record of a class schedule: the student, whether they were
 * present, and optionally the class schedule (whose course_topic names the topic taught).
 */
public class GetAbsentStudentsList {

    @SerializedName("student")
    @Expose
    private Student student;
    @SerializedName("present")
    @Expose
    private boolean present;
    @SerializedName("class_schedule")
    @Expose
    private Schedule classSchedule;

    public Student getStudent() {
        return student;
    }

    public void setStudent(Student student) {
        this.student = student;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public Schedule getClassSchedule() {
        return classSchedule;
    }

    public void setClassSchedule(Schedule classSchedule) {
        this.classSchedule = classSchedule;
    }

}
