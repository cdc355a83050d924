/*
 * Moves library model objects between SQLite tables (library_product, library_enrollment,
 * library_milestone, library_pack, library_section) and Java objects, opening the database through
 * WeltebexApplication.dbHelper on every call and holding no state of its own. Writers copy getters
 * into ContentValues and run an update on a key column, adding the key and inserting only when the
 * update reports zero rows. Readers query, walk the cursor, copy columns into new model objects by
 * position in their columns array, and close the cursor before returning. Rows are linked by
 * product_id/course_id, enrollment_id, milestone_id and parent_type/parent_id, which the getters
 * and deleteProductDownload use to select related rows.
 */
package org.weltebex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.library.models.LibraryContentPack;
import org.weltebex.library.models.LibraryEnrollment;
import org.weltebex.library.models.LibraryItem;
import org.weltebex.library.models.LibraryMilestone;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.library.util.WeltebexLibraryUtil;
import org.weltebex.util.DateUtil;

/**
 * Static read and write helpers for the library tables, all on the shared
 * WeltebexApplication.dbHelper. The save methods work as upserts: they update by key first and insert
 * only when no row matched, so saving the same object twice leaves one row.
 */
public class WeltebexLibraryDatabaseHelper {

    /**
     * Upserts one product keyed on the productid column, matched against product.getId(). Preview
     * images are flattened to one string by WeltebexLibraryUtil.getPreviewImagesString, and
     * getProduct turns them back with getPreviewImagesList, so the two must stay paired.
     */
    public static final void saveLibraryProduct(LibraryProduct product){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("product_code", product.getProductCode());
        cv.put("product_type", product.getProductType());
        cv.put("product_title", product.getProductTitle());
        cv.put("description", product.getDescription());
        cv.put("priority_order", product.getPriorityOrder());
        cv.put("logo_icon", product.getLogoIcon());
        cv.put("course_color", product.getCourseColor());
        cv.put("banner", product.getBanner());
        cv.put("provider_name", product.getProviderName());
        cv.put("product_image", product.getProductImage());
        cv.put("overview_html", product.getOverview());
        cv.put("external_id", product.getExternalId());
        cv.put("number_of_reviews", product.getNumberOfReviews());
        cv.put("version", product.getVersion());

        cv.put("rating", product.getRating());
        cv.put("one_star_reviews", product.getOneStarRatings());
        cv.put("two_star_reviews", product.getTwoStarRatings());
        cv.put("three_star_reviews", product.getThreeStarRatings());
        cv.put("four_star_reviews", product.getFourStarRatings());
        cv.put("five_star_reviews", product.getFiveStarRatings());
        cv.put("price", product.getPrice());
        cv.put("price_currency", product.getPriceCurrency());
        cv.put("sku_id", product.getSKU());
        cv.put("enrollment_id", product.getEnrollmentId());
        cv.put("preview_images", WeltebexLibraryUtil.getPreviewImagesString(product.getPreviewImages()));
        cv.put("version_compatibility", product.getVersionCompatibility());

        // Selection arguments are strings, so the numeric id is bound as its text form.
        String[] args = new String[] {String.valueOf(product.getId())};

        // update returns the number of rows changed. For example, the first save of product 42
        // changes 0 rows and falls through to the insert, while a second save changes 1 row and
        // skips it.
        int rowCount = db.update("library_product", cv, "productid = ?", args);

        //insert new item if it does not exist
        if (rowCount == 0){
            // productid is added only here, so the update path never rewrites the key column.
            cv.put("productid", product.getId());
            db.insert("library_product", null, cv);
        }

    }

