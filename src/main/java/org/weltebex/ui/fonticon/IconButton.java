package org.weltebex.ui.fonticon;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A Button labelled with icon-font glyphs. Like Icon it applies the font itself, except in the
 * layout editor.
 */
public class IconButton extends AppCompatButton {

    public IconButton(Context context) {
        super(context);
        IcomoonTypefaceHolder.apply(this);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        IcomoonTypefaceHolder.apply(this);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        IcomoonTypefaceHolder.apply(this);
    }
}
