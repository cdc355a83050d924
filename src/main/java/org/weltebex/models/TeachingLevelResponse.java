package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model shared by teaching levels, disciplines and course disciplines. A level or discipline
 * carries "name"; a course discipline may carry "discipline" instead, and callers show
 * "discipline" when "name" is null. "selected" is normally set on the client only.
 */
public class TeachingLevelResponse {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("discipline")
    @Expose
    private String discipline;
    @SerializedName("selected")
    @Expose
    private boolean selected;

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

    public String getDiscipline() {
        return discipline;
    }

    public void setDiscipline(String discipline) {
        this.discipline = discipline;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
