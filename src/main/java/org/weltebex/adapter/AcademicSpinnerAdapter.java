/*
 * Spinner adapter over strings in which position 0 acts as a hint row: it cannot be selected and
 * is drawn gray in the dropdown, while other rows are black. The closed spinner inflates
 * spinner_item_selected in getView. Dropdown rows inflate spinner_item and keep a ViewHolder in
 * the view tag so recycled rows skip findViewById.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.weltebex.weltebex.R;

public class AcademicSpinnerAdapter extends ArrayAdapter<String> {
    private final LayoutInflater mInflater;
    Context context;
    int spinner_item_selected;
    ArrayList<String> academicYears;

    public AcademicSpinnerAdapter(Context context, int spinner_item_selected, ArrayList<String> courses) {
        // The layout id is handed to ArrayAdapter as its resource, but neither overridden view
        // method here uses it.
        super(context, spinner_item_selected, courses);

        this.context = context;
        this.spinner_item_selected = spinner_item_selected;
        this.academicYears = courses;

        mInflater = LayoutInflater.from(getContext());
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getItem(position);
        // A recycled view is reused as is, and its text is set on every call so it shows the
        // current position's item.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.spinner_item_selected, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_text_selected)).setText(item);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {

        ViewHolder mViewHolder;
        // A new row stores its holder in the tag and a recycled row reads it back; this relies on
        // convertView always being a row built here.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.spinner_item, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.teachingText = (TextView) convertView.findViewById(R.id.item_text);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Both branches set a color because a recycled row may have been the gray hint row.
        if (position == 0) {
            mViewHolder.teachingText.setTextColor(Color.GRAY);
        } else {
            mViewHolder.teachingText.setTextColor(Color.BLACK);
        }

        String item = getItem(position);
        mViewHolder.teachingText.setText(item);

        return convertView;
    }

    /**
     * Returning false for position 0 keeps the hint from being chosen, though it still appears in
     * the dropdown.
     */
    @Override
    public boolean isEnabled(int position) {
        return (position != 0); //disable first item
    }

    /**
     * Caches the row's TextView so reuse costs no lookup.
     */
    private
    static class ViewHolder {
        TextView teachingText;
    }
}
