package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one lesson-plan topic of a course, with the module it belongs to. The module
 * uses the same shape as a lesson-plan module ({id, name}).
 */
public class GetTopicsCoveredResponse {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String topicName;
    @SerializedName("course_module")
    @Expose
    private GetRelatedModulesResponse courseModule;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public GetRelatedModulesResponse getCourseModule() {
        return courseModule;
    }

    public void setCourseModule(GetRelatedModulesResponse courseModule) {
        this.courseModule = courseModule;
    }

}
