/*
 * Lists the user's library enrollments as cards showing each product's image, title, provider and
 * rating. Tapping a card sends an analytics click event and opens LibraryCourseActivity for that
 * product id; the card's action icon opens a popup menu whose click handler receives this adapter
 * as its product-deleted listener. A deletion removes the enrollment from the list, refreshes the
 * rows and passes the list to the owning fragment through OnEnrollmentsChangedListener.
 */
package org.weltebex.adapter.library;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.LibraryCourseActivity;
import org.weltebex.weltebex.R;
import org.weltebex.library.models.LibraryEnrollment;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.library.util.WeltebexLibraryUtil;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.evberex.LibraryCourseActionsMenuOnClickListener;

public class MyLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LibraryCourseActionsMenuOnClickListener.OnProductDeletedListener {

    WeltebexActivity context;
    ArrayList<LibraryEnrollment> enrollments;
    OnEnrollmentsChangedListener mCallback;

    public MyLibraryAdapter(WeltebexActivity $context, Fragment fragment, ArrayList<LibraryEnrollment> $enrollments) {
        this.context = $context;
        this.enrollments = $enrollments;
        // The fragment must implement OnEnrollmentsChangedListener, or this cast throws
        // ClassCastException when the adapter is built.
        this.mCallback = (OnEnrollmentsChangedListener) fragment;
    }

    @Override
    public void onProductDeleted(LibraryProduct product, LibraryEnrollment enrollment) {
        // The list is the one the caller passed in, held by reference, so removing the first equal
        // enrollment changes the caller's list too; if none matches, the rows are still refreshed
        // and the listener is still called.
        this.enrollments.remove(enrollment);
        this.notifyDataSetChanged();
        // Hands over the same list instance, not a copy.
        this.mCallback.onEnrollmentsChanged(this.enrollments);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same card layout, so viewType is ignored.
        return new MylibraryCourseViewHolder(LayoutInflater.from(this.context).inflate(R.layout.mylibrary_coursebade, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MylibraryCourseViewHolder) holder).bind(this.enrollments.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (this.enrollments != null)
            return this.enrollments.size();
        else
            return 0;
    }

    public interface OnEnrollmentsChangedListener {
        void onEnrollmentsChanged(ArrayList<LibraryEnrollment> enrollments);
    }

    private class MylibraryCourseViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView productImage;
        TextView productTitle;
        TextView productProvider;
        LibraryEnrollment enrollment;
        TextView productRating;
        Icon threeDots;
        TextView purchaseInProcess;
        Icon starIcon;

        public MylibraryCourseViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            productImage = itemView.findViewById(R.id.product_image);
            productTitle = itemView.findViewById(R.id.product_title);
            productProvider = itemView.findViewById(R.id.product_provider);
            productRating = itemView.findViewById(R.id.product_rating);
            purchaseInProcess = itemView.findViewById(R.id.purchase_in_process_message);
            starIcon = itemView.findViewById(R.id.star_full_icon);

            starIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
        }

        public void bind(final LibraryEnrollment enrollment) {

            this.enrollment = enrollment;
            context.loadImage(enrollment.getProduct().getProductImage(), productImage, R.drawable.library_icon_blank_l_216, true, 300, null);
            productTitle.setText(enrollment.getProduct().getProductTitle());
            productProvider.setText(enrollment.getProduct().getProviderName());
            double rating = enrollment.getProduct().getRating();
            // A rating of exactly 0.0 counts as unrated: the text is set but hidden together with
            // the star.
            if (rating == 0.0) {
                productRating.setText("Unrated");
                productRating.setVisibility(View.GONE);
                starIcon.setVisibility(View.GONE);
            } else {
                // The 0.0 pattern shows one decimal place, e.g. 4 gives "4.0" and 3.67 gives
                // "3.7".
                productRating.setText(MessageFormat.format("{0,number,0.0}", rating));
                productRating.setVisibility(View.VISIBLE);
                starIcon.setVisibility(View.VISIBLE);
            }

            // Set on every bind so a recycled card opens the enrollment it now shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsHelper.sendClickEvent(((WeltebexApplication) context.getApplication()), "core_library_mylibrary", "product_click", WeltebexLibraryUtil.getProductAnalyticsLabel(enrollment.getProduct()));
                    Intent intent = new Intent(context, LibraryCourseActivity.class);
                    intent.putExtra("product_id", enrollment.getProduct().getId());
                    context.startActivity(intent);
                }
            });
            // Looked up on each bind; the menu choice below is final, so the click listener uses
            // the status seen at bind time.
            final Icon icon = (Icon) view.findViewById(R.id.productActionMenu);
            final int menuToInflate;
            // Opacity is set in both branches because cards are recycled; an in-progress card is
            // dimmed and shows the purchase message.
            if ("InProgress".equals(enrollment.getStatus())) {
                purchaseInProcess.setVisibility(View.VISIBLE);
                view.setAlpha(0.5f);
                productImage.setAlpha(0.4f);
            } else {
                purchaseInProcess.setVisibility(View.GONE);
                view.setAlpha(1f);
                productImage.setAlpha(1f);
            }
            // In-progress enrollments get their own action menu.
            if ("InProgress".equals(enrollment.getStatus())) {
                menuToInflate = R.menu.menu_library_product_in_process_actions;
            } else {
                menuToInflate = R.menu.menu_library_product_actions;
            }

            icon.setTypeface(IcomoonTypefaceHolder.getTypeface());

            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Creating the instance of PopupMenu
                    PopupMenu popup = new PopupMenu(context, view);
                    //Inflating the Popup using xml file
                    popup.inflate(menuToInflate);

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new LibraryCourseActionsMenuOnClickListener(context, MyLibraryAdapter.this, enrollment));
                    // The menu handler was given this adapter, so a delete chosen from the menu
                    // reaches onProductDeleted.
                    popup.show();
                }
            });
        }
    }
}
