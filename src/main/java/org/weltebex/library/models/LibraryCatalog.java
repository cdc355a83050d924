/*
 * Builds a catalog and its product list from a JSON object. parseFromJson(JSONObject) copies ID,
 * Name, Description and ImagePath when present and passes the Products array to
 * LibraryProduct.parseFromLibraryCatalog. Any exception discards the whole catalog by returning
 * null. The JSONArray overload parses each element in turn and keeps only the non-null results.
 */
package org.weltebex.library.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryCatalog {
    private int id;
    private String name;
    private String description;
    private String imagePath;
    /**
     * Stays null when the JSON has no "Products" key, so callers get null rather than an empty
     * list.
     */
    private List<LibraryProduct> products;

    public LibraryCatalog() {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public List<LibraryProduct> getProducts() {
        return products;
    }

    public void setProducts(List<LibraryProduct> products) {
        this.products = products;
    }

    /**
     * Keys that are absent leave their defaults: id 0, the strings and products null.
     */
    public static LibraryCatalog parseFromJson(JSONObject jsonObject) {
        LibraryCatalog catalog = new LibraryCatalog();
        try {
            if (jsonObject.has("ID")) {
                catalog.setId(jsonObject.getInt("ID"));
            }
            if (jsonObject.has("Name")) {
                catalog.setName(jsonObject.getString("Name"));
            }
            if (jsonObject.has("Description")) {
                catalog.setDescription(jsonObject.getString("Description"));
            }
            if (jsonObject.has("ImagePath")) {
                catalog.setImagePath(jsonObject.getString("ImagePath"));
            }

            if (jsonObject.has("Products")) {
                catalog.setProducts(LibraryProduct.parseFromLibraryCatalog(jsonObject.getJSONArray("Products")));
            }

        } catch (Exception e) {
            // A partly filled catalog is thrown away. For example, an "ID" of "abc" makes getInt
            // throw, and the result is null even if the other keys were valid.
            return null;
        }
        return catalog;
    }

    public static List<LibraryCatalog> parseFromJson(JSONArray jsonArray) {
        List<LibraryCatalog> catalogs = new ArrayList<>();
        try {
            // The try wraps the whole loop. If element 2 is not a JSON object, getJSONObject
            // throws and the result holds only elements 0 and 1.
            for (int i = 0; i < jsonArray.length(); i++) {
                LibraryCatalog catalog = parseFromJson(jsonArray.getJSONObject(i));
                if (catalog != null) {
                    catalogs.add(catalog);
                }
            }
        } catch (Exception e) {
            // parse error
        }
        // Returns an empty list, not null, when the array is empty or the first element fails.
        return catalogs;
    }
}
