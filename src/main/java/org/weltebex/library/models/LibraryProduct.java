/*
 * Holds one library catalog product and builds it from the server's JSON. The static
 * parseFromJson(JSONObject) copies each key that is present into its field, parses the
 * string-encoded ReviewData a second time, splits PreviewImages on commas and takes price data
 * from the first entry of Skus. The array overloads run it on each element, and
 * parseFromLibraryCatalog also reads an enrollment id. getCourseColorInt, getCurrency and
 * isSequential turn stored strings into a color int, a Currency and a flag, and absent keys leave
 * Java defaults of 0, 0.0 or null.
 */
package org.weltebex.library.models;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryProduct {
    private int id;
    private String productCode;
    private String productType;
    private String productTitle;
    private String description;
    private String overview;
    private int priorityOrder;
    private String logoIcon;
    /**
     * Raw text from the Color key, with or without a leading '#'; getCourseColorInt converts it to
     * a color int.
     */
    private String courseColor;
    private String banner;
    private String productImage;
    private String providerUrl;
    /**
     * Filled from the Ratings key as a count, while rating comes from the separate Rating key.
     */
    private int numberOfReviews;
    private String version;
    private String externalId;
    /**
     * Star counts are read from the nested ReviewData string, and each one stays 0 when its key is
     * absent or ReviewData cannot be parsed.
     */
    private int oneStarRatings;
    private int twoStarRatings;
    private int threeStarRatings;
    private int fourStarRatings;
    private int fiveStarRatings;
    private double rating;
    /**
     * parseFromJson sets this to an empty list before reading any key, but an instance made with
     * the no-arg constructor holds null until setPreviewImages is called.
     */
    private List<String> previewImages;

    private String providerName;
    /**
     * Kept in major currency units: the SKU's integer Price divided by 100, so 1999 becomes 19.99.
     */
    private float price;
    private String priceCurrency;
    /**
     * ID of the first SKU as text, set only when that SKU has a Price.
     */
    private String SKU;
    /**
     * Set only by parseFromLibraryCatalog from EnrolStatus.enrollment_id, and 0 when that object
     * is absent.
     */
    private int enrollmentId;
    private String versionCompatibility;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public int getPriorityOrder() {
        return priorityOrder;
    }

    public void setPriorityOrder(int priorityOrder) {
        this.priorityOrder = priorityOrder;
    }

    public String getLogoIcon() {
        return logoIcon;
    }

    public void setLogoIcon(String logoIcon) {
        this.logoIcon = logoIcon;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getCourseColor() {
        return courseColor;
    }

    /**
     * A '#' is prefixed when missing, so 'ff8800' and '#ff8800' give the same int. A null
     * courseColor throws at indexOf and an unknown value throws in parseColor, and both are caught
     * so the fixed default assigned first is returned.
     */
    public int getCourseColorInt() {
        int courseColor = Color.parseColor("#0cc4b1");
        try {
            String colorStr = this.courseColor;
            if (colorStr.indexOf("#") == -1) {
                colorStr = "#" + this.courseColor;
            }
            courseColor = Color.parseColor(colorStr);
        } catch (Exception e) {

        }
        return courseColor;
    }

    public void setCourseColor(String courseColor) {
        this.courseColor = courseColor;
    }

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public void setProviderUrl(String providerUrl) {
        this.providerUrl = providerUrl;
    }

    public int getNumberOfReviews() {
        return numberOfReviews;
    }

    public void setNumberOfReviews(int numberOfReviews) {
        this.numberOfReviews = numberOfReviews;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public int getOneStarRatings() {
        return oneStarRatings;
    }

    public void setOneStarRatings(int oneStarRatings) {
        this.oneStarRatings = oneStarRatings;
    }

    public int getTwoStarRatings() {
        return twoStarRatings;
    }

    public void setTwoStarRatings(int twoStarRatings) {
        this.twoStarRatings = twoStarRatings;
    }

    public int getThreeStarRatings() {
        return threeStarRatings;
    }

    public void setThreeStarRatings(int threeStarRatings) {
        this.threeStarRatings = threeStarRatings;
    }

    public int getFourStarRatings() {
        return fourStarRatings;
    }

    public void setFourStarRatings(int fourStarRatings) {
        this.fourStarRatings = fourStarRatings;
    }

    public int getFiveStarRatings() {
        return fiveStarRatings;
    }

    public void setFiveStarRatings(int fiveStarRatings) {
        this.fiveStarRatings = fiveStarRatings;
    }

    public List<String> getPreviewImages() {
        return previewImages;
    }

    public void setPreviewImages(List<String> previewImages) {
        this.previewImages = previewImages;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    /** The price's currency, or null when its code is missing or unknown. */
    public java.util.Currency getCurrency() {
        try {
            // getInstance throws NullPointerException for a null code and IllegalArgumentException
            // for a code that is not ISO 4217, and both are caught here.
            return java.util.Currency.getInstance(priceCurrency);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public String getSKU() {
        return SKU;
    }

    public void setSKU(String SKU) {
        this.SKU = SKU;
    }

    public int getEnrollmentId() {
        return enrollmentId;
    }

    public void setEnrollmentId(int enrollmentId) {
        this.enrollmentId = enrollmentId;
    }

    /**
     * True only when the provider name equals this literal exactly, case included; calling equals
     * on the literal makes a null provider name give false instead of throwing.
     */
    public boolean isSequential() {
        return "2gnome".equals(getProviderName());
    }

    public String getVersionCompatibility() {
        return versionCompatibility;
    }

    public void setVersionCompatibility(String versionCompatibility) {
        this.versionCompatibility = versionCompatibility;
    }

    /**
     * Never returns null. A JSONException from any getter, such as ID holding 'abc', stops reading
     * at that key and is logged, and the product is returned with only the fields set before it.
     */
    public static LibraryProduct parseFromJson(JSONObject obj){
        LibraryProduct product = new LibraryProduct();
        // Created before the try so the list exists even when parsing stops at the first key.
        product.previewImages = new ArrayList<>();
        try {
            if (obj.has("ID")) {
                product.id = obj.getInt("ID");
            }
            if (obj.has("ProductCode")) {
                product.productCode = obj.getString("ProductCode");
            }
            if (obj.has("ProductType")) {
                product.productType = obj.getString("ProductType");
            }
            if (obj.has("ProductTitle")) {
                product.productTitle = obj.getString("ProductTitle");
            }
            if (obj.has("Description")) {
                product.description = obj.getString("Description");
            }
            if (obj.has("ProviderName")) {
                product.providerName = obj.getString("ProviderName");
            }
            if (obj.has("Overview")) {
                product.overview = obj.getString("Overview");
            }
            if (obj.has("PriorityOrder")) {
                product.priorityOrder = obj.getInt("PriorityOrder");
            }
            if (obj.has("LogoIcon")) {
                product.logoIcon = obj.getString("LogoIcon");
            }
            if (obj.has("Color")) {
                product.courseColor = obj.getString("Color");
            }
            if (obj.has("Banner")) {
                product.banner = obj.getString("Banner");
            }
            if (obj.has("ProductImage")) {
                product.productImage = obj.getString("ProductImage");
            }
            if (obj.has("ProviderUrl")) {
                product.providerUrl = obj.getString("ProviderUrl");
            }
            if (obj.has("Ratings")) {
                product.numberOfReviews = obj.getInt("Ratings");
            }
            if (obj.has("Version")) {
                product.version = obj.getString("Version");
            }
            if (obj.has("ExternalID")) {
                product.externalId = obj.getString("ExternalID");
            }
            if (obj.has("Rating")) {
                product.rating = obj.getDouble("Rating");
            }
            if (obj.has("ReviewData")) {
                // ReviewData carries JSON as a string, so it is parsed again here; its own try
                // keeps a malformed value from ending the outer parse, and any counts not yet read
                // stay 0.
                String reviewData = obj.getString("ReviewData");
                try {
                    JSONObject reviewObj = new JSONObject(reviewData);
                    if (reviewObj.has("one_star")) {
                        product.oneStarRatings = reviewObj.getInt("one_star");
                    }
                    if (reviewObj.has("two_star")) {
                        product.twoStarRatings = reviewObj.getInt("two_star");
                    }
                    if (reviewObj.has("three_star")) {
                        product.threeStarRatings = reviewObj.getInt("three_star");
                    }
                    if (reviewObj.has("four_star")) {
                        product.fourStarRatings = reviewObj.getInt("four_star");
                    }
                    if (reviewObj.has("five_star")) {
                        product.fiveStarRatings = reviewObj.getInt("five_star");
                    }
                } catch (Exception e) {
                }
            }
            if (obj.has("PreviewImages")) {
                String previewImages = obj.getString("PreviewImages");
                if (previewImages != null) {
                    // Entries are neither trimmed nor filtered: 'a.png, b.png' gives 'a.png' and '
                    // b.png', and an empty string gives one empty entry.
                    String[] images = previewImages.split(",");
                    for (String img : images) {
                        product.previewImages.add(img);
                    }
                }
            }
            // The isNull check matters because getJSONArray throws on a JSON null, and that would
            // end the whole parse.
            if (obj.has("Skus") && !obj.isNull("Skus")) {
                JSONArray skuArray = obj.getJSONArray("Skus");
                if (skuArray.length() > 0) {
                    JSONObject skuData = skuArray.getJSONObject(0); // only the first sku is used
                    if (skuData.has("Price")) {
                        // Once Price exists, ID and Currency are required; a missing one throws,
                        // ends the parse and leaves VersionCompatibility unread.
                        product.SKU = String.valueOf(skuData.get("ID"));
                        // Price is read as whole minor units, so 1999 is divided by 100f on the
                        // next line to give 19.99.
                        product.price = skuData.getInt("Price");
                        product.price /= 100f; // normalize it
                        product.priceCurrency = skuData.getString("Currency");
                    }
                }
            }
            if (obj.has("VersionCompatibility")) {
                product.versionCompatibility = obj.getString("VersionCompatibility");
            }
        } catch (JSONException e) {
            Log.e("BLAH", e.getMessage());
        }
        return product;
    }

    /**
     * A non-object element throws and ends the loop, so the products parsed before it are returned
     * and the rest are dropped. An empty or null array gives an empty list, since the
     * NullPointerException from length() is caught.
     */
    public static List<LibraryProduct> parseFromJson(JSONArray data) {
        List<LibraryProduct> courses = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                LibraryProduct course = parseFromJson(obj);
                if (course != null) {
                    courses.add(course);
                }
            }
        } catch (Exception e) {
            // something went wrong parsing the data
        }
        return courses;
    }

    // parse the library catalog
    public static List<LibraryProduct> parseFromLibraryCatalog(JSONArray data) {
        List<LibraryProduct> courses = new ArrayList<>();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                LibraryProduct course = parseFromJson(obj);
                if (course != null) {
                    // attempt to parse enrollment status
                    try {
                        // isNull is true for both a missing key and a JSON null, so such products
                        // keep enrollmentId 0. Errors here are caught for each element, so the
                        // product is still added.
                        if (!obj.isNull("EnrolStatus")) {
                            JSONObject enrollment = obj.getJSONObject("EnrolStatus");
                            course.setEnrollmentId(enrollment.getInt("enrollment_id"));
                        }
                    } catch (Exception e) {

                    }
                    courses.add(course);
                }
            }
        } catch (Exception e) {
            // something went wrong parsing the data
        }
        return courses;
    }
}
