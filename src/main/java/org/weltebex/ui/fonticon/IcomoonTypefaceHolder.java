package org.weltebex.ui.fonticon;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Holds the icon font whose glyphs the R.string.ic_* strings name. init runs once in
 * WeltebexApplication; getTypeface returns null until then, so views fall back to the default
 * font instead of failing.
 */
public class IcomoonTypefaceHolder {
    private static Typeface sTypeface;

    public static Typeface getTypeface() {
        return sTypeface;
    }

    /**
     * Replaces the held typeface.
     */
    public static void setTypeface(Typeface typeface) {
        sTypeface = typeface;
    }

    /**
     * Sets the held font on an icon view, except in the layout editor. Before init the view keeps
     * the default font.
     */
    static void apply(TextView view) {
        if (!view.isInEditMode() && sTypeface != null) {
            view.setTypeface(sTypeface);
        }
    }

    /**
     * Loads the font from assets, e.g. "fonts/icomoon.ttf". createFromAsset throws if the file is
     * missing. Calling init again reloads it.
     */
    public static void init(AssetManager assetManager, String assetPath) {
        sTypeface = Typeface.createFromAsset(assetManager, assetPath);
    }
}
