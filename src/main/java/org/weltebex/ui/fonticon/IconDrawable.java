package org.weltebex.ui.fonticon;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.util.Xml;

import androidx.annotation.XmlRes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Draws one glyph of the icon font, centred in its bounds, for places that take a Drawable (the
 * SearchView close and search icons). The intrinsic size is the text size, in pixels.
 */
public class IconDrawable extends android.graphics.drawable.Drawable {

    /** Read from the XML element; the ids must stay in ascending order for obtainAttributes. */
    private static final int[] ATTRS = {
            android.R.attr.textSize,   // 0x01010095
            android.R.attr.textColor,  // 0x01010098
            android.R.attr.text        // 0x0101014f
    };
    private static final int DEFAULT_SIZE_DP = 24;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect glyphBounds = new Rect();
    private final String text;
    private int textSize;

    public IconDrawable(String text, int textSizePx, int textColor) {
        this.text = text == null ? "" : text;
        this.textSize = textSizePx;
        Typeface typeface = IcomoonTypefaceHolder.getTypeface();
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
    }

    /**
     * Reads an R.xml resource holding one element such as
     * {@code <icon android:text="@string/ic_x" android:textSize="24dp" android:textColor="#fff"/>}.
     * A missing size means 24dp and a missing colour black. Throws IllegalArgumentException when
     * the resource has no element or cannot be parsed.
     */
    public static IconDrawable inflate(Context context, @XmlRes int xmlRes) {
        Resources res = context.getResources();
        XmlResourceParser parser = res.getXml(xmlRes);
        try {
            int type;
            do {
                type = parser.next();
            } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
            if (type != XmlPullParser.START_TAG) {
                throw new IllegalArgumentException("No icon element in " + res.getResourceName(xmlRes));
            }
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), ATTRS);
            try {
                int defaultSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        DEFAULT_SIZE_DP, res.getDisplayMetrics()));
                int size = a.getDimensionPixelSize(0, defaultSize);
                int color = a.getColor(1, Color.BLACK);
                CharSequence glyph = a.getText(2);
                return new IconDrawable(glyph == null ? "" : glyph.toString(), size, color);
            } finally {
                a.recycle();
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read icon " + res.getResourceName(xmlRes), e);
        } finally {
            parser.close();
        }
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /**
     * Size in pixels. Views that already placed this drawable keep its old bounds until they set
     * it again.
     */
    public void setTextSize(int sizePx) {
        textSize = sizePx;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (text.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        // The glyph fills the smaller side of the bounds, or the text size when no bounds are set.
        int size = bounds.isEmpty() ? textSize : Math.min(bounds.width(), bounds.height());
        paint.setTextSize(size);
        paint.getTextBounds(text, 0, text.length(), glyphBounds);
        float x = bounds.exactCenterX();
        float y = bounds.exactCenterY() - glyphBounds.exactCenterY();
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return textSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return textSize;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
