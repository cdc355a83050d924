/*
 * Supplies the views for a spinner of plain strings. The closed spinner shows the chosen string in
 * the fixed selected-item layout, while each dropdown row is inflated from the layout id given to
 * the constructor. Both paths index the list passed in and inflate a new view on every call.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.weltebex.weltebex.R;

public class MarkAsAdapter extends ArrayAdapter<String> {

    private List<String> items;
    private LayoutInflater mInflater;
    private Context mContext;
    private int mResource;

    public MarkAsAdapter(Context context, int resource,
                         List<String> items) {
        // The 0 text view id is never used for binding here, because getView and getDropDownView
        // are both overridden.
        super(context, resource, 0, items);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mResource = resource;
        this.items = items;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createSelectedItemView(position, convertView, parent);
    }

    private View createSelectedItemView(int position, View convertView,
                                        ViewGroup parent) {

        final View view = mInflater.inflate(R.layout.layout_spinner_item_selected,
                parent, false);

        final String item = items.get(position);

        ((TextView) view.findViewById(R.id.item_text_selected)).setText(item);

        return view;
    }

    private View createItemView(int position, View convertView,
                                ViewGroup parent) {

        // The layout passed as resource must contain a TextView with id item_text, or setText
        // below is called on null and throws.
        final View view = mInflater.inflate(mResource, parent, false);

        final String item = items.get(position);

        ((TextView) view.findViewById(R.id.item_text)).setText(item);

        return view;
    }
}
