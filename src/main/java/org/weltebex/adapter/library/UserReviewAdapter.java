/*
 * Shows a list of LibraryUserReview objects in a RecyclerView, one row per review.
 * onCreateViewHolder inflates a row from the review layout, and onBindViewHolder passes the review
 * at that position to the holder's bind. bind fills in the title, body, reviewer name, formatted
 * date and a tinted star rating. The activity given to the constructor is both the inflater's
 * context and the source of the star colors.
 */
package org.weltebex.adapter.library;

import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.R;
import org.weltebex.library.models.LibraryUserReview;

public class UserReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list reference is kept as passed in. It may be null, which counts as an empty list.
     */
    ArrayList<LibraryUserReview> reviews;

    WeltebexActivity context;

    public UserReviewAdapter(ArrayList<LibraryUserReview> reviews,
                             WeltebexActivity context) {
        this.context = context;
        this.reviews = reviews;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater myInflater = LayoutInflater.from(context);
        View view = myInflater.inflate(R.layout.library_fragment_course_user_review, parent, false);
        return new UserReviewAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        UserReviewAdapterViewHolder reviewHolder = (UserReviewAdapterViewHolder) holder;
        // This cast always holds because onCreateViewHolder creates only
        // UserReviewAdapterViewHolder, whatever the view type.
        reviewHolder.bind(reviews.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so onBindViewHolder is never asked to index into it.
        if (reviews != null) {
            return reviews.size();
        }
        return 0;
    }

    /**
     * It is an inner class rather than a static one so that bind can reach the adapter's context
     * for colors. Row views are looked up again on every bind rather than cached.
     */
    private class UserReviewAdapterViewHolder extends RecyclerView.ViewHolder {
        View view;

        public UserReviewAdapterViewHolder(View view) {
            super(view);
            this.view = view;
        }

        public void bind(LibraryUserReview review) {
            //Set review title
            TextView reviewTitle = view.findViewById(R.id.review_title);
            reviewTitle.setText(review.getReviewTitle());

            //Set review body
            TextView reviewBody = view.findViewById(R.id.review_body);
            reviewBody.setText(review.getReviewBody());

            //Set reviewer name
            TextView reviewerName = view.findViewById(R.id.reviewer_name);
            reviewerName.setText(review.getReviewerName());

            // The pattern prints a two-digit day, a two-digit month and a four-digit year
            // separated by slashes, using the device's default locale.
            SimpleDateFormat date_for = new SimpleDateFormat("dd/MM/yyyy");
            String reviewDate = date_for.format(review.getReviewedDate());

            TextView reviewDateText = view.findViewById(R.id.review_date);
            reviewDateText.setText(reviewDate);

            RatingBar user_rating = (RatingBar) view.findViewById(R.id.user_rating);
            // The cast needs the bar's progress drawable to be layered. In a RatingBar, layer 0 is
            // the empty background, layer 1 the secondary progress and layer 2 the filled
            // progress.
            LayerDrawable stars = (LayerDrawable) user_rating.getProgressDrawable();

            // SRC_ATOP paints the color only where the star shape is opaque, so the star outline
            // is kept and only its fill changes.
            stars.getDrawable(2).setColorFilter(context.getResources().getColor(R.color.star_fully_selected), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(context.getResources().getColor(R.color.star_partially_selected), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(context.getResources().getColor(R.color.star_not_selected), PorterDuff.Mode.SRC_ATOP);

            // The rating arrives as text. Non-numeric text makes parseFloat throw
            // NumberFormatException. A null clears the bar to zero stars.
            String rating = review.getRating();
            if (rating != null) {
                user_rating.setRating(Float.parseFloat(rating));
            } else {
                user_rating.setRating(0f);
            }

        }
    }
}
