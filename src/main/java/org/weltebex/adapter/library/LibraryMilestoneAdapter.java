/*
 * Lists milestones, each row showing the milestone name over a nested vertical list of its
 * sections. Each holder creates one LibrarySectionAdapter at construction, backed by its own empty
 * list. bind refills that list in place with the bound milestone's sections and notifies the
 * nested adapter. The product given here is handed to every nested adapter.
 */
package org.weltebex.adapter.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.weltebex.weltebex.R;
import org.weltebex.library.models.LibraryMilestone;
import org.weltebex.library.models.LibraryProduct;

public class LibraryMilestoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<LibraryMilestone> milestones;
    Context context;
    LibraryProduct product;

    public LibraryMilestoneAdapter(ArrayList<LibraryMilestone> milestones, Context context, LibraryProduct product) {
        this.milestones = milestones;
        this.context = context;
        this.product = product;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.library_milestone, parent, false);
        return new LibrarySectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((LibrarySectionViewHolder) holder).bind(milestones.get(position));
    }

    @Override
    public int getItemCount() {
        return milestones != null ? milestones.size() : 0;
    }

    private class LibrarySectionViewHolder extends RecyclerView.ViewHolder {
        LibraryMilestone milestone;
        View view;
        LibrarySectionAdapter adapter;
        RecyclerView sectionList;
        TextView milestoneName;

        public LibrarySectionViewHolder(View view) {
            super(view);

            this.view = view;
            milestoneName = view.findViewById(R.id.milestone_name);
            sectionList = view.findViewById(R.id.library_section_list);
            // The nested adapter gets its own modifiable list, which bind later clears and refills
            // through getSections. It lives as long as the holder and is reused across milestones.
            adapter = new LibrarySectionAdapter(new ArrayList<>(), context, product);
            sectionList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            // With nested scrolling off, the inner list does not scroll on its own, and scrolling
            // gestures go to the outer list.
            sectionList.setNestedScrollingEnabled(false);
            sectionList.setAdapter(adapter);
        }

        private void reset() {

        }


        public void bind(LibraryMilestone milestone) {
            reset();
            if (milestone == null) {
                return;
            }
            this.milestone = milestone;
            milestoneName.setText(milestone.getName());
            // Clearing before addAll stops a recycled holder from keeping the previous milestone's
            // sections. milestone.getSections() must not be null, or addAll throws.
            adapter.getSections().clear();
            adapter.getSections().addAll(milestone.getSections());
            // The list was changed in place, so the nested adapter must be told to rebind every
            // row.
            adapter.notifyDataSetChanged();

        }
    }
}