    /**
     * Upserts the enrollment keyed on product_id rather than _id, so this path keeps one
     * enrollment row per product. A later save for the same product overwrites that row, _id
     * included, because _id is in the values for both the update and the insert.
     */
    public static final void saveLibraryEnrollment(LibraryEnrollment enrollment){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("_id", enrollment.getId());
        cv.put("sku_id", enrollment.getSKUId());
        cv.put("pay_method", enrollment.getPayMethod());
        cv.put("transaction_reference", enrollment.getTransactionReference());
        // Dates are stored as RFC 3339 text. getEnrollment parses them back and leaves a date
        // unset when its text is null or cannot be parsed.
        cv.put("requested_on", DateUtil.getRFC3339Date(enrollment.getRequestedOn()));
        cv.put("activated_on", DateUtil.getRFC3339Date(enrollment.getActivatedOn()));
        cv.put("status", enrollment.getStatus());

        String[] args = new String[] {String.valueOf(enrollment.getProductId())};

        int rowCount = db.update("library_enrollment", cv, "product_id = ?", args);

        //insert new item if it does not exist
        if (rowCount == 0){
            cv.put("product_id", enrollment.getProductId());
            db.insert("library_enrollment", null, cv);
        }

    }

    /**
     * Upserts a milestone keyed on _id. product_id lets getMilestones list it, and enrollment_id
     * lets deleteProductDownload remove it.
     */
    public static final void saveLibraryMilestone(LibraryMilestone milestone){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("_id", milestone.getId());
        cv.put("product_id", milestone.getProductId());
        cv.put("enrollment_id", milestone.getEnrollmentId());
        cv.put("name", milestone.getName());
        cv.put("present_as", milestone.getPresentAs());
        cv.put("total_tasks", milestone.getTotalTasks());
        cv.put("external_id", milestone.getExternalId());
        cv.put("thumbnail", milestone.getThumbnail());
        cv.put("sort_order", milestone.getOrder());
        cv.put("status", milestone.getStatus());
        // The boolean is stored in submit_response. Both milestone readers treat any value above
        // zero as true.
        cv.put("submit_response", milestone.requiresResponseSubmission());
        cv.put("parent_milestone_id", milestone.getParentMilestoneId());

        String[] args = new String[] {String.valueOf(milestone.getId())};

        int rowCount = db.update("library_milestone", cv, "_id = ?", args);

        //insert new milestone if it does not exist
        if (rowCount == 0){
            cv.put("_id", milestone.getId());
            db.insert("library_milestone", null, cv);
        }

    }

    /**
     * Upserts a content pack keyed on _id. milestone_id is the column getContentPacks filters on.
     */
    public static final void saveLibraryContentPack(LibraryContentPack pack){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("milestone_id", pack.getMilestoneId());
        cv.put("name", pack.getName());
        cv.put("path_to_pack", pack.getPathToPack());
        cv.put("size", pack.getSize());

        String[] args = new String[] {String.valueOf(pack.getId())};

        int rowCount = db.update("library_pack", cv, "_id = ?", args);

        //insert new item if it does not exist
        if (rowCount == 0){
            cv.put("_id", pack.getId());
            db.insert("library_pack", null, cv);
        }

    }

    /**
     * Returns every pack stored for the milestone, or an empty list when there are none. The
     * milestone id comes from the argument because it is already fixed by the selection.
     */
    public static final ArrayList<LibraryContentPack> getContentPacks(int milestoneId){

        ArrayList<LibraryContentPack> packs = new ArrayList<>();

        SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

        String[] columns = {"_id", "name", "path_to_pack", "size"};

        String selection = "milestone_id = ?";

        String[] args = new String[] {String.valueOf(milestoneId)};

        Cursor cur = db.query("library_pack", columns, selection, args, null, null, null, null);

        // The count check is needed because the do-while reads the first row before testing
        // anything, and with zero rows there is no row to read. The loop ends once moveToNext
        // steps past the last row.
        if (cur != null && cur.getCount()>0) {

            cur.moveToFirst();

            do {

                LibraryContentPack pack = new LibraryContentPack();

                // Indexes 0 to 3 follow the order of the columns array: _id, name, path_to_pack,
                // size.
                pack.setId(cur.getInt(0));
                pack.setMilestoneId(milestoneId);
                pack.setName(cur.getString(1));
                pack.setPathToPack(cur.getString(2));
                pack.setSize(cur.getInt(3));

                packs.add(pack);

                cur.moveToNext();

            }while (!cur.isAfterLast());
        }
        if (cur != null) {
            cur.close();
        }
        return packs;
    }

