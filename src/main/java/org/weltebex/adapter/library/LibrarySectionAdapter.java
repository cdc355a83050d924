/*
 * Lists a milestone's items, each with a type icon or thumbnail, a completion marker and a click
 * gate. allowedToClick decides whether a row is enabled. On a sequential product a row needs the
 * row before it to be complete. Otherwise a "Report" row needs the item named by its "original_id"
 * property to be complete. Enabled rows open LibraryCourseSectionRunningActivity with the
 * milestone, section and product details, and blocked rows are dimmed and disabled. Callers fill
 * the list through getSections and then notify.
 */
package org.weltebex.adapter.library;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.LibraryCourseSectionRunningActivity;
import org.weltebex.weltebex.R;
import org.weltebex.library.models.LibraryItem;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.StringUtil;

public class LibrarySectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<LibraryItem> sections;
    Context context;
    LibraryProduct product;

    public LibrarySectionAdapter(List<LibraryItem> sections, Context context, LibraryProduct product) {
        this.sections = sections;
        this.context = context;
        this.product = product;
    }

    /**
     * Returns the live list, not a copy. LibraryMilestoneAdapter clears and refills it through
     * this getter before calling notifyDataSetChanged.
     */
    public List<LibraryItem> getSections() {
        return sections;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.library_section, parent, false);
        return new LibrarySectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((LibrarySectionViewHolder) holder).bind(sections.get(position), position);
    }

    @Override
    public int getItemCount() {
        return sections != null ? sections.size() : 0;
    }

    private class LibrarySectionViewHolder extends RecyclerView.ViewHolder {
        View view;
        LibraryItem section;
        ImageView iconImage;
        FrameLayout thumbnailFrame;
        TextView itemTitle;
        Icon milestoneStatusIcon;
        SectionClickListener listener;

        public LibrarySectionViewHolder(View view) {
            super(view);

            this.view = view;
            iconImage = view.findViewById(R.id.thumbnail);
            itemTitle = view.findViewById(R.id.item_title);
            thumbnailFrame = view.findViewById(R.id.thumbnail_frame);
            milestoneStatusIcon = view.findViewById(R.id.completed_circle);
            listener = new SectionClickListener();
        }

        private void reset() {
        }

        private boolean allowedToClick(int position) {
            // A null product, position 0 and any row whose status is "Complete" all skip the
            // checks and are allowed.
            if (product != null && position != 0 && !"Complete".equals(sections.get(position).getStatus())) {
                // Example on a sequential product with statuses Complete, Complete, Started, New:
                // row 2 is allowed because row 1 is complete, but row 3 is blocked because row 2
                // is only Started.
                if (product.isSequential())
                    return !(position <= 0 || !"Complete".equals(sections.get(position - 1).getStatus()));
                else if ("Report".equals(sections.get(position).getItemType())) {
                    // On a product that is not sequential, a Report row is blocked only when some
                    // item's id equals its "original_id" and that item is not complete. If nothing
                    // matches, the row is allowed. Other item types are always allowed.
                    String originalId = sections.get(position).getProperties().get("original_id");
                    for (LibraryItem item : sections) {
                        if (item.getId().equals(originalId)) {
                            if (!"Complete".equals(item.getStatus())) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }

        public void bind(final LibraryItem section, final int position) {
            reset();
            if (section == null) {
                return;
            }
            this.section = section;
            itemTitle.setText(this.section.getItemName());

            int resource;
            // The switch on a String throws if the item type is null. Unknown types share the
            // Section drawable.
            switch (section.getItemType()) {
                case "Document":
                    resource = R.drawable.document;
                    break;
                case "Question":
                    resource = R.drawable.question;
                    break;
                case "Hyperlink":
                    resource = R.drawable.link;
                    break;
                case "YouTube":
                    resource = R.drawable.youtube_icon;
                    break;
                case "Section":
                    resource = R.drawable.section;
                    break;
                default:
                    resource = R.drawable.section;
            }

            // The thumbnail property is used as a local file path. The cast needs the context to
            // be a WeltebexActivity, and the type drawable is passed in with the file.
            if (!StringUtil.isEmpty(section.getProperties().get("thumbnail"))) {
                ((WeltebexActivity) context).loadImage(new File(section.getProperties().get("thumbnail")), iconImage, resource, true, 100);
            } else {
                iconImage.setImageResource(resource);
            }

            // The marker shows for any complete item and also for a Report row that is clickable,
            // even when that row is not itself complete.
            if ("Report".equals(section.getItemType()) && allowedToClick(position)) {
                milestoneStatusIcon.setVisibility(View.VISIBLE);
            } else if ("Complete".equals(section.getStatus())) {
                milestoneStatusIcon.setVisibility(View.VISIBLE);
            } else {
                milestoneStatusIcon.setVisibility(View.GONE);
            }

            // The gate is checked again at click time against the current list, so a row only
            // opens the screen if it is still allowed then.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (allowedToClick(position)) {
                        Intent intent = new Intent(context, LibraryCourseSectionRunningActivity.class);
                        intent.putExtra("milestone_id", section.getParentId());
                        intent.putExtra("section_id", section.getId());
                        intent.putExtra("section_name", section.getItemName());
                        intent.putExtra("product_id", section.getProductId());
                        intent.putExtra("product_title", product.getProductTitle());
                        intent.putExtra("course_color", product.getCourseColorInt());
                        context.startActivity(intent);
                    }
                }

            });

            // Both branches set alpha, enabled state and invalidate, so a recycled row never keeps
            // the previous row's dimmed 0.4 look or disabled state.
            if (!allowedToClick(position)) {
                view.setAlpha(0.4f);
                view.setEnabled(false);
                view.invalidate();
            } else {
                view.setAlpha(1.0f);
                view.setEnabled(true);
                view.invalidate();
            }
        }

        private class SectionClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
            }
        }
    }
}
