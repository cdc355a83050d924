/*
 * TextView that sets a Lato typeface from LatoTypefaceHolder based on a style string. The
 * two-argument constructor reads the custom styleable attribute first and falls back to the raw
 * android:textStyle value. The three-argument constructor reads only android:textStyle, and the
 * one-argument constructor uses "normal". setLatoTypeface maps a string containing "black" to
 * "black", and one containing "1" to "bold", which wins over black. It appends "-italic" when the
 * string contains "2".
 */
package org.weltebex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import org.weltebex.weltebex.R;

public class WeltebexTextView extends TextView {

    public WeltebexTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.WeltebexTextView,
                0, 0);

        try {
            // Index 0 is the first attribute in the WeltebexTextView styleable. When it is absent,
            // the raw android:textStyle value is used instead.
            String textStyle = a.getString(0);
            if (textStyle != null) {
                setLatoTypeface(textStyle);
            } else {
                textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                setLatoTypeface(textStyle);
            }
        } finally {
            a.recycle();
        }
    }

    public WeltebexTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
        setLatoTypeface(textStyle);
    }

    public WeltebexTextView(Context context) {
        super(context);
        setLatoTypeface("normal");
    }

    private void setLatoTypeface(String textStyle) {
        String fontFamily = "normal";
        if (textStyle != null) {
            if (textStyle.contains("black")) {
                fontFamily = "black";
            }
            if (textStyle.contains("1")) {
                fontFamily = "bold";
            }
            // "black" with "2" gives "black-italic", which is not a holder key, so the typeface
            // stays unchanged.
            if (textStyle.contains("2")) {
                fontFamily = fontFamily + "-italic";
            }
        }
        // In the layout editor the holder is never queried, so that preview works without init
        // having run.
        if (!this.isInEditMode()) {
            Typeface font = LatoTypefaceHolder.getTypeface(fontFamily);
            if (font != null) {
                this.setTypeface(font);
            }
        }
    }
}
