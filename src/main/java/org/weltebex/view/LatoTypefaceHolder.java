/*
 * Process-wide cache that maps the keys "normal", "bold", "black", "normal-italic" and
 * "bold-italic" to Lato typefaces loaded from assets. init must run before any getTypeface call,
 * or getTypeface throws IllegalStateException. A key not in the map returns null. Calling init
 * again loads all five fonts again and replaces the map.
 */
package org.weltebex.view;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class LatoTypefaceHolder {
    private static Map<String, Typeface> sTypefaceMap;

    public static Typeface getTypeface(String fontFamily) {
        if (sTypefaceMap == null) {
            throw new IllegalStateException();
        }
        return sTypefaceMap.get(fontFamily);
    }

    public static void init(AssetManager assetManager) {
        sTypefaceMap = new HashMap<String, Typeface>();
        sTypefaceMap.put("normal", Typeface.createFromAsset(assetManager, "fonts/Lato-Regular.ttf"));
        sTypefaceMap.put("bold", Typeface.createFromAsset(assetManager, "fonts/Lato-Bold.ttf"));
        sTypefaceMap.put("black", Typeface.createFromAsset(assetManager, "fonts/Lato-Heavy.ttf"));
        sTypefaceMap.put("normal-italic", Typeface.createFromAsset(assetManager, "fonts/Lato-Italic.ttf"));
        sTypefaceMap.put("bold-italic", Typeface.createFromAsset(assetManager, "fonts/Lato-BoldItalic.ttf"));
    }
}
