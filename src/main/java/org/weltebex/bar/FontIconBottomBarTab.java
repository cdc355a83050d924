/*
 * Describes a bottom bar tab drawn as a font icon glyph above a title, which can be tied to a
 * fragment. getView inflates a new tab view on each call, writes the glyph in the Icomoon typeface
 * and sets the title. It colors both from the selected flag, using the same active and inactive
 * colors that BottomBar applies when it switches tabs.
 */
package org.weltebex.bar;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.weltebex.weltebex.R;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;

public class FontIconBottomBarTab implements BottomBarItemBase {
    protected String fontIcon;
    protected String title;
    protected boolean selected = false;
    protected Fragment fragment;

    /**
     * With this constructor the fragment stays null, so getFragment returns null for this tab.
     */
    public FontIconBottomBarTab(String fontIcon, String title) {
        this.fontIcon = fontIcon;
        this.title = title;
    }

    public FontIconBottomBarTab(String fontIcon, String title, Fragment fragment) {
        this.fontIcon = fontIcon;
        this.title = title;
        this.fragment = fragment;
    }

    @Override
    public void setSelected(boolean selected) {
        // Affects only views built by later getView calls; a tab view that already exists keeps
        // its colors.
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public View getView(Context mContext) {
        View view = View.inflate(mContext, R.layout.bottom_bar_item, null);
        Icon fontIconView = view.findViewById(R.id.font_icon);
        fontIconView.setTypeface(IcomoonTypefaceHolder.getTypeface());
        fontIconView.setText(fontIcon);

        TextView title_text = view.findViewById(androidx.media.R.id.title);
        title_text.setText(title);
        // Only a tab whose title is exactly Courses, matched case-sensitively, gets its icon drawn
        // at size 28 instead of the size from the layout.
        if ("Courses".equals(title)) {
            fontIconView.setTextSize(28);
        }
        if (selected) {
            fontIconView.setTextColor(mContext.getResources().getColor(R.color.weltebex_logo_color));
            title_text.setTextColor(mContext.getResources().getColor(R.color.weltebex_logo_color));
        } else {
            fontIconView.setTextColor(mContext.getResources().getColor(R.color.bottom_bar_tab_inactive));
            title_text.setTextColor(mContext.getResources().getColor(R.color.bottom_bar_tab_inactive));
        }

        return view;
    }

}
