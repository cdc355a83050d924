package org.weltebex.models;

/**
 * Links a material to the item it belongs to: tagType names the kind of item ("group",
 * "assignment", "exam", "quiz", a feed type, ...) and tagId its id. Stored in the "materialtag"
 * table. Not final: the database helper builds instances as anonymous subclasses.
 */
public class MaterialTag {

    private String materialId;
    private String tagType;
    private String tagId;

    public MaterialTag() {

    }

    public String getMaterialId() {
        return materialId;
    }

    public void setMaterialId(String materialId) {
        this.materialId = materialId;
    }

    public String getTagType() {
        return tagType;
    }

    public void setTagType(String tagType) {
        this.tagType = tagType;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

}
