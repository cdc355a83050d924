/*
 * Maps a style string to a Lato typeface: "black", then "1" overriding to bold, then "2" appending
 * "-italic". For example "12" gives "bold-italic", and null gives "normal".
 */
package org.weltebex.util;

import android.graphics.Typeface;

import org.weltebex.view.LatoTypefaceHolder;

public class FontCache {

    public static Typeface getTypeface(String font){

        String fontname = "normal";
        if (font != null) {

            if (font.contains("black")) fontname = "black";
            if (font.contains("1")) fontname = "bold";
            if (font.contains("2")) fontname = fontname + "-italic";
        }

        Typeface tf = LatoTypefaceHolder.getTypeface(fontname);
        return tf;

    }

}