    /**
     * Sends each element to the saver for its runtime type. Elements of any other type are
     * skipped, and a null list does nothing. No transaction is opened here, so if one save throws,
     * the saves before it stay in place.
     */
    public static final void saveLibraryObjects(ArrayList<Object> objects){

        if (objects == null){
            return;
        }

        Iterator<Object> itr = objects.iterator();

        while (itr.hasNext()){

            Object object = itr.next();

            if (object instanceof LibraryProduct){
                saveLibraryProduct((LibraryProduct)object);
            }else if (object instanceof LibraryEnrollment){
                saveLibraryEnrollment((LibraryEnrollment)object);
            }else if (object instanceof LibraryMilestone){
                saveLibraryMilestone((LibraryMilestone)object);
            }else if (object instanceof LibraryContentPack){
                saveLibraryContentPack((LibraryContentPack)object);
            }
        }

    }

    /**
     * Loads all enrollment rows and attaches each one's product with a separate getProduct query.
     * Rows whose enrollment reports isCancelled are left out. requested_on and activated_on are
     * not read here; getEnrollment loads them. With no ORDER BY, the list follows whatever row
     * order SQLite returns.
     */
    public static final ArrayList<LibraryEnrollment> getMyLibrary(){

        ArrayList<LibraryEnrollment> myLibrary = new ArrayList<>();

        SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

        String[] columns = {"_id", "product_id",
                "status", "sku_id",
                "pay_method", "transaction_reference"};

        Cursor cur = db.query("library_enrollment", columns, null, null, null, null, null);

        if (cur != null && cur.getCount()>0) {
            cur.moveToFirst();
            do {

                LibraryEnrollment enrollment = new LibraryEnrollment();

                enrollment.setId(cur.getInt(0));
                enrollment.setProductId(cur.getInt(1));
                enrollment.setStatus(cur.getString(2));
                enrollment.setSKUId(cur.getInt(3));
                enrollment.setPayMethod(cur.getString(4));
                enrollment.setTransactionReference(cur.getString(5));

                // getProduct returns null when no library_product row has this id, so the attached
                // product can be null.
                enrollment.setProduct(getProduct(enrollment.getProductId()));

                if(!enrollment.isCancelled()) {
                    myLibrary.add(enrollment);
                }
                cur.moveToNext();
            } while (!cur.isAfterLast());
        }
        if (cur != null) {
            cur.close();
        }

        return myLibrary;
    }

    /**
     * Saves the items in list order through saveLibraryItem. A null list does nothing.
     */
    public static final void saveLibraryItems(List<LibraryItem> items){

        if (items == null){
            return;
        }

        Iterator<LibraryItem> itr = items.iterator();

        while (itr.hasNext()){
            LibraryItem item = itr.next();
            saveLibraryItem(item);
        }

    }

