package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one course in the "courses?type=list" reply, also stored as the "CoursesList"
 * preference. id is kept as a String (Gson also accepts a JSON number for it) because it travels
 * as the "courseId" string extra. color_id is a hex colour without the leading '#'.
 */
public class GetCourseListResponse {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("color_id")
    @Expose
    private String colorId;
    @SerializedName("course_type")
    @Expose
    private String courseType;
    @SerializedName("course_code")
    @Expose
    private String courseCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColorId() {
        return colorId;
    }

    public void setColorId(String colorId) {
        this.colorId = colorId;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getCourseCode() {
        return courseCode;
    }

    public void setCourseCode(String courseCode) {
        this.courseCode = courseCode;
    }

}
