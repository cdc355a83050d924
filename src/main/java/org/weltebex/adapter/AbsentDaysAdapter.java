/*
 * Shows absent-day strings as calendar badges in a RecyclerView. Each string is split on spaces:
 * the first token goes to the month view and a trimmed second token to the date view. The list is
 * held by reference, so edits to it, or the empty list that clear() swaps in, appear only after
 * the caller notifies the adapter.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.weltebex.weltebex.R;

public class AbsentDaysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<String> absentDays;
    Context context;

    public AbsentDaysAdapter(List<String> absentDays, Context context) {
        this.absentDays = absentDays;
        this.context = context;
    }

    public List<String> getAbsentDays() {
        return absentDays;
    }

    /**
     * Only the field is replaced: the caller's original list is left as it was, and getAbsentDays
     * afterwards returns the new empty list.
     */
    public void clear() {
        absentDays = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_calendar_badge, parent, false);
        return new AbsentDaysAdapter.AbsentDayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AbsentDayViewHolder absentDayViewHolder = (AbsentDayViewHolder) holder;
        absentDayViewHolder.bind(absentDays.get(position));
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never asked for a position.
        return absentDays != null ? absentDays.size() : 0;
    }

    private class AbsentDayViewHolder extends RecyclerView.ViewHolder {

        TextView absentDate, absentMonth;

        public AbsentDayViewHolder(View itemView) {
            super(itemView);
            absentDate = itemView.findViewById(R.id.calendar_badge_date);
            absentMonth = itemView.findViewById(R.id.calendar_badge_month);
        }

        public void bind(String listItem) {
            // Both views are blanked first because holders are recycled; a null or one-token item
            // then shows an empty badge instead of the previous row's text.
            absentDate.setText("");
            absentMonth.setText("");
            if (listItem == null) {
                return;
            }
            String data[] = listItem.split(" ");
            if(data.length >= 2) {
                absentMonth.setText(data[0]);
                // The second token loses its last three characters, so "1234" shows "1"; a token
                // of three characters or fewer leaves the date blank.
                if(data[1].length() > 3) {
                    absentDate.setText(data[1].substring(0, data[1].length() - 3));
                }

            }
        }
    }
}
