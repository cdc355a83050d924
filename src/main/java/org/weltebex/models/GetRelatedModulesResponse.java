package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a lesson-plan module (material group) with its topics. The topic list is optional:
 * a module without "material_topic" gives null from getMaterialTopic().
 */
public class GetRelatedModulesResponse {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("material_topic")
    @Expose
    private List<MaterialTopic> materialTopic = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MaterialTopic> getMaterialTopic() {
        return materialTopic;
    }

    public void setMaterialTopic(List<MaterialTopic> materialTopic) {
        this.materialTopic = materialTopic;
    }

    /**
     * One topic of a module: {id, name}.
     */
    public static class MaterialTopic {

        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("name")
        @Expose
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

}
