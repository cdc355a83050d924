/*
 * Spinner adapter over related modules. The closed spinner shows the selected name with a down
 * arrow, and the open list shows plain names from the layout passed as resource. Both views put an
 * add-attendance icon at the start of the entry at position 1 unless isShowModule is true. Each
 * call inflates a new view and ignores convertView.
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

public class RelatedModuleAdapter extends ArrayAdapter<GetRelatedModulesResponse> {

    private LayoutInflater mInflater;

    private Context mContext;
    /**
     * Layout for drop-down rows; it must contain a TextView with id item_text.
     */
    private int mResource;
    /**
     * Same list given to the superclass; getCount and getItem read it directly.
     */
    private List<GetRelatedModulesResponse> items;

    /**
     * False by default, so an adapter built with the first constructor always gives position 1 the
     * icon.
     */
    private boolean isShowModule = false;

    public RelatedModuleAdapter(@NonNull Context context, int resource, @NonNull List objects) {
        super(context, resource, 0, objects);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mResource = resource;
        items = objects;
    }
    public RelatedModuleAdapter(@NonNull Context context, int resource, @NonNull List objects, boolean isShowModule) {
        super(context, resource, 0, objects);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mResource = resource;
        items = objects;
        this.isShowModule = isShowModule;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GetRelatedModulesResponse getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createSelectedItemView(position, convertView, parent);
    }


    /**
     * Uses a fixed layout whose TextView is item_text_selected, while drop-down rows use
     * mResource.
     */
    private View createSelectedItemView(int position, View convertView, ViewGroup parent){


        final View view = mInflater.inflate(R.layout.layout_spinner_item_selected, parent, false);
        TextView rl = (TextView) view.findViewById(R.id.item_text_selected);
        rl.setText(getItem(position).getName());

        // E.g. with entries [A, B, C] and isShowModule false, B shows the attendance icon on the
        // left and the arrow on the right, while A and C show only the arrow.
        if(position == 1 && !isShowModule) {
            rl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_attendance, 0, R.drawable.ic_arrow_down, 0);
            rl.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_5));
        }else {
            rl.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
            rl.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_5));
        }
        return view;
    }

    private View createItemView(int position, View convertView, ViewGroup parent){
        final View view = mInflater.inflate(mResource, parent, false);
        TextView rl = (TextView) view.findViewById(R.id.item_text);
        rl.setText(items.get(position).getName());
        if(position == 1 && !isShowModule) {
            rl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_attendance, 0, 0, 0);
            rl.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_5));
        } else {
            // Drawables are cleared on every other row; no padding is set there because there is
            // no icon.
            rl.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        return view;
    }

}
