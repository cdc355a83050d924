/*
 * Shows a row of preview image URLs, each loaded through the hosting activity with a placeholder
 * drawable. Tapping an image wraps its URL in a newly built Material and opens the material detail
 * screen with the course colour. It then sends a click analytics event labelled from the product.
 * The activity, colour and product are fixed at construction and shared by every row.
 */
package org.weltebex.adapter.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.library.util.WeltebexLibraryUtil;
import org.weltebex.models.Material;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class LCPreviewImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This must be a WeltebexActivity because loadImage is called on it and its application is cast
     * when sending analytics.
     */
    WeltebexActivity context;
    /**
     * May be null, in which case getItemCount reports no rows.
     */
    List<String> images;
    /**
     * Passed unchanged to the material detail screen on every click.
     */
    int courseColor;
    LibraryProduct product;

    public LCPreviewImagesAdapter(List<String> images, WeltebexActivity context, int courseColor, LibraryProduct product) {
        this.context = context;
        this.images = images;
        this.courseColor = courseColor;
        this.product = product;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.lc_preview_image, parent, false);
        return new LCPreviewImagesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((LCPreviewImagesViewHolder) holder).bind(images.get(position));
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    private class LCPreviewImagesViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView imgView;
        String image;

        public LCPreviewImagesViewHolder(View view) {
            super(view);

            this.view = view;
            imgView = view.findViewById(R.id.preview_image);
        }

        public void bind(final String imageUrl) {
            // Each bind reloads the image for the URL now bound, so a recycled view is redrawn for
            // its new position.
            context.loadImage(imageUrl, imgView, R.drawable.library_course_preview_placeholder, true, 300, null);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A fresh Material is built on each click. Its body carries the image URL and
                    // its type is "external_file", while the id and title are the same constants
                    // for every preview.
                    Material material = new Material();
                    material.setId("000");
                    material.setMaterialType("external_file");
                    material.setTitle("Preview");
                    material.setBody(imageUrl);

                    WeltebexUtils.startMaterialDetailActivity(context, material, "overview", courseColor);
                    // The analytics event is labelled with this adapter's product. The cast
                    // requires the activity's application to be a WeltebexApplication.
                    GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) context.getApplication(), "course_unenrolled", "preview_image_click", WeltebexLibraryUtil.getProductAnalyticsLabel(product));
                }
            });
        }
    }
}
