/*
 * Contract for one bar tab: its title, a newly built view, a selection flag and the fragment it
 * shows.
 */
package org.weltebex.bar;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

public interface BottomBarItemBase {
    String getTitle();

    View getView(Context mContext);

    void setSelected(boolean selected);

    boolean isSelected();

    Fragment getFragment();
}