    /**
     * Upserts one tree node into library_section keyed on the string item_id. The item's product
     * id goes into course_id, and the parent_type/parent_id pair is what getChildItems and
     * getCurrentItem filter on.
     */
    public static final void saveLibraryItem(LibraryItem item){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put("item_type", item.getItemType());
        cv.put("item_content_type", item.getItemContentType());
        cv.put("item_name", item.getItemName());
        cv.put("course_id", item.getProductId());
        cv.put("parent_type", item.getParentType());
        cv.put("parent_id", item.getParentId());
        cv.put("external_id", item.getExternalId());
        cv.put("next_sibling_id", item.getNextSiblingId());
        cv.put("previous_sibling_id", item.getPreviousSiblingId());
        // Properties are serialized with getLibraryPropertiesString. The readers rebuild them with
        // getLibraryPropertiesMap.
        cv.put("properties", WeltebexLibraryUtil.getLibraryPropertiesString(item.getProperties()));

        //is_top_level
        if (item.isTopLevel()){
            cv.put("is_top_level", 1);
        }else {
            cv.put("is_top_level", 0);
        }

        cv.put("status", item.getStatus());

        //is_response_submitted
        if (item.isResponseSubmitted()){
            cv.put("is_response_submitted", 1);
        }else {
            cv.put("is_response_submitted", 0);
        }

        cv.put("response_json", item.getResponseJson());
        cv.put("item_json", item.getItemJson());

        String[] args = new String[] {String.valueOf(item.getId())};

        // Zero changed rows means no row has this item_id yet, so the item is inserted below with
        // item_id added.
        int rowCount = db.update("library_section", cv, "item_id = ?", args);

        //insert new item if it does not exist
        if (rowCount == 0){
            cv.put("item_id", item.getId());
            try{
            // insertOrThrow raises an exception where insert would return -1. The catch prints it
            // and returns normally, so one failing item does not stop saveLibraryItems from saving
            // the rest.
            db.insertOrThrow("library_section", null, cv);
            }catch (Exception e) {
                System.out.println(e);
            }
            System.out.println("test");
        }

    }

    /**
     * Returns the product whose productid matches, or null when none does. Only the first row is
     * read. Each getter index matches the position of its column in the array below, so reordering
     * the array means renumbering the getters.
     */
    public static final LibraryProduct getProduct(int productId){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

        String[] columns = {"product_code", "product_type", "product_title",
                "description", "overview_html", "priority_order",
                "logo_icon", "course_color", "banner",
                "product_image", "number_of_reviews", "version",
                "external_id", "rating", "one_star_reviews",
                "two_star_reviews", "three_star_reviews", "four_star_reviews",
                "five_star_reviews", "preview_images", "provider_name",
                "price", "price_currency", "sku_id",
                "enrollment_id", "version_compatibility"};

        String selection = "productid = ?";

        String[] args = new String[] {String.valueOf(productId)};

        Cursor cur = db.query("library_product", columns, selection, args, null, null, null, null);

        if (cur != null && cur.getCount()>0) {
            cur.moveToFirst();

            LibraryProduct p = new LibraryProduct();
            // The id is taken from the argument because productid is not among the selected
            // columns.
            p.setId(productId);
            p.setProductCode(cur.getString(0));
            p.setProductType(cur.getString(1));
            p.setProductTitle(cur.getString(2));
            p.setDescription(cur.getString(3));
            p.setOverview(cur.getString(4));
            p.setPriorityOrder(cur.getInt(5));
            p.setLogoIcon(cur.getString(6));
            p.setCourseColor(cur.getString(7));
            p.setBanner(cur.getString(8));
            p.setProductImage(cur.getString(9));
            p.setNumberOfReviews(cur.getInt(10));
            p.setVersion(cur.getString(11));
            p.setExternalId(cur.getString(12));
            p.setRating(cur.getDouble(13));
            p.setOneStarRatings(cur.getInt(14));
            p.setTwoStarRatings(cur.getInt(15));
            p.setThreeStarRatings(cur.getInt(16));
            p.setFourStarRatings(cur.getInt(17));
            p.setFiveStarRatings(cur.getInt(18));
            p.setPreviewImages(WeltebexLibraryUtil.getPreviewImagesList(cur.getString(19)));
            p.setProviderName(cur.getString(20));
            // price is read as a float and rating (index 13) as a double, matching the setters'
            // parameter types.
            p.setPrice(cur.getFloat(21));
            p.setPriceCurrency(cur.getString(22));
            p.setSKU(cur.getString(23));
            p.setEnrollmentId(cur.getInt(24));
            p.setVersionCompatibility(cur.getString(25));

            cur.close();

            return p;
        }
        if (cur != null) {
            cur.close();
        }
        return null;
    }

