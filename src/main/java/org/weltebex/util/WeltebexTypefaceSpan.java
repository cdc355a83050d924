package org.weltebex.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that applies a given Typeface (an asset font such as Lato or the icon font)
 * instead of looking the family name up. The family is kept only as the span's name.
 */
public class WeltebexTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public WeltebexTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint, typeface);
    }

    /**
     * A null typeface leaves the paint unchanged. Bold or italic asked for by the text but missing
     * from the typeface is faked.
     */
    private static void apply(Paint paint, Typeface typeface) {
        if (typeface == null) {
            return;
        }
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();
        int missing = oldStyle & ~typeface.getStyle();
        if ((missing & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((missing & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
