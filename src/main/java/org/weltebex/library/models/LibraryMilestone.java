/*
 * Models one milestone of an enrolled product, with its content packs. parseFromJson(JSONObject)
 * reads the scalar keys and passes "ContentPacks" to LibraryContentPack.parseFromJson(JSONArray).
 * On any exception it logs under the tag "MILESTONE" and returns the partly filled milestone, so
 * it never returns null. Status, enrollmentId, currentItem, sections and
 * requiresResponseSubmission are not read from JSON and must be set by callers. The JSONArray
 * overload catches errors per element.
 */
package org.weltebex.library.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryMilestone {

    /**
     * The milestone statuses compared with status; parseFromJson does not set status.
     */
    public static final String MILESTONE_STATUS_NEW = "New";
    public static final String MILESTONE_STATUS_DOWNLOADED = "Downloaded";
    public static final String MILESTONE_STATUS_SUBMITTED = "Submitted";

    /**
     * Its value "response_submitting" differs from the constant's name, so compare against the
     * constant, not a literal.
     */
    public static final String STATUS_RESPONSE_READY = "response_submitting";

    private int id;

    private String name;

    private String presentAs;

    private int totalTasks;

    private int order;

    private String externalId;

    /**
     * Filled from the JSON key "ThumbnailUrl".
     */
    private String thumbnail;

    private String status;

    private int productId;

    private int enrollmentId;

    /**
     * Null when "ContentPacks" is absent; empty when it is an empty array.
     */
    List<LibraryContentPack> packs;

    LibraryItem currentItem;

    private boolean requiresResponseSubmission;

    /**
     * 0 when "ParentMilestoneId" is absent.
     */
    private int parentMilestoneId;

    /**
     * Section items attached by callers; the JSON parser never fills it.
     */
    List<LibraryItem> sections;

    public int getId () {
        return id;
    }

    public void setId (int id) {
        this.id = id;
    }

    public int getProductId () {
        return productId;
    }

    public void setProductId (int productId) {
        this.productId = productId;
    }

    public int getEnrollmentId () {
        return enrollmentId;
    }

    public void setEnrollmentId (int enrollmentId) {
        this.enrollmentId = enrollmentId;
    }

    public String getName () {
        return name;
    }

    public void setName (String name) {
        this.name = name;
    }

    public String getPresentAs () {
        return presentAs;
    }

    public void setPresentAs (String presentAs) {
        this.presentAs = presentAs;
    }

    public int getTotalTasks () {
        return totalTasks;
    }

    public void setTotalTasks (int totalTasks) {
        this.totalTasks = totalTasks;
    }

    public int getOrder () {
        return order;
    }

    public void setOrder (int order) {
        this.order = order;
    }

    public String getExternalId () {
        return externalId;
    }

    public void setExternalId (String externalId) {
        this.externalId = externalId;
    }

    public String getThumbnail () {
        return thumbnail;
    }

    public void setThumbnail (String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public List<LibraryContentPack> getPacks () {
        return packs;
    }

    public void setPacks (List<LibraryContentPack> packs) {
        this.packs = packs;
    }

    public String getStatus () {
        return status;
    }

    public void setStatus (String status) {
        this.status = status;
    }

    public LibraryItem getCurrentItem () {
        return currentItem;
    }

    public void setCurrentItem (LibraryItem currentItem) {
        this.currentItem = currentItem;
    }

    public boolean requiresResponseSubmission () {
        return requiresResponseSubmission;
    }

    public List<LibraryItem> getSections() {
        return sections;
    }

    public void setSections(List<LibraryItem> sections) {
        this.sections = sections;
    }

    public void setRequiresResponseSubmission (boolean requiresResponseSubmission) {
        this.requiresResponseSubmission = requiresResponseSubmission;
    }

    public int getParentMilestoneId() {
        return parentMilestoneId;
    }

    public void setParentMilestoneId(int parentMilestoneId) {
        this.parentMilestoneId = parentMilestoneId;
    }

    /**
     * Keys are read in order from ID to ParentMilestoneId, and the first exception stops the rest.
     * A non-numeric "TotalTasks" leaves totalTasks, order, externalId, thumbnail, packs and
     * parentMilestoneId at their defaults.
     */
    public static LibraryMilestone parseFromJson (JSONObject jsonObject) {

        LibraryMilestone milestone = new LibraryMilestone();

        try {

            if (jsonObject.has("ID")) {
                milestone.setId(jsonObject.getInt("ID"));
            }

            if (jsonObject.has("ProductId")) {
                milestone.setProductId(jsonObject.getInt("ProductId"));
            }

            if (jsonObject.has("Name")) {
                milestone.setName(jsonObject.getString("Name"));
            }

            if (jsonObject.has("PresentAs")) {
                milestone.setPresentAs(jsonObject.getString("PresentAs"));
            }

            if (jsonObject.has("TotalTasks")) {
                milestone.setTotalTasks(jsonObject.getInt("TotalTasks"));
            }

            if (jsonObject.has("Order")) {
                milestone.setOrder(jsonObject.getInt("Order"));
            }

            if (jsonObject.has("ExternalId")) {
                milestone.setExternalId(jsonObject.getString("ExternalId"));
            }

            if (jsonObject.has("ThumbnailUrl")) {
                milestone.setThumbnail(jsonObject.getString("ThumbnailUrl"));
            }

            if (jsonObject.has("ContentPacks")) {
                // A bad element inside ContentPacks is skipped by the pack parser, but a
                // "ContentPacks" value that is not an array makes getJSONArray throw, and
                // ParentMilestoneId is then never read.
                milestone.setPacks(LibraryContentPack.parseFromJson(jsonObject.getJSONArray("ContentPacks")));
            }

            if (jsonObject.has("ParentMilestoneId")) {
                milestone.setParentMilestoneId(jsonObject.getInt("ParentMilestoneId"));
            }

        } catch (Exception e) {
            Log.e("MILESTONE", e.getMessage());
            // Returns the same partly filled object as the normal path, so callers cannot tell
            // that a failure happened.
            return milestone;
        }

        return milestone;

    }

    public static List<LibraryMilestone> parseFromJson (JSONArray jsonArray) {
        List<LibraryMilestone> libraryMilestones = new ArrayList<>();

        // The try is per element: if index 0 is not an object it is skipped, and index 1 onward is
        // still parsed.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                LibraryMilestone milestone = parseFromJson(jsonArray.getJSONObject(i));
                if (milestone != null) {
                    libraryMilestones.add(milestone);
                }
            } catch (Exception e) {
                // skip entries that fail to parse
            }
        }

        return libraryMilestones;
    }

}
