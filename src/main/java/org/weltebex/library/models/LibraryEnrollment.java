/*
 * Records a user's enrollment in a product, parsed from a JSON object, with the server's status
 * strings and a predicate for each. parseFromJson(JSONObject) reads the scalar keys and parses the
 * two dates through DateUtil.parseRFC3339Date, ignoring a failure on each date separately. It
 * returns the enrollment even after a JSONException. The JSONArray overload also attaches a
 * LibraryProduct whenever an element carries a nested "Product" object.
 */
package org.weltebex.library.models;

import java.util.ArrayList;
import java.util.Date;

import org.weltebex.util.DateUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryEnrollment {

    /**
     * These values are compared case-sensitively with the Status string from JSON. The "created"
     * state is sent as "InActivation".
     */
    public static final String ENROLLMENT_STATUS_CREATED = "InActivation";
    public static final String ENROLLMENT_STATUS_CANCELLED = "Cancelled";
    public static final String ENROLLMENT_STATUS_DOWNLOADED = "Downloaded";
    public static final String ENROLLMENT_STATUS_COMPLETED = "Complete";
    public static final String ENROLLMENT_STATUS_DOWNLOADING = "Downloading";
    public static final String ENROLLMENT_STATUS_IN_PROGRESS = "InProgress";
    public static final String ENROLLMENT_STATUS_SECTION_LEVEL_DOWNLOADABLE = "SectionLevelDownloadable";

    private int id;

    private String transactionReference;

    private Date requestedOn;

    private Date activatedOn;

    private String status;

    private int productId;

    /**
     * Filled from the JSON key "SkuId".
     */
    private int SKUId;

    /**
     * Not read from JSON, so it is false unless set through setPending.
     */
    private boolean pending;

    LibraryProduct product;

    LibraryContentPack pack;

    /**
     * Not set by parseFromJson; it matters only to isInProgress and must be set by the caller.
     */
    String payMethod;

    /**
     * Each status predicate calls equals on the constant, so a null status gives false.
     */
    public boolean isCompleted() {
        return status != null && ENROLLMENT_STATUS_COMPLETED.equals(status);
    }

    public boolean isDownloaded() {
        return status != null && ENROLLMENT_STATUS_DOWNLOADED.equals(status);
    }

    public boolean isSectionLevelDownloadable() {
        return status != null && ENROLLMENT_STATUS_SECTION_LEVEL_DOWNLOADABLE.equals(status);
    }

    public boolean isDownloading() {
        return status != null && ENROLLMENT_STATUS_DOWNLOADING.equals(status);
    }

    /**
     * Needs both the InProgress status and payMethod "pay_at_college". An InProgress enrollment
     * with any other or null payMethod reports false.
     */
    public boolean isInProgress() {
        return status != null && ENROLLMENT_STATUS_IN_PROGRESS.equals(status) && "pay_at_college".equals(payMethod);
    }

    public boolean isCancelled() {
        return status != null && ENROLLMENT_STATUS_CANCELLED.equals(status);
    }

    public int getId () {
        return id;
    }

    public void setId (int id) {
        this.id = id;
    }

    public String getTransactionReference () {
        return transactionReference;
    }

    public void setTransactionReference (String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public Date getRequestedOn () {
        return requestedOn;
    }

    public void setRequestedOn (Date requestedOn) {
        this.requestedOn = requestedOn;
    }

    public Date getActivatedOn () {
        return activatedOn;
    }

    public void setActivatedOn (Date activatedOn) {
        this.activatedOn = activatedOn;
    }

    public String getStatus () {
        return status;
    }

    public void setStatus (String status) {
        this.status = status;
    }

    public int getProductId () {
        return productId;
    }

    public void setProductId (int productId) {
        this.productId = productId;
    }

    public int getSKUId () {
        return SKUId;
    }

    public void setSKUId (int SKUId) {
        this.SKUId = SKUId;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public LibraryProduct getProduct () {
        return product;
    }

    public void setProduct (LibraryProduct product) {
        this.product = product;
    }

    /**
     * Reads ID, TransactionReference, RequestedOn, ActivatedOn, ProductId, SkuId and Status, in
     * that order; absent keys keep their defaults.
     */
    public static LibraryEnrollment parseFromJson(JSONObject jsonObject) {
        LibraryEnrollment enrollment = new LibraryEnrollment();
        try {
            if (jsonObject.has("ID")) {
                enrollment.setId(jsonObject.getInt("ID"));
            }

            if (jsonObject.has("TransactionReference")) {
                enrollment.setTransactionReference(jsonObject.getString("TransactionReference"));
            }

            if (jsonObject.has("RequestedOn")) {
                String dateStr = jsonObject.getString("RequestedOn");
                // The inner catch keeps a bad date from stopping the parse. The date stays null
                // and the later keys are still read.
                try {
                    enrollment.setRequestedOn(DateUtil.parseRFC3339Date(dateStr));
                } catch (Exception e) {
                }
            }

            if (jsonObject.has("ActivatedOn")) {
                String dateStr = jsonObject.getString("ActivatedOn");
                try {
                    enrollment.setActivatedOn(DateUtil.parseRFC3339Date(dateStr));
                } catch (Exception e) {
                }
            }

            if (jsonObject.has("ProductId")) {
                enrollment.setProductId(jsonObject.getInt("ProductId"));
            }

            if (jsonObject.has("SkuId")) {
                enrollment.setSKUId(jsonObject.getInt("SkuId"));
            }

            if (jsonObject.has("Status")) {
                enrollment.setStatus(jsonObject.getString("Status"));
            }

        } catch (JSONException e) {
        }
        // Never null. After a JSONException, for example a non-numeric "ProductId", the keys after
        // it stay unset and Status stays null.
        return enrollment;
    }

    public static ArrayList<LibraryEnrollment> parseFromJson(JSONArray jsonArray) {

        ArrayList<LibraryEnrollment> enrollments = new ArrayList<>();

        try {
            // A JSONException from getJSONObject(i) or a non-object "Product" ends the whole loop.
            // The list then holds only the earlier enrollments.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject libObj = jsonArray.getJSONObject(i);
                LibraryEnrollment enrollment = parseFromJson(libObj);
                if (libObj.has("Product")) {
                    // The product is parsed from the same element after the enrollment's own
                    // fields, so the enrollment's productId and its product object come from
                    // different keys.
                    enrollment.setProduct(LibraryProduct.parseFromJson(libObj.getJSONObject("Product")));
                }
                if (enrollment != null) {
                    enrollments.add(enrollment);
                }
            }
        } catch (JSONException e) {
        }

        return enrollments;
    }

}
