/*
 * Describes one downloadable content pack, parsed from a JSON object. Unlike the catalog parser, a
 * failure here logs under the tag "PACK" and still returns the pack with the fields read so far,
 * so parseFromJson(JSONObject) never returns null. The JSONArray overload catches errors per
 * element, so one bad entry is skipped and the rest are still parsed.
 */
package org.weltebex.library.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryContentPack {
    private int id;
    private String name;
    /**
     * Filled from the JSON key "PathToPackage".
     */
    private String pathToPack;
    private int size;
    /**
     * Filled from "MilestoneId"; 0 when the key is absent.
     */
    private int milestoneId;

    public LibraryContentPack() {
    }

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

    public String getPathToPack() {
        return pathToPack;
    }

    public void setPathToPack(String pathToPack) {
        this.pathToPack = pathToPack;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getMilestoneId() {
        return milestoneId;
    }

    public void setMilestoneId(int milestoneId) {
        this.milestoneId = milestoneId;
    }

    /**
     * Keys are read in a fixed order: ID, Name, PathToPackage, Size, MilestoneId. An exception
     * stops reading at the failing key.
     */
    public static LibraryContentPack parseFromJson(JSONObject jsonObject) {
        LibraryContentPack pack = new LibraryContentPack();
        try {
            if (jsonObject.has("ID")) {
                pack.setId(jsonObject.getInt("ID"));
            }
            if (jsonObject.has("Name")) {
                pack.setName(jsonObject.getString("Name"));
            }
            if (jsonObject.has("PathToPackage")) {
                pack.setPathToPack(jsonObject.getString("PathToPackage"));
            }
            if (jsonObject.has("Size")) {
                pack.setSize(jsonObject.getInt("Size"));
            }

            if (jsonObject.has("MilestoneId")) {
                pack.setMilestoneId(jsonObject.getInt("MilestoneId"));
            }
        } catch (Exception e) {
            Log.e("PACK", e.getMessage());
        }
        // Partial result. If "Size" is "big", getInt throws, so id, name and path stay set while
        // size and milestoneId remain 0.
        return pack;
    }

    public static List<LibraryContentPack> parseFromJson(JSONArray jsonArray) {
        List<LibraryContentPack> packs = new ArrayList<>();
        // The try sits inside the loop. A non-object at index 1 is skipped and indices 2 and up
        // are still parsed.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                LibraryContentPack pack = parseFromJson(jsonArray.getJSONObject(i));
                if (pack != null) {
                    packs.add(pack);
                }
            } catch (Exception e) {
                // skip entries that fail to parse
            }
        }
        return packs;
    }
}
