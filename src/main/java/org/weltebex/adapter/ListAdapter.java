/*
 * Shows a checkbox list of TeachingLevelResponse items that can be filtered by a name prefix.
 * mStringFilterList always holds the full list, and mData holds the rows on screen, which the
 * filter replaces on the UI thread. Ticking a box sets isSelected on the item object itself.
 * Filtered lists hold the same objects as the full list, so selections made while filtering stay
 * in the full list that getDisciplines returns.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import org.weltebex.weltebex.R;
import org.weltebex.models.TeachingLevelResponse;

public class ListAdapter extends BaseAdapter implements Filterable {

    /**
     * The rows currently shown: either the full list itself or a new list built by the last filter
     * run. Both getCount and getView read it.
     */
    List<TeachingLevelResponse> mData;
    /**
     * Never reassigned after construction, so it stays the unfiltered source for every filter run
     * and for getDisciplines.
     */
    List<TeachingLevelResponse> mStringFilterList;
    private LayoutInflater inflater;
    ValueFilter valueFilter;


    public ListAdapter(Context context, List<TeachingLevelResponse> data) {
        mData = data;
        mStringFilterList = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the row's position in mData at the time of the last getView, so it points
            // at the item that row currently shows.
            int pos = (Integer) buttonView.getTag();
            TeachingLevelResponse item = mData.get(pos);
            // The item is changed in place, so the selection is also visible through
            // mStringFilterList.
            item.setSelected(isChecked);
            mData.set(pos, item);

        }
    };


    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public TeachingLevelResponse getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_item, parent, false);
        }
        final CheckBox row_text = (CheckBox) convertView.findViewById(R.id.row_text);

        // The tag must be set before setChecked. A recycled checkbox still has the listener
        // attached, so setChecked fires it, and with the new tag it only writes the new item's own
        // state back to it.
        row_text.setTag(position);


        TeachingLevelResponse item = mData.get(position);
        row_text.setText(item.getName());
        row_text.setChecked(item.isSelected());
        row_text.setOnCheckedChangeListener(mCheckedChangeListener);

        return convertView;
    }


    @Override
    public Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    public List<TeachingLevelResponse> getDisciplines() {
        return mStringFilterList;
    }

    private class ValueFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty query restores the full list itself, not a copy.
            if (constraint != null && constraint.length() > 0) {
                List<TeachingLevelResponse> filterList = new ArrayList<TeachingLevelResponse>();
                for (int i = 0; i < mStringFilterList.size(); i++) {
                    // A case-insensitive prefix match on the name: "pri" matches "Primary" but not
                    // "Upper Primary". The case change uses the default locale.
                    if ((mStringFilterList.get(i).getName().toUpperCase()).startsWith(constraint.toString().toUpperCase())) {
                        filterList.add(mStringFilterList.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = mStringFilterList.size();
                results.values = mStringFilterList;
            }
            return results;
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and swaps the list that getCount and getView read, then
            // redraws.
            mData = (List<TeachingLevelResponse>) results.values;
            notifyDataSetChanged();
        }
    }


}
