/*
 * TabLayout that, after each added tab, widens the tab's view to at least the screen width divided
 * by tabChildCount and sets Lato bold on its TextView children. setTabChildCount must get a
 * non-zero value before any tab is added, because it is the divisor, and the context must be an
 * Activity because of the cast. Tab views are read from the first child by tab position.
 */
package org.weltebex.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.weltebex.util.UIUtils;

public class WeltebexTabLayout extends TabLayout {

    private int tabChildCount;

    public WeltebexTabLayout(Context context) {
        super(context);
    }

    public WeltebexTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeltebexTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTabChildCount(int tabChildCount) {
        this.tabChildCount = tabChildCount;
    }

    @Override
    public void addTab(Tab tab, boolean setSelected) {
        super.addTab(tab, setSelected);
        ViewGroup slidingTabStrip = (ViewGroup) this.getChildAt(0);
        ViewGroup tabView = (ViewGroup) slidingTabStrip.getChildAt(tab.getPosition());
        // On a 1080 px wide screen with tabChildCount 4, each tab is at least 270 px wide.
        tabView.setMinimumWidth(UIUtils.getScreenWidth((Activity) this.getContext()) / tabChildCount);
        int tabViewChildCount = tabView.getChildCount();
        for (int i = 0; i < tabViewChildCount; i++) {
            View tabViewChild = tabView.getChildAt(i);
            if (tabViewChild instanceof TextView) {
                ((TextView) tabViewChild).setTypeface(LatoTypefaceHolder.getTypeface("bold"));
            }
        }
    }
}
