/*
 * Describes a text-only tab used by TopBar. getView inflates a new view that holds the title and a
 * highlight bar, and colors that bar only when the tab starts out selected.
 */
package org.weltebex.bar;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.weltebex.weltebex.R;

public class TextBarTab implements BottomBarItemBase {
    protected String title;
    protected boolean selected = false;
    protected Fragment fragment;

    public TextBarTab(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    @Override
    public void setSelected(boolean selected) {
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
        View view = View.inflate(mContext, R.layout.top_bar_text_item, null);
        TextView title_text = view.findViewById(androidx.media.R.id.title);
        title_text.setText(title);
        // An unselected tab keeps the highlight bar color from its layout until TopBar restyles it
        // on a later selection change.
        if (selected) {
            view.findViewById(R.id.highlight_bar).
                    setBackgroundColor(mContext.getResources().getColor(R.color.weltebex_logo_color));
        }
        return view;
    }
}
