/*
 * Shows one section of a library course in a fragment, with the action bar and status bar tinted
 * in the course colour. onCreate takes the milestone id, section id, product id, title and colour
 * from the saved state, or else from the launching intent. Each onResume starts a
 * GetSectionDetails task. The task reads the product and the milestone's child sections from the
 * local library database and writes them into this activity's product, sections and currentSection
 * fields. Its onPostExecute then calls initScreen, which hands those fields to a new
 * LibraryCourseSectionFragment. onPause cancels a running task so that a paused screen does not
 * build the fragment.
 */
package org.weltebex.weltebex;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.library.fragments.LibraryCourseSectionFragment;
import org.weltebex.library.models.LibraryEnrollment;
import org.weltebex.library.models.LibraryItem;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.library.util.WeltebexLibraryUtil;
import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;

public class LibraryCourseSectionRunningActivity extends WeltebexActivity {

    int productId;
    String productTitle;
    String milestoneId;
    String sectionId;
    int courseColor;
    ActionBar actionBar;
    LibraryCourseSectionFragment sectionFragment;

    ArrayList<LibraryItem> sections = new ArrayList<>();
    LibraryItem currentSection;
    LibraryProduct product;
    GetSectionDetails getSectionDetails = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserInfo.getInstance(this).getApiKey() == null) {
            WeltebexUtils.sendToLogin(this);
        } else {
            // Saved state is used only when it holds a milestone id. Any other bundle falls back
            // to the intent extras, which updateSectionId keeps current.
            if (savedInstanceState == null || savedInstanceState.getString("milestone_id") == null) {
                this.milestoneId = getIntent().getStringExtra("milestone_id");
                this.sectionId = getIntent().getStringExtra("section_id");
                this.productId = getIntent().getIntExtra("product_id", 0);
                this.productTitle = getIntent().getStringExtra("product_title");
                // A missing colour defaults to 0, which as an ARGB colour int is fully
                // transparent.
                this.courseColor = getIntent().getIntExtra("course_color", 0);
            } else {
                this.milestoneId = savedInstanceState.getString("milestone_id");
                this.sectionId = savedInstanceState.getString("section_id");
                this.productId = savedInstanceState.getInt("product_id", 0);
                this.productTitle = savedInstanceState.getString("product_title");
                this.courseColor = savedInstanceState.getInt("course_color", 0);
            }
            setContentView(R.layout.layout_library_course_section_running);
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setShowHideAnimationEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(this.courseColor));
            // The status bar gets the same colour as the action bar background, so both match the
            // course.
            UIUtils.setStatusBarColor(this.courseColor, getWindow(), true, false);
            actionBar.setTitle(this.productTitle);
        }
    }

    private void initScreen() {

        sectionFragment = new LibraryCourseSectionFragment();
        // The fragment gets its data before the transaction is committed, so it is ready when it
        // attaches. replace() drops any fragment left over from an earlier resume.
        sectionFragment.setTabsData(sections, currentSection, product);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, sectionFragment).commit();

        GoogleAnalyticsHelper.sendView((WeltebexApplication) getApplication(), WeltebexLibraryUtil.getProductAnalyticsLabel(product));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("milestone_id", this.milestoneId);
        outState.putString("section_id", this.sectionId);
        outState.putInt("product_id", this.productId);
        outState.putString("product_title", this.productTitle);
        outState.putInt("course_color", this.courseColor);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new task is made on each resume because an AsyncTask instance can run only once. This
        // also reloads the sections when the user returns to the screen.
        getSectionDetails = new GetSectionDetails(productId, sectionId);
        getSectionDetails.execute();
    }

    @Override
    public void onPause() {

        // Cancelling here stops initScreen from running, through the isCancelled check in
        // onPostExecute, after the activity has left the foreground.
        if (getSectionDetails != null && !getSectionDetails.isCancelled())
            getSectionDetails.cancel(true);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void showActionBar() {
        actionBar.show();
    }

    public void hideActionBar() {
        actionBar.hide();
    }

    public void setAppbarTitle(String title) {
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    /**
     * The new id goes into both the field and the intent. The next onResume then loads this
     * section, and a restart without saved state also reopens it.
     */
    public void updateSectionId(String sectionId) {
        this.sectionId = sectionId;
        getIntent().putExtra("section_id", this.sectionId);
    }

    @Override
    public void onBackPressed() {
        // The shown section pops its inner screens first.
        if (sectionFragment == null || sectionFragment.fragmentCommunicator == null || !sectionFragment.fragmentCommunicator.onBackPressed())
            super.onBackPressed();
    }

    private class GetSectionDetails extends AsyncTask<Void, Void, Void> {

        int productId;
        String sectionId;

        public GetSectionDetails(int productId, String sectionId) {
            this.productId = productId;
            this.sectionId = sectionId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The product_id extra is used as an enrollment id. The product itself is then found
            // through the enrollment's own product id. If there is no enrollment, product keeps
            // its previous value.
            LibraryEnrollment userCourseEnrollment = WeltebexLibraryDatabaseHelper.getEnrollmentById(productId);

            if (userCourseEnrollment != null)
                product = WeltebexLibraryDatabaseHelper.getProduct(userCourseEnrollment.getProductId());

            // The list is shared with the fragment and reused on every resume, so it is emptied
            // before it is refilled.
            sections.clear();
            for (LibraryItem section : WeltebexLibraryDatabaseHelper.getChildItems("milestone", milestoneId)) {

                LibraryItem currentUnit = null;

                // The section's current unit comes from its current_item property when that
                // resolves to a stored item. Otherwise the database is asked for the current item
                // by section id and item type.
                if (section.getProperties().get("current_item") != null) {
                    currentUnit = WeltebexLibraryDatabaseHelper.getItem(section.getProperties().get("current_item"));
                }

                if (currentUnit == null) {
                    LibraryItem sectionCurrentItem = WeltebexLibraryDatabaseHelper.getCurrentItem(section.getId(), section.getItemType());
                    section.setCurrentItem(sectionCurrentItem);
                } else {
                    section.setCurrentItem(currentUnit);
                }

                // currentSection is set only on a matching id. It is not reset first, so with no
                // match it keeps the last value, which is null on the first load.
                if (section.getId().equals(sectionId))
                    currentSection = section;

                sections.add(section);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (!isCancelled())
                initScreen();
        }
    }

}