    /**
     * Looks up an enrollment by its own _id. getEnrollment(int) looks it up by product instead.
     */
    public static final LibraryEnrollment getEnrollmentById(int enrollmentId){

        String selection = "_id = ?";
        String[] args = new String[] {String.valueOf(enrollmentId)};

        return getEnrollment(selection, args);
    }

    /**
     * Runs the caller's raw selection against library_enrollment, with the args bound to its ?
     * placeholders, and returns the first matching row or null.
     */
    public static final LibraryEnrollment getEnrollment(String selection, String[] selectionArgs){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

        String[] columns = {"_id", "product_id",
                "pay_method", "transaction_reference",
                "requested_on", "activated_on",
            "status", "sku_id"};

        Cursor cur = db.query("library_enrollment", columns, selection, selectionArgs, null, null, null, null);

        if (cur != null && cur.getCount()>0) {
            cur.moveToFirst();

            LibraryEnrollment enrollment = new LibraryEnrollment();

            enrollment.setId(cur.getInt(0));

            enrollment.setProductId(cur.getInt(1));

            enrollment.setPayMethod(cur.getString(2));

            enrollment.setTransactionReference(cur.getString(3));

            // getString returns null for a NULL column. A date is parsed only when text is
            // present, and a parse failure leaves that date unset rather than failing the lookup.
            if (cur.getString(4)!=null){

                try {
                    enrollment.setRequestedOn(DateUtil.parseRFC3339Date(cur.getString(4)));
                }catch (Exception e) {
                    // an unparseable date is left unset
                }

            }

            if (cur.getString(5)!=null){

                try {
                    enrollment.setActivatedOn(DateUtil.parseRFC3339Date(cur.getString(5)));
                }catch (Exception e) {
                    // an unparseable date is left unset
                }

            }

            enrollment.setStatus(cur.getString(6));

            enrollment.setSKUId(cur.getInt(7));

            cur.close();

            return enrollment;
        }
        if (cur != null) {
            cur.close();
        }

        return null;
    }

    /**
     * Selects by product_id, the same key saveLibraryEnrollment upserts on. For rows written by
     * that method, the first match is the product's single enrollment.
     */
    public static final LibraryEnrollment getEnrollment(int productId){

        String selection = "product_id = ?";
        String[] args = new String[] {String.valueOf(productId)};

        return getEnrollment(selection, args);
    }

    /**
     * Returns the product's milestones in ascending sort_order, or an empty list when there are
     * none. The product id comes from the argument rather than the row.
     */
    public static final ArrayList<LibraryMilestone> getMilestones(int productId){

        ArrayList<LibraryMilestone> milestones = new ArrayList<>();

        SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

        String[] columns = {"_id", "name",
                "present_as", "total_tasks",
                "sort_order", "external_id",
                "thumbnail", "status",
                "submit_response", "enrollment_id",
                "parent_milestone_id"};

        String selection = "product_id = ?";

        String[] args = new String[] {String.valueOf(productId)};

        String sortOrder = "sort_order";

        Cursor cur = db.query("library_milestone", columns, selection, args, null, null, sortOrder);

        if (cur != null && cur.getCount()>0) {
            cur.moveToFirst();

            do {

                LibraryMilestone m = new LibraryMilestone();

                m.setProductId(productId);

                m.setId(cur.getInt(0));

                m.setName(cur.getString(1));

                m.setPresentAs(cur.getString(2));

                m.setTotalTasks(cur.getInt(3));

                m.setOrder(cur.getInt(4));

                m.setExternalId(cur.getString(5));

                m.setThumbnail(cur.getString(6));

                m.setStatus(cur.getString(7));

                // Getter indexes follow the columns array, not the order of the setter calls,
                // which is why 9 and 10 are read before 8.
                m.setEnrollmentId(cur.getInt(9));

                m.setParentMilestoneId(cur.getInt(10));

                if (cur.getInt(8) > 0) {
                    m.setRequiresResponseSubmission(true);
                }else {
                    m.setRequiresResponseSubmission(false);
                }

                milestones.add(m);

                cur.moveToNext();

            } while (!cur.isAfterLast());
        }
        if (cur != null) {
            cur.close();
        }

        return milestones;
    }

