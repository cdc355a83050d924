/*
 * Handles the popup-menu actions on a library course: showing its overview, removing it from the
 * library, opening help, and opening the rating screen. Each chosen action also sends a click
 * event to analytics. Removal runs in an AsyncTask. When it finishes, the task reports back
 * through OnProductDeletedListener, which is either the hosting activity or the list adapter,
 * depending on which constructor built the listener.
 */
package org.evberex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.dialogs.LibraryCourseRating;
import org.weltebex.dialogs.NeedHelpActivity;
import org.weltebex.library.models.LibraryEnrollment;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.models.Material;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class LibraryCourseActionsMenuOnClickListener implements PopupMenu.OnMenuItemClickListener {
    private String SCREEN_NAME = "LibraryCourseActionsMenu";
    Activity activity;
    OnProductDeletedListener mCallback;
    LibraryProduct product;
    LibraryEnrollment enrollment;

    /**
     * The activity itself must implement OnProductDeletedListener, or the cast throws
     * ClassCastException when the listener is built.
     */
    public LibraryCourseActionsMenuOnClickListener(Activity activity, LibraryProduct product, LibraryEnrollment enrollment) {
        this.activity = activity;
        this.product = product;
        this.enrollment = enrollment;
        this.mCallback = (OnProductDeletedListener) activity;
    }

    /**
     * Use this constructor from list rows. The product comes from the enrollment, and the adapter
     * must implement OnProductDeletedListener, since it receives the deletion callback.
     */
    public LibraryCourseActionsMenuOnClickListener(Activity activity, RecyclerView.Adapter adapter, LibraryEnrollment enrollment) {
        this.activity = activity;
        this.product = enrollment.getProduct();
        this.enrollment = enrollment;
        this.mCallback = (OnProductDeletedListener) adapter;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_about:
                // The overview is not its own screen. It is wrapped in a Material of type
                // static_html, with the product title and overview as its body, so the material
                // detail screen can render it in the course's color.
                Material materialOverView = new Material();
                materialOverView.setId("000");
                materialOverView.setMaterialType("static_html");
                materialOverView.setTitle(product.getProductTitle());
                materialOverView.setBody(product.getOverview());
                int productColor = product.getCourseColorInt();
                WeltebexUtils.startMaterialDetailActivity(activity, materialOverView, "overview", productColor);
                GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) activity.getApplicationContext(), SCREEN_NAME, "overview_click", product.getProductTitle(), 0);
                break;
            case R.id.item_delete:
                // Only starts the background deletion. The analytics event below is sent right
                // away, before the deletion has finished or been confirmed.
                new DeleteProductFromLibrary(this.enrollment).execute();
                GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) activity.getApplicationContext(), SCREEN_NAME, "remove_product", product.getProductTitle(), 0);
                break;
            case R.id.item_help:
                Intent i = new Intent(activity, NeedHelpActivity.class);
                i.putExtra("helpCategory", "library");
                i.putExtra("helpDetail", this.product.getProductTitle());
                activity.startActivity(i);
                GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) activity.getApplicationContext(), SCREEN_NAME, "help", this.product.getProductTitle(), 0);
                break;
            case R.id.item_review:
                Intent ratingIntent = new Intent(activity, LibraryCourseRating.class);
                // Passes only the enrollment id, so the rating screen works from that id.
                ratingIntent.putExtra("enrollmentId", enrollment.getId());
                activity.startActivity(ratingIntent);
                GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) activity.getApplicationContext(), SCREEN_NAME, "review_product_click", this.product.getProductTitle(), 0);
                break;
        }
        return true;
    }

    // Removes the enrollment's download from the local library and notifies the callback
    private class DeleteProductFromLibrary extends AsyncTask<Void, Void, Void> {
        ProgressDialog pDialog;
        LibraryEnrollment enrollment;

        public DeleteProductFromLibrary(LibraryEnrollment enrollment) {
            this.enrollment = enrollment;
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(activity);
            pDialog.setMessage("Removing from Library...");
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg) {
            WeltebexLibraryDatabaseHelper.deleteProductDownload(String.valueOf(enrollment.getId()), true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mCallback.onProductDeleted(product, enrollment);
            pDialog.dismiss();
        }
    }

    /**
     * Implemented by whichever object the constructor cast, to update its state or list once a
     * product has been removed.
     */
    public interface OnProductDeletedListener {
        void onProductDeleted(LibraryProduct libraryProduct, LibraryEnrollment enrollment);
    }
}
