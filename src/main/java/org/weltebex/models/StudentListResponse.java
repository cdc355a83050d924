/*
 * One row of a student list: Gson fills it from JSON through the @SerializedName keys, and two
 * numbers are filled in separately through setters.
 */
package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StudentListResponse {

    @Expose
    @SerializedName("user_id")
    private int userId = 0;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("img_url")
    private String imgUrl;

    @Expose
    @SerializedName("regn")
    private String regn;

    /**
     * Defaults to true, so a row whose JSON lacks "present" counts as present; likewise userId
     * stays 0 when user_id is absent.
     */
    @Expose
    @SerializedName("present")
    private boolean present= true;


    private int attendancePercentage;
    private float gradePercentage;

    public int getAttendancePercentage() {
        return attendancePercentage;
    }

    public void setAttendancePercentage(int attendancePercentage) {
        this.attendancePercentage = attendancePercentage;
    }

    public float getGradePercentage() {
        return gradePercentage;
    }

    public void setGradePercentage(float gradePercentage) {
        this.gradePercentage = gradePercentage;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getRegn() {
        return regn;
    }

    public void setRegn(String regn) {
        this.regn = regn;
    }


}