    /**
     * Fetches one milestone by _id, or null when none matches. Index 0 here is product_id, not _id
     * as in getMilestones, and the milestone id comes from the argument.
     */
    public static final LibraryMilestone getMilestone(int milestoneId){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

        String[] columns = {"product_id", "name",
                "present_as", "total_tasks",
                "sort_order", "external_id",
                "thumbnail", "status",
                "submit_response", "enrollment_id",
                "parent_milestone_id"};

        String selection = "_id = ?";

        String[] args = new String[] {String.valueOf(milestoneId)};

        Cursor cur = db.query("library_milestone", columns, selection, args, null, null, null);

        if (cur != null && cur.getCount()>0) {
            cur.moveToFirst();

            LibraryMilestone m = new LibraryMilestone();

            m.setProductId(cur.getInt(0));

            m.setId(milestoneId);

            m.setName(cur.getString(1));

            m.setPresentAs(cur.getString(2));

            m.setTotalTasks(cur.getInt(3));

            m.setOrder(cur.getInt(4));

            m.setExternalId(cur.getString(5));

            m.setThumbnail(cur.getString(6));

            m.setStatus(cur.getString(7));

            m.setEnrollmentId(cur.getInt(9));

            m.setParentMilestoneId(cur.getInt(10));

            if (cur.getInt(8) > 0) {
                m.setRequiresResponseSubmission(true);
            }else {
                m.setRequiresResponseSubmission(false);
            }

            cur.close();

            return m;
        }
        if (cur != null) {
            cur.close();
        }

        return null;
    }

    /**
     * Returns every section row under the parent given by the type and id pair. The query has no
     * ORDER BY, so sequence within the parent is carried by the next and previous sibling ids, not
     * by list position.
     */
    public static final ArrayList<LibraryItem> getChildItems(String parentType, String parentId){

        ArrayList<LibraryItem> items = new ArrayList<>();

        SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

        String[] columns = {"item_id", "item_type",
                "item_content_type", "item_name",
                "course_id", "next_sibling_id",
                "previous_sibling_id", "is_top_level",
                "status", "is_response_submitted",
                "response_json", "item_json",
                "external_id", "properties"};

        String selection = "parent_type = ? AND parent_id = ?";

        String[] args = new String[] {parentType, parentId};

        Cursor cur = db.query("library_section", columns, selection, args, null, null, null);

        if (cur != null && cur.getCount()>0) {
            cur.moveToFirst();

            do {

                LibraryItem i = new LibraryItem();

                i.setId(cur.getString(0));

                i.setItemType(cur.getString(1));

                i.setItemContentType(cur.getString(2));

                i.setItemName(cur.getString(3));

                i.setProductId(cur.getInt(4));

                i.setNextSiblingId(cur.getString(5));

                i.setPreviousSiblingId(cur.getString(6));

                i.setStatus(cur.getString(8));

                i.setResponseJson(cur.getString(10));

                i.setItemJson(cur.getString(11));

                // parent_type and parent_id are not selected, so they are copied from the
                // arguments that matched them.
                i.setParentType(parentType);

                i.setParentId(parentId);

                i.setExternalId(cur.getString(12));

                i.setProperties(WeltebexLibraryUtil.getLibraryPropertiesMap(cur.getString(13)));

                if (cur.getInt(7) > 0) {
                    i.setTopLevel(true);
                }else {
                    i.setTopLevel(false);
                }

                if (cur.getInt(9) > 0) {
                    i.setResponseSubmitted(true);
                }else {
                    i.setResponseSubmitted(false);
                }

                items.add(i);

                cur.moveToNext();

            } while (!cur.isAfterLast());
        }
        if (cur != null) {
            cur.close();
        }

        return items;
    }

