/*
 * Holds one course material record built from server JSON and passes it between Android components
 * as a Parcelable. parseFromJsonArray feeds each array element to parseFromJson. That method
 * requires id, type, title, course_id and body, fills optional fields when their keys are present,
 * derives createdDate from the id when the server sends none, and collects tags tied back to the
 * material id. The Parcel constructor reads back exactly the fields writeToParcel writes, in the
 * same order, so the two must change together. Fields outside that set, such as tags, status, type
 * and the download fields, are at their defaults in a copy rebuilt from a Parcel.
 */
package org.weltebex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.weltebex.util.WeltebexUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Material implements Parcelable {

    /**
     * Public and handed out directly by getTags, so callers and addTag all change this same list;
     * it is never null after construction unless a caller reassigns the field.
     */
    public ArrayList<MaterialTag> tags = new ArrayList<MaterialTag>();
    private String createdDate;
    private String lastAccessedDate;
    private String id;
    /**
     * Filled from the JSON "type" key by parseFromJson, while the separate type field below is set
     * only through its setter.
     */
    private String materialType;
    /**
     * Set only when materialType equals "file", and then it copies body, so for file materials the
     * body text carries the file type.
     */
    private String fileType;
    private int courseId;
    private String title;
    private String body;
    private int groupId;
    private String relatedType;
    private String relatedId;
    private String status;
    /**
     * The download fields are set only through setters; parseFromJson and the Parcel round trip
     * leave them at false, 0 and null.
     */
    private boolean notDownloaded;
    private long downloadReference;
    private String downloadLocation;
    private String downloadUri;
    private String downloadContentType;
    private String type;


    /**
     * Used by parseFromJson; the tag list starts empty.
     */
    public Material() {
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getLastAccessedDate() {
        return lastAccessedDate;
    }

    public void setLastAccessedDate(String lastAccessedDate) {
        this.lastAccessedDate = lastAccessedDate;
    }

    public String getId() {
        return id;
    }

    public String getMaterialType() {
        return materialType;
    }

    public String getFileType() {
        return fileType;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getRelatedType() {
        return relatedType;
    }

    public String getRelatedId() {
        return relatedId;
    }

    public String getStatus() {
        return status;
    }

    public boolean isNotDownloaded() {
        return notDownloaded;
    }

    public long getDownloadReference() {
        return downloadReference;
    }

    public String getDownloadLocation() {
        return downloadLocation;
    }

    public String getDownloadUri() {
        return downloadUri;
    }

    public String getDownloadContentType() {
        return downloadContentType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setRelatedType(String relatedType) {
        this.relatedType = relatedType;
    }

    public void setRelatedId(String relatedId) {
        this.relatedId = relatedId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setNotDownloaded(boolean notDownloaded) {
        this.notDownloaded = notDownloaded;
    }

    public void setDownloadReference(long downloadReference) {
        this.downloadReference = downloadReference;
    }

    public void setDownloadLocation(String downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public void setDownloadContentType(String downloadContentType) {
        this.downloadContentType = downloadContentType;
    }

    public void setDownloadUri(String downloadUri) {
        this.downloadUri = downloadUri;
    }

    public ArrayList<MaterialTag> getTags() {
        return tags;
    }

    /**
     * Appends without checking for duplicates, so the same tag can appear twice.
     */
    public void addTag(MaterialTag tag) {
        tags.add(tag);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns null when any of id, type, title, course_id or body is missing or has the wrong
     * type, because those getters throw JSONException straight to the outer catch. Failures inside
     * the date or tag blocks do not reach that catch.
     */
    public static Material parseFromJson(JSONObject json) {
        Material material = new Material();
        try {
            material.id = json.getString("id");
            material.materialType = json.getString("type");
            material.title = json.getString("title");
            // course_id must be a number or a numeric string; otherwise JSONException ends the
            // parse with null.
            material.courseId = json.getInt("course_id");
            material.body = json.getString("body");
            // For any type other than "file", fileType stays null.
            if ("file".equals(material.materialType)) {
                material.fileType = material.body;
            }
            if (json.has("related_type")) {
                material.relatedType = json.getString("related_type");
            }
            if (json.has("related_id")) {
                material.relatedId = json.getString("related_id");
            }
            if (json.has("body")) {
                material.body = json.getString("body");
            }
            if (json.has("status")) {
                material.status = json.getString("status");
            }
            // Any exception here, including one from the id-to-date conversion, is swallowed and
            // leaves createdDate null while the rest of the material is still returned.
            try {
                if (json.has("created_date")) {
                    material.createdDate = json.getString("created_date");

                } else {
                    // Without created_date, the creation time is recovered from the id through
                    // WeltebexUtils.getTimeFromUUID and formatted with a pattern that ends in a
                    // numeric zone offset such as +0000.
                    Date dateCreated = WeltebexUtils.getTimeFromUUID(material.id);
                    material.createdDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(dateCreated);
                }
            } catch (Exception ex) {
            }
            if (json.has("tags")) {
                try {
                    // A non-object entry, or a tag object missing tag_id or tag_type, ends the
                    // loop; tags added before it stay on the material.
                    JSONArray tagsArray = json.getJSONArray("tags");
                    for (int i = 0; i < tagsArray.length(); i++) {
                        JSONObject tagObject = tagsArray.getJSONObject(i);
                        MaterialTag tag = new MaterialTag();
                        tag.setTagId(tagObject.getString("tag_id"));
                        tag.setTagType(tagObject.getString("tag_type"));
                        // Each tag is linked back to this material through the material's id.
                        tag.setMaterialId(material.id);
                        material.tags.add(tag);
                    }
                } catch (Exception e) {
                }
            }
            return material;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null results from parseFromJson are skipped, so entries lacking required keys are dropped.
     * If an element is not a JSON object the loop stops and the materials gathered so far are
     * returned; an empty array gives an empty list.
     */
    public static ArrayList<Material> parseFromJsonArray(JSONArray array) {
        ArrayList<Material> materialArrayList = new ArrayList<Material>();
        try {
            for (int i = 0; i < array.length(); i++) {
                Material material = parseFromJson(array.getJSONObject(i));
                if (material != null) {
                    materialArrayList.add(material);
                }
            }
        } catch (JSONException e) {
        }
        return materialArrayList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field; a new field has to be
        // added in both places at the same position.
        dest.writeString(this.id);
        dest.writeInt(this.courseId);
        dest.writeInt(this.groupId);
        dest.writeString(this.materialType);
        dest.writeString(this.fileType);
        dest.writeString(this.title);
        dest.writeString(this.body);
    }

    @Override
    public String toString() {
        return "{" +
                "id:'" + id + '\'' +
                ", materialType:'" + materialType + '\'' +
                ", fileType:'" + fileType + '\'' +
                ", courseId:" + courseId +
                ", relatedType:'" + relatedType + '\'' +
                ", relatedId:'" + relatedId + '\'' +
                ", title:'" + title + '\'' +
                ", body:'" + body + '\'' +
                ", status:'" + status + '\'' +
                ", groupId:" + groupId +
                ", notDownloaded:" + notDownloaded +
                ", downloadReference:" + downloadReference +
                ", downloadLocation:'" + downloadLocation + '\'' +
                ", downloadUri:'" + downloadUri + '\'' +
                ", downloadContentType:'" + downloadContentType + '\'' +
                ", createdDate:'" + createdDate + '\'' +
                ", lastAccessedDate:'" + lastAccessedDate + '\'' +
                ", type:'" + type + '\'' +
                '}';
    }

    /**
     * Required by Parcelable; rebuilds a Material through the private Parcel constructor.
     */
    public static final Creator<Material> CREATOR = new Creator<Material>() {
        @Override
        public Material createFromParcel(Parcel in) {
            return new Material(in);
        }

        @Override
        public Material[] newArray(int size) {
            return new Material[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes; tags come back as an empty list and all other
     * fields as their defaults.
     */
    private Material(Parcel in) {
        this.id = in.readString();
        this.courseId = in.readInt();
        this.groupId = in.readInt();
        this.materialType = in.readString();
        this.fileType = in.readString();
        this.title = in.readString();
        this.body = in.readString();
    }
}
