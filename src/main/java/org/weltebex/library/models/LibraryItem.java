/*
 * Models one content item in a product's tree: a document, question, image, link or section.
 * parseFromJson reads id, type, name and the "properties" object from one JSON node, while the
 * caller supplies the item's position: siblings, product and parent. getHTML wraps the item's text
 * in a full page for a WebView. The Parcelable support writes itemJson plus the position fields,
 * and CREATOR rebuilds the item by running parseFromJson on that JSON again, so itemJson must be
 * set before the item is parceled. Equality and hashing go by id alone.
 */
package org.weltebex.library.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.library.util.WeltebexLibraryUtil;
import org.weltebex.util.StringUtil;
import org.json.JSONObject;

public class LibraryItem implements Parcelable {
    public static final String ITEM_TYPE_DOCUMENT = "Document";
    public static final String ITEM_TYPE_TEXT = "Text";

    public static final String ITEM_TYPE_QUESTION = "Question";
    public static final String ITEM_TYPE_IMAGE = "Image";
    public static final String ITEM_TYPE_YOUTUBE = "YouTube";
    public static final String ITEM_TYPE_LINK = "Hyperlink";
    public static final String ITEM_TYPE_REPORT = "Report";

    public static final String ITEM_TYPE_SECTION = "Section";

    public static final String PRESENT_AS_EVALUATION = "Exam";
    /**
     * Unlike its neighbours this value is lower-case. Values are matched exactly, so "Exercise"
     * would not match.
     */
    public static final String PRESENT_AS_EXERCISE = "exercise";
    public static final String PRESENT_AS_TEACHING = "Teaching";

    public static final String PRESENT_AS_KEY = "present_as";

    /**
     * Section and Report are left out, so isRenderable is false for them. Arrays.asList gives a
     * fixed-size list, and add or remove throws UnsupportedOperationException.
     */
    public static final List<String> RENDERABLE_TYPES = Arrays.asList(ITEM_TYPE_DOCUMENT, ITEM_TYPE_TEXT,
            ITEM_TYPE_QUESTION, ITEM_TYPE_YOUTUBE, ITEM_TYPE_LINK, ITEM_TYPE_IMAGE);

    //Status
    public static final String ITEM_STATUS_FETCHED = "fetched";
    /**
     * Together with "fetched", this status makes savedContentAvailable true.
     */
    public static final String ITEM_STATUS_COMPLETE = "Complete";
    public static final String ITEM_STATUS_UNAVAILABLE = "unavailable";
    public static final String ITEM_STATUS_IN_PROGRESS = "InProgress";
    public static final String ITEM_STATUS_INITIAL = "initial";

    //Common
    public static final String FETCH_RESULTS_EXTERNAL_ID = "fetch_results";

    private String id;
    private String itemType;
    /**
     * Starts as content_type and is overridden by properties.content_item_type when present.
     */
    private String itemContentType;
    private int productId;
    private String parentType;
    private String parentId;
    private String nextSiblingId;
    private String previousSiblingId;
    private boolean topLevel;
    /**
     * Starts as an empty map, but setProperties can replace it with null. That is why isHTML and
     * getHTML check for null.
     */
    private Map<String, String> properties = new HashMap<>();

    private String status;
    private String responseJson;
    private String externalId;

    private boolean responseSubmitted;
    private String itemName;
    //this holds the json of item
    private String itemJson;

    /**
     * Not set by parseFromJson and not carried through a parcel.
     */
    private LibraryItem currentItem;

    public String getId () {
        return id;
    }

    public void setId (String id) {
        this.id = id;
    }

    public String getItemType () {
        return itemType;
    }

    public void setItemType (String itemType) {
        this.itemType = itemType;
    }

    public String getItemContentType () {
        return itemContentType;
    }

    public void setItemContentType (String itemContentType) {
        this.itemContentType = itemContentType;
    }

    public int getProductId () {
        return productId;
    }

    public void setProductId (int productId) {
        this.productId = productId;
    }

    public String getParentType () {
        return parentType;
    }

    public void setParentType (String parentType) {
        this.parentType = parentType;
    }

    public String getParentId () {
        return parentId;
    }

    public void setParentId (String parentId) {
        this.parentId = parentId;
    }

    public String getNextSiblingId () {
        return nextSiblingId;
    }

    public void setNextSiblingId (String nextSiblingId) {
        this.nextSiblingId = nextSiblingId;
    }

    public String getPreviousSiblingId () {
        return previousSiblingId;
    }

    public void setPreviousSiblingId (String previousSiblingId) {
        this.previousSiblingId = previousSiblingId;
    }

    public boolean isTopLevel () {
        return topLevel;
    }

    public void setTopLevel (boolean topLevel) {
        this.topLevel = topLevel;
    }

    public String getStatus () {
        return status;
    }

    public void setStatus (String status) {
        this.status = status;
    }

    public String getResponseJson () {
        return responseJson;
    }

    public void setResponseJson (String responseJson) {
        this.responseJson = responseJson;
    }

    public boolean isResponseSubmitted() {
        return responseSubmitted;
    }

    public void setResponseSubmitted(boolean responseSubmitted) {
        this.responseSubmitted = responseSubmitted;
    }

    public String getItemName () {
        return itemName;
    }

    public void setItemName (String itemName) {
        this.itemName = itemName;
    }

    public String getItemJson () {
        return itemJson;
    }

    public void setItemJson (String itemJson) {
        this.itemJson = itemJson;
    }

    public String getExternalId () {
        return externalId;
    }

    public void setExternalId (String externalId) {
        this.externalId = externalId;
    }

    public Map<String, String> getProperties () {
        return properties;
    }

