/*
 * Static helpers convert library data between stored strings and in-memory forms. Property maps go
 * to and from flat JSON objects, and preview image names go to and from comma-joined strings. Two
 * more helpers build slash-separated analytics labels: one for a product, and one for how far a
 * scroll view was scrolled.
 */
package org.weltebex.library.util;

import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.weltebex.library.models.LibraryProduct;
import org.weltebex.util.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;

//Library utility functions
public class WeltebexLibraryUtil {


    //turn a map into a JSON string
    public static final String getLibraryPropertiesString(Map<String, String> properties){
        // A null or empty map gives null rather than "{}", and a JSONException also gives null.
        if(properties != null && properties.size()!= 0){
            String ret = null;
            try {
                JSONObject jsonObject = new JSONObject();
                for(String key : properties.keySet()){
                    jsonObject.put(key, properties.get(key));
                }
                ret = jsonObject.toString();
            }catch (JSONException e){

            }
            return ret;
        }else{
            return null;
        }
    }

    //turn a JSON string into a map
    public static final Map<String, String> getLibraryPropertiesMap(String propertiesString){
        Map<String, String> ret = new HashMap<>();
        if(propertiesString == null){
            return ret;
        }
        try {
            JSONObject jsonObj = new JSONObject(propertiesString);
            Iterator<String> iterator = jsonObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // getString coerces numbers, booleans and nested objects to their string form. On
                // a JSONException the entries read so far are returned, and malformed input gives
                // an empty map.
                String value = jsonObj.getString(key);
                ret.put(key, value);
            }
        }catch (JSONException je){
            Log.e("test", "test");
        }
        return ret;
    }

    //turn a list of names of image files into a comma separated string
    public static final String getPreviewImagesString(List<String> previewimages){
        // Every name is followed by a comma, the last one included, so ["a.png","b.png"] becomes
        // "a.png,b.png,". getPreviewImagesList drops the empty last piece, so names without commas
        // round-trip.
        StringBuilder stringBuilder = new StringBuilder();
        if(previewimages != null){
            for(String image : previewimages){
                stringBuilder.append(image);
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }

    //turn a comma separated string of images names into a list of images
    public static final List<String> getPreviewImagesList(String previewImageString){
        List<String> previewimages = new ArrayList<>();
        if(previewImageString != null) {
            String[] imagesArray = previewImageString.split(",");
            for(String image : imagesArray){
                // This also skips empty middle pieces, such as the one in "a,,b".
                if(!StringUtil.isEmpty(image)) {
                    previewimages.add(image);
                }
            }
        }
        return previewimages;
    }

    //get label for product used in analytics
    public static final String getProductAnalyticsLabel(LibraryProduct product){
        // Example: code P1, price 2.5 and SKU s give "PD__P1/COST__2.5/SKU__s".
        StringBuilder ret = new StringBuilder("");
        ret.append("PD__");
        ret.append(product.getProductCode());
        ret.append("/");
        ret.append("COST__");
        ret.append(Float.toString(product.getPrice()));
        ret.append("/");
        ret.append("SKU__");
        ret.append(product.getSKU());
        return ret.toString();
    }

    //get label for maximum product description scrolled
    public static final String getMaxScrollAnalyticsLabel(View view, int chop) {
        // Gives "" when the view is null, has not been laid out, is not a ScrollView or
        // NestedScrollView, or its first child has no height.
        if(view == null){
            return "";
        }
        int vheight = view.getHeight();
        if(vheight == 0){
            return "";
        }
        int cheight = 0;
        if(view instanceof ScrollView){
            cheight = ((ScrollView)view).getChildAt(0).getHeight();
        }else if(view instanceof NestedScrollView){
            cheight = ((NestedScrollView)view).getChildAt(0).getHeight();
        }
        if(cheight == 0){
            return "";
        }
        // chop is added to the visible height, and a chop of 0 counts as 1.
        int maxY = vheight + (chop == 0 ? 1:chop);
        // These divisions are integer divisions, so the counts round down before ceil runs.
        // Example: vheight 500, chop 300 and cheight 1200 give maxY 800, which yields
        // "VIEWED%_66/VIEWED_PAGES_1/MAX_PAGES_2".
        String maxpages = Integer.toString((int) Math.ceil(maxY / vheight));
        String totalpages = Integer.toString((int) Math.ceil(cheight / vheight));
        StringBuilder ret = new StringBuilder();
        ret.append("VIEWED%");
        ret.append("_");
        ret.append(Integer.toString((maxY * 100) / cheight));
        ret.append("/");
        ret.append("VIEWED_PAGES");
        ret.append("_");
        ret.append(maxpages);
        ret.append("/");
        ret.append("MAX_PAGES")
;        ret.append("_");
        ret.append(totalpages);
        return ret.toString();

    }

}
