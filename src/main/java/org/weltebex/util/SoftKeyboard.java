package org.weltebex.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Reports the soft keyboard opening and closing over a root layout, judged like BottomBar does:
 * the keyboard is open while the window's visible frame ends more than 15% of the screen height
 * above the bottom. Needs SOFT_INPUT_ADJUST_RESIZE. Callbacks come on the UI thread, once per
 * change.
 */
public class SoftKeyboard {

    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();

        void onSoftKeyboardShow();
    }

    private static final float KEYBOARD_MIN_FRACTION = 0.15f;

    private final ViewGroup layout;
    private final Rect visibleFrame = new Rect();
    private SoftKeyboardChanged callback;
    private boolean keyboardShown;

    /**
     * Starts watching layout at once. im is accepted for the caller's sake only: the state is read
     * from the layout, because the input method manager cannot tell whether the keyboard is shown.
     */
    public SoftKeyboard(ViewGroup layout, InputMethodManager im) {
        this.layout = layout;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
            }
        });
    }

    /** Replaces the callback; null stops the reports. */
    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        this.callback = callback;
    }

    private void checkKeyboard() {
        View root = layout.getRootView();
        int screenHeight = root.getHeight();
        if (screenHeight == 0) {
            return;
        }
        layout.getWindowVisibleDisplayFrame(visibleFrame);
        int keypadHeight = screenHeight - visibleFrame.bottom;
        boolean shown = keypadHeight > screenHeight * KEYBOARD_MIN_FRACTION;
        if (shown == keyboardShown) {
            return;
        }
        keyboardShown = shown;
        if (callback == null) {
            return;
        }
        if (shown) {
            callback.onSoftKeyboardShow();
        } else {
            callback.onSoftKeyboardHide();
        }
    }
}