    public void setProperties (Map<String, String> properties) {
        this.properties = properties;
    }

    public LibraryItem getCurrentItem () {
        return currentItem;
    }

    public void setCurrentItem (LibraryItem currentItem) {
        this.currentItem = currentItem;
    }

    /**
     * True only when externalId is exactly "fetch_results".
     */
    public boolean fetchResults() {
       return externalId != null && FETCH_RESULTS_EXTERNAL_ID.equals(externalId);
    }

    public boolean savedContentAvailable() {
        // True for the statuses "fetched" and "Complete"; null and every other status give false.
        return status != null && (ITEM_STATUS_FETCHED.equals(status) || ITEM_STATUS_COMPLETE.equals(status));
    }

    public boolean isRenderable() {
        return RENDERABLE_TYPES.contains(itemType);
    }

    /**
     * The position arguments are set last, inside the try. If an earlier step throws, for example
     * getLibraryPropertiesMap, they stay null and productId stays 0. The item is still returned,
     * never null.
     */
    public static LibraryItem parseFromJson(JSONObject jsonObject, String nextSiblingId, String previousSiblingId,
                                            int productId, String parentType, String parentId) {
        LibraryItem libraryItem = new LibraryItem();
        try {
            if (jsonObject.has("id")) {
                libraryItem.setId(jsonObject.getString("id"));
            }
            if (jsonObject.has("content_type")) {
                libraryItem.setItemType(jsonObject.getString("content_type"));
                libraryItem.setItemContentType(libraryItem.getItemType());
            }
            if (jsonObject.has("content_name")) {
                libraryItem.setItemName(jsonObject.getString("content_name"));
            }
            // The instanceof check skips a "properties" value that is a string, array or JSON null
            // instead of letting getJSONObject throw.
            if (jsonObject.has("properties") && jsonObject.get("properties") instanceof JSONObject) {
                JSONObject propertiesJson = jsonObject.getJSONObject("properties");
                if (propertiesJson.has("ExternalID")) {
                    libraryItem.setExternalId(propertiesJson.getString("ExternalID"));
                }
                if (propertiesJson.has("content_item_type")) {
                    libraryItem.setItemContentType(propertiesJson.getString("content_item_type"));
                }

                // The map is built from the serialized properties text and replaces the default
                // empty map.
                libraryItem.setProperties(WeltebexLibraryUtil.getLibraryPropertiesMap(propertiesJson.toString()));
            }

            libraryItem.setNextSiblingId(nextSiblingId);
            libraryItem.setPreviousSiblingId(previousSiblingId);
            libraryItem.setProductId(productId);
            libraryItem.setParentType(parentType);
            libraryItem.setParentId(parentId);

        } catch (Exception e) {
        }
        return libraryItem;
    }

    public Boolean isHTML(){
        // Exact match only: a format of "text/html; charset=utf-8" gives false.
        if(getProperties()!=null && "text/html".equals(getProperties().get("format"))){
            return true;
        }else return false;
    }

    public String getHTML(){
        String html=null;
        String format = null;
        // The body comes from properties "value" when StringUtil.isEmpty says it is not empty,
        // otherwise from the item name.
        if(getProperties()!=null && !StringUtil.isEmpty(getProperties().get("value"))){
            if(getProperties().get("format")!=null) format =getProperties().get("format");
            html =getProperties().get("value");
        }else if(getItemName()!=null){
            html = getItemName();
        }

        StringBuilder content =new StringBuilder();
        content.append("<html><head>");
        content.append("<LINK href=\"file:///android_asset/css/webview_default.css\" type=\"text/css\" rel=\"stylesheet\"/>");
        content.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1, maximum-scale=1\">");
        content.append("</head><body>");
        // If neither value nor item name exists, html is null and StringBuilder appends the text
        // "null" as the body.
        content.append(html);
        // After load the script calls MyApp.pageBottom with the body's rendered height in CSS
        // pixels.
        content.append("<script>MyApp." + "pageBottom" + "(document.body.getBoundingClientRect().height)</script></body></html>");

        return  content.toString();
    }

    public LibraryItem() {
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // The index order here must match CREATOR: 0 itemJson, 1 next sibling, 2 previous sibling,
        // 3 productId as text, 4 parentType, 5 parentId. Status, response fields and currentItem
        // are not written.
        String[] libItemStringData = {itemJson, nextSiblingId, previousSiblingId, String.valueOf(productId), parentType, parentId};
        dest.writeStringArray(libItemStringData);
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public boolean equals (Object o) {
        if(!( o instanceof LibraryItem))
            return false;

        LibraryItem i = (LibraryItem) o;

        // Both ids must be non-null, so two items without ids are unequal, even an item compared
        // with itself. hashCode uses the same id, so equal items hash alike.
        return o != null && id != null && i.id != null && id.equals(i.id);
    }

    @Override
    public int hashCode () {
        return id != null ? id.hashCode() : 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public LibraryItem createFromParcel (Parcel source) {
            LibraryItem item = null;
            // readStringArray fills an array of the same length, 6, that writeToParcel wrote.
            String[] data = new String[6];
            source.readStringArray(data);
            try {
                // If itemJson cannot be parsed as a JSON object, the exception is caught and
                // createFromParcel returns null.
                JSONObject object = new JSONObject(data[0]);
                int productId = Integer.parseInt(data[3]);
                // The rebuilt item gets id, types, name and properties from itemJson again, but
                // its own itemJson is left null.
                item = parseFromJson(object, data[1], data[2], productId, data[4], data[5]);
            } catch (Exception e) {
                // fail silently
            }

            return item;
        }

        @Override
        public LibraryItem[] newArray (int size) {
            return new LibraryItem[size];
        }
    };
}
