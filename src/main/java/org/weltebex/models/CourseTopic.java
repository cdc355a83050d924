/*
 * Holds a topic's id and name as Gson reads them from the "id" and "name" keys; a missing key
 * leaves 0 or null.
 */
package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the lesson-plan topic attached to a class schedule.
 */
public class CourseTopic {

    @SerializedName("id")
    @Expose
    private int id;
    /**
     * The JSON key "name" fills topicName.
     */
    @SerializedName("name")
    @Expose
    private String topicName;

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

}
