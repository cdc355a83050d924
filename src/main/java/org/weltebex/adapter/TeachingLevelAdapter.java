/*
 * Spinner adapter over teaching levels whose first entry is a disabled hint. getView fills the
 * closed spinner from spinner_item_selected, and getDropDownView fills list rows from
 * spinner_item, reusing convertView in both. Each entry shows its name, or its discipline when the
 * name is null. isEnabled keeps position 0 from being picked.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.weltebex.weltebex.R;
import org.weltebex.models.TeachingLevelResponse;

public class TeachingLevelAdapter extends ArrayAdapter<TeachingLevelResponse> {

    Context context;
    int spinner_item_selected;
    List<TeachingLevelResponse> teachingLevels;

    private final LayoutInflater mInflater;

    public TeachingLevelAdapter(Context context, int spinner_item_selected, List<TeachingLevelResponse> objects){
        super(context,spinner_item_selected,objects);
        this.context = context;
        this.spinner_item_selected = spinner_item_selected;
        teachingLevels = objects;
        mInflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TeachingLevelResponse teachingLevelResponse = getItem(position);
        // A recycled view is reused as is, since only its text changes.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.spinner_item_selected, parent, false);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.item_text_selected);
        // E.g. an entry with no name but discipline "Science" shows "Science".
        if(teachingLevelResponse.getName() == null) {
            tv.setText(teachingLevelResponse.getDiscipline());
        } else {
            tv.setText(teachingLevelResponse.getName());
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row caches its TextView in a ViewHolder stored as the view's tag, so recycled rows
        // skip findViewById.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.spinner_item,parent,false);
            holder = new ViewHolder();
            holder.teachingText = (TextView) convertView.findViewById(R.id.item_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The first entry is a disabled hint, so it is shown greyed out
        if(position == 0){
            holder.teachingText.setTextColor(Color.GRAY);
        }
        else{
            // Reset to black for every other row, since a recycled view may come from the grey
            // hint row.
            holder.teachingText.setTextColor(Color.BLACK);
        }

        TeachingLevelResponse teachingLevelResponse = getItem(position);
        if(teachingLevelResponse.getName() == null) {
            holder.teachingText.setText(teachingLevelResponse.getDiscipline());
        } else {
            holder.teachingText.setText(teachingLevelResponse.getName());
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 0 is the hint, so it cannot be selected; every other entry can.
        if(position == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Static; holds only the cached TextView of one drop-down row.
     */
    private static class ViewHolder{
        TextView teachingText;
    }
}
