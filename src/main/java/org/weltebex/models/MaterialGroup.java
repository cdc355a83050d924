package org.weltebex.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A material group (lesson-plan module) of a course, parsed from the "material_group" reply and
 * stored in the "materialgroup" table. Id 0 is used by the client for the "All Materials"
 * pseudo-group and is never stored.
 */
public class MaterialGroup {

    private int id;
    private int courseId;
    private String name;
    private String description;

    public MaterialGroup() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * id and name are required; an entry without them, or with a non-numeric id or course_id, is
     * skipped. course_id and description are optional (0 and null). Numbers are read through
     * getString, so JSON numbers and numeric strings are both accepted. A non-object element
     * throws JSONException.
     */
    public static ArrayList<MaterialGroup> parsefromJsonArray(JSONArray array) throws JSONException {
        ArrayList<MaterialGroup> groups = new ArrayList<MaterialGroup>();
        for (int i = 0; i < array.length(); i++) {
            MaterialGroup group = parseFromJson(array.getJSONObject(i));
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    private static MaterialGroup parseFromJson(JSONObject json) {
        try {
            MaterialGroup group = new MaterialGroup();
            group.id = Integer.parseInt(json.getString("id"));
            group.name = json.getString("name");
            if (json.has("course_id") && !json.isNull("course_id")) {
                group.courseId = Integer.parseInt(json.getString("course_id"));
            }
            if (json.has("description") && !json.isNull("description")) {
                group.description = json.getString("description");
            }
            return group;
        } catch (Exception e) {
            return null;
        }
    }

}
