/*
 * Fills a list with one row per material group, showing the group name and a right-arrow glyph.
 * Every group except the one with id 0 also gets a folder glyph; both glyphs are drawn in the icon
 * font. A new row is inflated on every call.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.weltebex.weltebex.R;
import org.weltebex.models.MaterialGroup;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;

public class MaterialGroupListAdapeter extends ArrayAdapter<MaterialGroup> {
    private Context context;
    private ArrayList<MaterialGroup> materialGroups;
    private int courseId;

    public MaterialGroupListAdapeter(Context context, ArrayList<MaterialGroup> materialGroups, int courseId) {
        // The base adapter holds the same list, so getCount and getItem follow materialGroups.
        super(context, R.layout.list_material_group, materialGroups);
        this.materialGroups = materialGroups;
        this.context = context;
        this.courseId = courseId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MaterialGroup group = materialGroups.get(position);

        // The inflater comes from the context's system service, and each call builds a fresh row
        // instead of reusing convertView.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_material_group, parent, false);

        // A null group gets the bare inflated row.
        if (group == null)
            return rowView;
        Icon icon = (Icon) rowView.findViewById(R.id.type_icon);
        if (group.getId() == 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setTypeface(IcomoonTypefaceHolder.getTypeface());
            icon.setText(context.getString(R.string.ic_folder));
        }
        TextView textView = (TextView) rowView.findViewById(R.id.material_group_name);
        textView.setText(group.getName());
        Icon rightArrow = (Icon) rowView.findViewById(R.id.right_arrow_icon);
        rightArrow.setTypeface(IcomoonTypefaceHolder.getTypeface());
        rightArrow.setText(context.getString(R.string.ic_right_arrow));

        return rowView;
    }
}
