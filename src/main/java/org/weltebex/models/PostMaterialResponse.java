package org.weltebex.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the reply to posting a material. "id" lists the new material ids as strings (JSON
 * numbers are accepted too); callers use the first one. "ids_by_course" is passed back unchanged
 * to the course post request, so it is kept as a raw JsonElement: whatever JSON the server sends
 * is re-serialised as is (a plain Object would turn integers into 1.0).
 */
public class PostMaterialResponse {

    @SerializedName("id")
    @Expose
    private List<String> id = null;
    @SerializedName("ids_by_course")
    @Expose
    private JsonElement idsByCourse;

    public List<String> getId() {
        return id;
    }

    public void setId(List<String> id) {
        this.id = id;
    }

    public JsonElement getIdsByCourse() {
        return idsByCourse;
    }

    public void setIdsByCourse(JsonElement idsByCourse) {
        this.idsByCourse = idsByCourse;
    }

}