    /**
     * Fetches one item by item_id, or null when none matches. This columns array adds parent_id
     * and parent_type at 5 and 6, so every later index is two higher than in getChildItems (status
     * is 10 here, 8 there).
     */
    public static final LibraryItem getItem(String id){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

        String[] columns = {"item_id", "item_type",
                "item_content_type", "item_name",
                "course_id", "parent_id",
                "parent_type", "next_sibling_id",
                "previous_sibling_id", "is_top_level",
                "status", "is_response_submitted",
                "response_json", "item_json",
                "external_id", "properties"};

        String selection = "item_id = ?";

        String[] args = new String[] {id};

        Cursor cur = db.query("library_section", columns, selection, args, null, null, null);

        if (cur != null && cur.getCount()>0) {
            cur.moveToFirst();

                LibraryItem i = new LibraryItem();

                i.setId(cur.getString(0));

                i.setItemType(cur.getString(1));

                i.setItemContentType(cur.getString(2));

                i.setItemName(cur.getString(3));

                i.setProductId(cur.getInt(4));

                i.setParentId(cur.getString(5));

                i.setParentType(cur.getString(6));

                i.setNextSiblingId(cur.getString(7));

                i.setPreviousSiblingId(cur.getString(8));

                i.setResponseJson(cur.getString(12));

                i.setItemJson(cur.getString(13));

                i.setExternalId(cur.getString(14));

                i.setProperties(WeltebexLibraryUtil.getLibraryPropertiesMap(cur.getString(15)));

                if (cur.getInt(9) > 0) {
                    i.setTopLevel(true);
                }else {
                    i.setTopLevel(false);
                }

                i.setStatus(cur.getString(10));

                if (cur.getInt(11) > 0) {
                    i.setResponseSubmitted(true);
                }else {
                    i.setResponseSubmitted(false);
                }

            cur.close();

            return i;
        }
        if (cur != null) {
            cur.close();
        }

        return null;
    }

    /**
     * Rewrites only status, response_json and properties for the item, leaving its other columns
     * as saved. An unknown item_id changes no rows and inserts nothing.
     */
    public static final void updateItem(LibraryItem item){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("status", item.getStatus());
        cv.put("response_json", item.getResponseJson());
        cv.put("properties", WeltebexLibraryUtil.getLibraryPropertiesString(item.getProperties()));

        String[] args = new String[] {String.valueOf(item.getId())};

        db.update("library_section", cv, "item_id = ?", args);

        Log.d("test","test");
    }

    /**
     * Stores whatever status string is passed. An id with no row changes nothing.
     */
    public static final void updateMilestoneToComplete(int milestoneId, String status){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("status", status);

        String[] args = new String[] {String.valueOf(milestoneId)};

        db.update("library_milestone", cv, "_id = ?", args);

    }

    public static final void updateMilestoneThumbnailAndResponse(int milestoneId, String thumbnail, boolean requiresSubmittingResponse){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("thumbnail", thumbnail);
        // The flag is written as 1 or 0, the form the milestone readers test with a value above
        // zero.
        cv.put("submit_response", (requiresSubmittingResponse ? 1 : 0));

        String[] args = new String[] {String.valueOf(milestoneId)};

        db.update("library_milestone", cv, "_id = ?", args);

    }

    /**
     * Current item among the children of a milestone, using "milestone" as parent_type.
     */
    public static final LibraryItem getCurrentItemInMilestone(String milestoneId){
        return getCurrentItem(milestoneId, "milestone");
    }

