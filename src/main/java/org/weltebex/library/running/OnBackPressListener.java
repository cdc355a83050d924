/*
 * Declares a back-press callback that answers with a boolean.
 */
package org.weltebex.library.running;

public interface OnBackPressListener {
    public boolean onBackPressed();
}
