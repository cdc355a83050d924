/*
 * Lists coursework items, each with a type icon, a title and a short due-date text from
 * DateUtil.dueDateAbbr. Items whose type is "exam" get the exam glyph and the exam colour; every
 * other type gets the assignment glyph with the icon's original colours. Tapping a row opens
 * CourseworkDetailActivity with the item's type, its id as a String and its course id. The holder
 * stores the item it last bound, and the click handler reads that field.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.weltebex.weltebex.CourseworkDetailActivity;
import org.weltebex.weltebex.R;
import org.weltebex.models.Assignment;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.DateUtil;

public class CourseworkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<Assignment> courseworkItems;
    Context context;

    public CourseworkAdapter(ArrayList<Assignment> courseworkItems, Context context) {
        this.courseworkItems = courseworkItems;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        view = inflater.inflate(R.layout.list_item_coursework, parent, false);
        return new CourseworkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CourseworkViewHolder courseworkViewHolder = (CourseworkViewHolder) holder;
        Assignment item = courseworkItems.get(position);
        courseworkViewHolder.bind(item);
    }

    @Override
    public int getItemCount() {
        return this.courseworkItems != null ? this.courseworkItems.size() : 0;
    }

    private class CourseworkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        View view;
        Icon typeIcon;
        /**
         * Captured in the constructor, before any bind changes the colour, so that non-exam rows
         * can restore it on recycled holders that last showed an exam.
         */
        ColorStateList defaultIconColors;
        TextView title, timeText;
        private Assignment coursework;

        public CourseworkViewHolder(View itemView) {
            super(itemView);

            this.view = itemView;

            typeIcon = (Icon) itemView.findViewById(R.id.type_icon);
            title = (TextView) itemView.findViewById(androidx.media.R.id.title);
            timeText = (TextView) itemView.findViewById(R.id.time_text);

            typeIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
            defaultIconColors = typeIcon.getTextColors();
        }

        public void bind(Assignment coursework) {
            // A null item returns before anything is stored, so a recycled holder keeps its
            // earlier item, views and click listener.
            if (coursework == null) {
                return;
            }

            this.coursework = coursework;

            // The constant comes first, so a null type does not throw and is treated as an
            // assignment.
            if("exam".equals(coursework.getType())) {
                this.typeIcon.setText(R.string.ic_exam);
                this.typeIcon.setTextColor(context.getResources().getColor(R.color.ExamIconColor));
            }else{
                this.typeIcon.setText(R.string.ic_assignment);
                this.typeIcon.setTextColor(defaultIconColors);
            }

            this.title.setText(coursework.getTitle());
            this.timeText.setText(DateUtil.dueDateAbbr(coursework.getDueDate(), coursework.getType()));

            // The listener is attached only after a non-null item is stored, so onClick always has
            // an item to read.
            this.view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent courseworkDetailIntent = new Intent(context, CourseworkDetailActivity.class);
            // Any type other than "exam", including null, is sent as "assignment", which matches
            // the icon choice made in bind.
            if("exam".equals(coursework.getType())) {
                courseworkDetailIntent.putExtra("type", "exam");
            }else {
                courseworkDetailIntent.putExtra("type", "assignment");
            }
            // The id is passed as a String, while course_id keeps the type returned by
            // getCourseId.
            courseworkDetailIntent.putExtra("id", String.valueOf(coursework.getId()));
            courseworkDetailIntent.putExtra("course_id", coursework.getCourseId());
            context.startActivity(courseworkDetailIntent);
        }
    }
}