    /**
     * Chooses the parent's current child: first any row whose status is still null, otherwise the
     * row with no previous sibling, otherwise null. For example, with children A→B→C where only A
     * has a status, B or C is returned; once all three have a status, A is returned.
     */
    public static final LibraryItem getCurrentItem(String parentId, String parentType){

        SQLiteDatabase db = WeltebexApplication.dbHelper.getReadableDatabase();

        String selection = "status is null AND parent_id = ?  AND parent_type = ? ";

        String[] args = new String[] {parentId, parentType};

        String[] columns = {"item_id", "item_type",
                "item_content_type", "item_name",
                "course_id", "next_sibling_id",
                "previous_sibling_id", "is_top_level",
                "status", "is_response_submitted",
                "response_json", "item_json",
                "external_id", "properties"};

        // With no ORDER BY, when several children still have a null status, the row SQLite returns
        // first is used, which need not be the earliest sibling.
        Cursor cur = db.query("library_section", columns, selection, args, null, null, null);

        if (cur != null && cur.getCount()>0){

            cur.moveToFirst();

            LibraryItem i = new LibraryItem();

            i.setId(cur.getString(0));

            i.setItemType(cur.getString(1));

            i.setItemContentType(cur.getString(2));

            i.setItemName(cur.getString(3));

            i.setProductId(cur.getInt(4));

            i.setNextSiblingId(cur.getString(5));

            i.setPreviousSiblingId(cur.getString(6));

            i.setResponseJson(cur.getString(10));

            i.setItemJson(cur.getString(11));

            i.setExternalId(cur.getString(12));

            i.setProperties(WeltebexLibraryUtil.getLibraryPropertiesMap(cur.getString(13)));

            if (cur.getInt(7) > 0) {
                i.setTopLevel(true);
            }else {
                i.setTopLevel(false);
            }

            i.setStatus(cur.getString(8));

            if (cur.getInt(9) > 0) {
                i.setResponseSubmitted(true);
            }else {
                i.setResponseSubmitted(false);
            }

            cur.close();

            return i;

        }else {

            // no unfinished item: fall back to the first item of the parent
            selection = "parent_id = ? AND parent_type = ? AND previous_sibling_id is null";

            args = new String[] {parentId, parentType};

            // The first cursor is closed before the variable is reused for the second query.
            if (cur != null) {
                cur.close();
            }

            cur = db.query("library_section", columns, selection, args, null, null, null);

            if (cur != null && cur.getCount()>0){

                cur.moveToFirst();

                LibraryItem i = new LibraryItem();

                i.setId(cur.getString(0));

                i.setItemType(cur.getString(1));

                i.setItemContentType(cur.getString(2));

                i.setItemName(cur.getString(3));

                i.setProductId(cur.getInt(4));

                i.setNextSiblingId(cur.getString(5));

                i.setPreviousSiblingId(cur.getString(6));

                i.setResponseJson(cur.getString(10));

                i.setItemJson(cur.getString(11));

                i.setExternalId(cur.getString(12));

                i.setProperties(WeltebexLibraryUtil.getLibraryPropertiesMap(cur.getString(13)));

                if (cur.getInt(7) > 0) {
                    i.setTopLevel(true);
                }else {
                    i.setTopLevel(false);
                }

                i.setStatus(cur.getString(8));

                if (cur.getInt(9) > 0) {
                    i.setResponseSubmitted(true);
                }else {
                    i.setResponseSubmitted(false);
                }

                cur.close();

                return i;
            }
            if (cur != null) {
                cur.close();
            }
        }

        return null;
    }

    /**
     * Deletes milestones whose enrollment_id equals the argument and section rows whose course_id
     * equals that same value. When deleteEnrollment is true, it also deletes the enrollment with
     * that _id. Product and content pack rows are not touched here.
     */
    public static void deleteProductDownload(String EnrollmentId, boolean deleteEnrollment){
        SQLiteDatabase db = WeltebexApplication.dbHelper.getWritableDatabase();

        String whereClause = "enrollment_id = ?";
        String[] whereArgs = new String[] {EnrollmentId};

        db.delete("library_milestone", whereClause, whereArgs);

        whereClause = "course_id =?";
        // whereArgs is reused, so this delete binds the same enrollment id string under the
        // course_id clause.
        db.delete("library_section", whereClause, whereArgs);

        if(deleteEnrollment){
            whereClause = "_id = ?";
            db.delete("library_enrollment", whereClause, whereArgs);
        }
    }

}
