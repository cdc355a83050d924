package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the reply to creating a lesson-plan module, a topic or a class schedule: only the
 * new (or patched) object's id. A reply without "id" leaves 0.
 */
public class NewTopicResponse {

    @SerializedName("id")
    @Expose
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
