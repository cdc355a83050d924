package org.weltebex.ui.fonticon;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shows glyphs of the icon font, set through setText(R.string.ic_*). Used in
 * layouts and as a menu action view, so it applies the font itself. The layout editor keeps the
 * default font.
 */
public class Icon extends AppCompatTextView {

    public Icon(Context context) {
        super(context);
        IcomoonTypefaceHolder.apply(this);
    }

    public Icon(Context context, AttributeSet attrs) {
        super(context, attrs);
        IcomoonTypefaceHolder.apply(this);
    }

    public Icon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        IcomoonTypefaceHolder.apply(this);
    }
}
