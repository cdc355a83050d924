/*
 * Fills an unenrolled product's detail screen from a product set before the view is created: the
 * description, an overview link, a horizontal strip of preview images, the rating, the review
 * count and a review list. Tapping the overview link wraps the product's title and overview in a
 * static HTML material, logs a click event to analytics and opens the material detail screen with
 * the course colour. The review list is built in place from one fixed entry and is not read from
 * the product.
 */
package org.weltebex.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.weltebex.adapter.library.LCPreviewImagesAdapter;
import org.weltebex.adapter.library.UserReviewAdapter;
import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.library.models.LibraryUserReview;
import org.weltebex.library.util.WeltebexLibraryUtil;
import org.weltebex.models.Material;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class LibraryCourseDetailsUnenrolled extends Fragment {

    LibraryProduct product;
    int productId;

    /**
     * Call before onCreateView; without a product, as when the system recreates the fragment, the
     * view stays empty until the activity replaces the fragment with a set-up one.
     */
    public void setProduct(LibraryProduct product) {
        this.product = product;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.library_fragment_course_details_unenrolled, container, false);
        // Everything below dereferences product, so this early return leaves the inflated layout
        // unfilled.
        if (product == null) {
            return view;
        }
        TextView about = (TextView) view.findViewById(R.id.lc_description);

        about.setText(product.getDescription());

        TextView lc_read_more = (TextView) view.findViewById(R.id.lc_read_more);
        // Read once and captured as final, so the click handler and the preview adapter both use
        // the same colour.
        final int courseColor = product.getCourseColorInt();
        lc_read_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The material carries the fixed id "000" and the type "static_html", with the
                // product overview as its body, so the detail screen receives the overview text as
                // that material's body.
                Material eMaterial = new Material();
                eMaterial.setId("000");
                eMaterial.setMaterialType("static_html");
                eMaterial.setTitle(product.getProductTitle());
                eMaterial.setBody(product.getOverview());
                GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getActivity().getApplication(),
                        "course_unenrolled", "overview_click", WeltebexLibraryUtil.getProductAnalyticsLabel(product));
                WeltebexUtils.startMaterialDetailActivity(getActivity(), eMaterial, "overview", courseColor);
            }
        });


        RecyclerView previewImages = (RecyclerView) view.findViewById(R.id.preview_images);
        previewImages.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // The host must be a WeltebexActivity, or this cast throws.
        LCPreviewImagesAdapter adapter = new LCPreviewImagesAdapter(product.getPreviewImages(), (WeltebexActivity) getActivity(), courseColor,product);
        previewImages.setAdapter(adapter);
        previewImages.setNestedScrollingEnabled(false);

        TextView review_rating = (TextView) view.findViewById(R.id.review_rating);
        double rating = product.getRating();
        // The pattern rounds to one decimal place using the default locale's separator, so a
        // rating of 3.86 shows as 3.9 and a rating of 4 shows as 4.0.
        review_rating.setText(MessageFormat.format("{0,number,0.0}", rating));

        TextView numberReviews = (TextView) view.findViewById(R.id.number_of_reviews);
        int numberOfReviews = product.getNumberOfReviews();

        // A count of zero shows the word Unrated instead of 0; any other count, for example 12, is
        // shown as the number.
        if (numberOfReviews == 0) {
            numberReviews.setText("Unrated");
        } else {
            numberReviews.setText(Integer.toString(numberOfReviews));
        }

        //Display review items.
        Icon personIcon = (Icon) view.findViewById(R.id.person_icon);
        personIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());

        RecyclerView reviewsRecyclerView = (RecyclerView) view.findViewById(R.id.reviews);
        reviewsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        ArrayList<LibraryUserReview> arrayList = new ArrayList<>();
        // A single timestamp, taken when the view is created, dates the one review entry.
        Date date = new Date();

        // This is the only review shown: the adapter gets this one-item list, not reviews loaded
        // for the product.
        arrayList.add(new LibraryUserReview(1, "Jane Doe", "123", "4", "Not too bad at all.", "I liked this course. Would recommend.", date));

        UserReviewAdapter userReviewAdapter = new UserReviewAdapter(arrayList,(WeltebexActivity)getActivity());
        reviewsRecyclerView.setAdapter(userReviewAdapter);
        userReviewAdapter.notifyDataSetChanged();


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }


}
