/*
 * Backs a dropdown list of topic responses. getView builds the collapsed, selected row from a
 * fixed layout that carries a down arrow, and getDropDownView builds each list row from the layout
 * resource given to the constructor. Both paths inflate a new view on every call and ignore
 * convertView. The row at index NONE_POSITION gets an add icon. Later rows that have a course
 * module are prefixed by the module name, and index 0 shows the bare topic name.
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
import org.weltebex.models.GetTopicsCoveredResponse;

public class TopicCoveredAdapter extends ArrayAdapter<GetTopicsCoveredResponse> {

    private List<GetTopicsCoveredResponse> items;
    private int mResource;
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Index of the row drawn with the add icon. Only indices above it can get the module prefix,
     * so index 0 never does.
     */
    private static final int NONE_POSITION = 1;

    /**
     * The list is kept by reference in items, so getCount and getItem see later changes the caller
     * makes to it. A null list makes getCount throw.
     */
    public TopicCoveredAdapter(Context context, int textViewResourceId, List objects) {
        // The third argument is ArrayAdapter's text view id; passing 0 leaves no inner id to look
        // up, and the row builders below find their own TextView.
        super(context, textViewResourceId, 0, objects);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResource = textViewResourceId;
        items = objects;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GetTopicsCoveredResponse getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createSelectedItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent){
        View view = mInflater.inflate(mResource, parent, false);

        GetTopicsCoveredResponse item = getItem(position);
        TextView text = (TextView) view.findViewById(R.id.item_text);
        if (position == NONE_POSITION) {
            text.setText(item.getTopicName());
            text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_attendance, 0, 0, 0);
            text.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_5));
        } else {
            // Example: index 3 with module name "Algebra" and topic "Fractions" shows
            // "(Algebra)Fractions", with no space between the parts. A row with no module shows
            // just the topic.
            if (position > NONE_POSITION && item.getCourseModule() != null) {
                String moduleName = item.getCourseModule().getName();
                text.setText("("+moduleName+")" + item.getTopicName());
            } else {
                text.setText(item.getTopicName());
            }
            text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        return view;
    }

    private View createSelectedItemView(int position, View convertView, ViewGroup parent){
        View view = mInflater.inflate(R.layout.layout_spinner_item_selected, parent, false);

        GetTopicsCoveredResponse item = getItem(position);
        TextView text = (TextView) view.findViewById(R.id.item_text_selected);
        if (position == NONE_POSITION) {
            text.setText(item.getTopicName());
            text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_attendance, 0, R.drawable.ic_arrow_down, 0);
            text.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_5));
        } else {
            if (position > NONE_POSITION && item.getCourseModule() != null) {
                String moduleName = item.getCourseModule().getName();
                text.setText("("+moduleName+")" + item.getTopicName());
            } else {
                text.setText(item.getTopicName());
            }
            // Rows other than the add row also get the down arrow and padding, so the collapsed
            // view shows the arrow whichever row is selected.
            text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
            text.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelOffset(R.dimen.dimen_5));
        }
        return view;
    }
}
