/*
 * Spinner adapter over material topics. The closed spinner shows the selected topic's name with a
 * down arrow, and the open list shows plain names. updateData swaps the list and redraws. getCount
 * and getItem read that field rather than the list kept by the superclass, so both views follow
 * the newest list. Each call inflates a new view, ignoring convertView.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.weltebex.weltebex.R;
import org.weltebex.models.GetRelatedModulesResponse;

public class ShowTopicAdapter extends ArrayAdapter<GetRelatedModulesResponse.MaterialTopic> {

    private LayoutInflater mInflater;

    private Context mContext;
    private int mResource;
    private List<GetRelatedModulesResponse.MaterialTopic> items;

    public ShowTopicAdapter(@NonNull Context context, int resource,
                            @NonNull List objects) {
        super(context, resource, 0, objects);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mResource = resource;
        items = objects;
    }

    @Override
    public int getCount() {
        // A null list, e.g. from updateData(null), gives an empty spinner.
        return items != null ? items.size() : 0;
    }

    @Override
    public GetRelatedModulesResponse.MaterialTopic getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView,
                                @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createSelectedItemView(position, convertView, parent);
    }


    private View createSelectedItemView(int position, View convertView, ViewGroup parent) {

        final View view = mInflater.inflate(R.layout.layout_spinner_item_selected, parent, false);
        GetRelatedModulesResponse.MaterialTopic materialTopic = getItem(position);
        // A null entry leaves the inflated layout's own text in place.
        if (materialTopic != null) {
            TextView rl = (TextView) view.findViewById(R.id.item_text_selected);
            rl.setText(materialTopic.getName());
            rl.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
            rl.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_5));
        }
        return view;
    }

    private View createItemView(int position, View convertView, ViewGroup parent) {
        // mResource must contain a TextView with id item_text.
        final View view = mInflater.inflate(mResource, parent, false);
        GetRelatedModulesResponse.MaterialTopic materialTopic = getItem(position);
        if (materialTopic != null) {
            TextView rl = (TextView) view.findViewById(R.id.item_text);
            rl.setText(materialTopic.getName());
            rl.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        return view;
    }

    /**
     * Stored by reference, so later changes to the passed list show up at the next redraw.
     */
    public void updateData(List<GetRelatedModulesResponse.MaterialTopic> tempList) {
        this.items = tempList;
        notifyDataSetChanged();
    }
}
