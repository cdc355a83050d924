/*
 * Shows one library course: a collapsing header with the course image, name, rating and price, and
 * a details fragment below it in either an unenrolled or an enrolled form. Each onResume runs
 * GetCourseDetails, which fills the shared product and enrollment fields from the local database
 * or the marketplace endpoint and then picks the view. Adding a course starts
 * LibraryUpdateService. Its reply arrives as an ADD_TO_LIBRARY broadcast, then a
 * GET_ENROLL_DETAILS broadcast, then an INSTALL_COMPLETE broadcast from CourseDownloaderService.
 * The three receivers are registered only between onResume and onPause, and every callback runs on
 * the main thread.
 */
package org.weltebex.weltebex;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.dialogs.ChangeEmailActivity;
import org.weltebex.dialogs.ChangePhoneActivity;
import org.weltebex.dialogs.UpdateWeltebexActivity;
import org.weltebex.library.fragments.LibraryCourseDetailsEnrolled;
import org.weltebex.library.fragments.LibraryCourseDetailsUnenrolled;
import org.weltebex.library.models.LibraryContentPack;
import org.weltebex.library.models.LibraryEnrollment;
import org.weltebex.library.models.LibraryMilestone;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.library.util.WeltebexLibraryUtil;
import org.weltebex.models.UserInfo;
import org.weltebex.permissions.WeltebexPermissionManager;
import org.weltebex.services.library.CourseDownloaderService;
import org.weltebex.services.library.LibraryUpdateService;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.StringUtil;
import org.weltebex.util.UIUtils;
import org.weltebex.view.LatoTypefaceHolder;
import org.json.JSONObject;
import org.evberex.LibraryCourseActionsMenuOnClickListener;

/**
 * Implements OnProductDeletedListener so the actions menu listener, which is given this activity,
 * can close the screen once the product is removed.
 */
public class LibraryCourseActivity extends WeltebexActivity implements LibraryCourseActionsMenuOnClickListener.OnProductDeletedListener {

    /**
     * Used twice: as the intentName extra handed to LibraryUpdateService, and as the filter action
     * of getEnrollDetailsBroadcastReceiver, so the service's reply reaches that receiver.
     */
    public static final String GET_ENROLL_DETAILS = "GET_ENROLL_DETAILS";
    /**
     * Pairs the add-to-library request started in startAddToLibraryService with
     * addToLibraryBroadcastReceiver, in the same way as GET_ENROLL_DETAILS.
     */
    public static final String ADD_TO_LIBRARY_INTENT = "ADD_TO_LIBRARY";
    /**
     * Sent as the pay_method request parameter and echoed back in the echo bundle of the
     * add-to-library reply.
     */
    public static final String PAY_METHOD_PAYTM = "paytm";
    /**
     * Passed to CourseDownloaderService as intent_name; downloadBroadcastReceiver listens for this
     * action.
     */
    public static final String INSTALL_COMPLETE = "INSTALL_COMPLETE";
    /**
     * Pay-at-college requests keep the price button visible when they start, and on an incomplete
     * enrollment they end in the purchase-in-progress view with a thank-you dialog.
     */
    public static final String PAY_METHOD_PAY_AT_COLLEGE = "pay_at_college";
    /**
     * Its child views hold the header widgets that the populate methods look up with findViewById.
     */
    CollapsingToolbarLayout collapsingToolbarLayout;
    public AppBarLayout appBarLayout;
    /**
     * Read by the offset listener when it resets the status bar color.
     */
    int courseColor;
    TextView coursePriceTextView;
    ProgressDialog pDialog;
    /**
     * Shared state. It is replaced by both add and enroll-details receivers and by
     * GetCourseDetails.onPostExecute, all on the main thread. GetCourseDetails compares it against
     * a snapshot to detect a receiver update made while it was loading.
     */
    LibraryEnrollment enrollment;
    /**
     * Null until it is loaded from the cache in onCreate or by GetCourseDetails. Most view and
     * analytics code reads it without a null check, so they run only after it is set.
     */
    LibraryProduct product;
    int productId;
    /**
     * Created in onCreate so the receivers can call isShowing without a null check. The paid-price
     * click replaces it with a new dialog each time.
     */
    Dialog bottomMenu;
    ValueAnimator animator;
    /**
     * These two flags are always opposite. They make the course icon animation run once per
     * collapse or expand instead of on every offset change.
     */
    boolean appBarLayoutHasClosed = false;
    boolean appBarLayoutHasOpened = true;
    BroadcastReceiver addToLibraryBroadcastReceiver;
    BroadcastReceiver downloadBroadcastReceiver;
    BroadcastReceiver getEnrollDetailsBroadcastReceiver;
    /**
     * Set when the product id comes from the launch URI; the toolbar's up button then opens the
     * home screen before finishing.
     */
    boolean launchedWithDeepLink = false;

    /**
     * Assigned in populateCommonItems, so it stays null until a product is available.
     */
    RelativeLayout productLoading;
    TextView courseNameTextView;

    /**
     * Holds every GetCourseDetails started by onResume so onDestroy can cancel them. It grows by
     * one entry per resume.
     */
    List<AsyncTask<Void, Void, Void>> asyncTasks = new ArrayList<>();
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, checked against both internal and external storage.
     */
    public static final long MINIMUM_MEMORY_REQUIRED_BYTES = 50 * 1024 * 1024;

    UserInfo userInfo;
    FrameLayout courseDetailsSections;
    LibraryCourseDetailsEnrolled courseDetailsEnrolled;
    /**
     * Chooses the analytics category and decides whether a screen-destroy event is sent.
     */
    boolean isEnrolledView = false;
    /**
     * Start of the current view's timed session in milliseconds. A value of 0 means no session is
     * open, which stops a second screen-destroy event.
     */
    long startTime = 0l;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        bottomMenu = new Dialog(this, R.style.BottomAnchoredMenu);
        // Handles the reply to the add-to-library request. Any exception, including a JSON parse
        // failure, lands in the catch block and shows the error dialog.
        addToLibraryBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String result = intent.getStringExtra("result");

                try {

                    // The price is boxed as a Float and truncated by intValue for the event value,
                    // so 199.9 is sent as 199.
                    GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getApplication(), "course_unenrolled", "course_download_init", product.getProductTitle(), new Float (product.getPrice()).intValue());
                    JSONObject jsonObject = new JSONObject(result);
                    enrollment = LibraryEnrollment.parseFromJson(jsonObject.getJSONObject("enrollment"));

                    // A status other than "Complete" takes the reference from the transaction
                    // object in the same reply; if that object is missing, getJSONObject throws
                    // and the catch block runs.
                    if(!"Complete".equals(enrollment.getStatus())) // enrollment not complete yet, keep the transaction reference
                        enrollment.setTransactionReference(jsonObject.getJSONObject("transaction").getString("TransactionReference"));

                    // Keyed by product id, so a later screen for the same product can read this
                    // enrollment from the cache.
                    addToCache("enrollment:" + enrollment.getProductId(), enrollment);

                    ArrayList<Object> toBeSaved = new ArrayList<>();
                    toBeSaved.add(product);
                    toBeSaved.add(enrollment);
                    // Product and enrollment are written together on a background thread; the task
                    // is not tracked in asyncTasks.
                    new SaveLibraryObjects(toBeSaved).execute();

                    // A completed enrollment asks the service for the full enrollment details.
                    // install=true makes the GET_ENROLL_DETAILS receiver go on to start the
                    // download, and product_id lets that receiver drop replies meant for other
                    // screens.
                    if(enrollment.isCompleted()) {
                        Intent libraryUpdateService = new Intent(LibraryCourseActivity.this, LibraryUpdateService.class);
                        libraryUpdateService.putExtra("uri", "/content/enrolls/" + enrollment.getId() + "/");
                        libraryUpdateService.putExtra("intentName", GET_ENROLL_DETAILS);
                        Bundle echoBundle = new Bundle();
                        echoBundle.putBoolean("install", true);
                        echoBundle.putInt("product_id", productId);
                        libraryUpdateService.putExtra("echo_bundle", echoBundle);
                        startService(libraryUpdateService);
                    } else {
                        // An incomplete enrollment reads the echo bundle that
                        // startAddToLibraryService attaches only when a pay method was given.
                        Bundle echoBundle = intent.getBundleExtra("echo_bundle");
                        String payMethod = echoBundle.getString("pay_method", "");
                        if (PAY_METHOD_PAY_AT_COLLEGE.equals(payMethod)) {
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.hide();
                            }
                            if (bottomMenu.isShowing()) {
                                bottomMenu.hide();
                            }
                            // Only the pay-at-college case changes the UI here. The header
                            // switches to purchase-in-progress and a thank-you dialog is shown.
                            if (coursePriceTextView != null) {
                                setPurchaseInProgressView();
                                final AlertDialog err = new AlertDialog.Builder(LibraryCourseActivity.this).create();
                                err.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        err.dismiss();
                                    }
                                });
                                err.setTitle("Thank You!");
                                err.setMessage("A coursely representative will be in touch with you shortly to arrange payment.");
                                err.show();
                                coursePriceTextView.setEnabled(false);
                            }
                        }
                    }
                } catch (final Exception ex) {
                    // Any failure is reported to analytics, open dialogs are hidden, and the user
                    // gets a retry-later message. The enrollment field may already hold the parsed
                    // value.
                    GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), "course_unenrolled", ex);
                    GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getApplication(), "course_unenrolled", "course_download_failure", product.getProductTitle(), new Float (product.getPrice()).intValue());

                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.hide();
                    }
                    if (bottomMenu.isShowing()) {
                        bottomMenu.hide();
                    }
                    final AlertDialog err = new AlertDialog.Builder(LibraryCourseActivity.this).create();
                    err.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            err.dismiss();
                        }
                    });
                    err.setTitle("Add to Library");
                    err.setMessage("There was an error adding the course to your library. Please try later.");
                    err.show();
                }
            }
        };

        // Handles enroll-details replies. They come from the add flow with install=true and from
        // GetCourseDetails with install=false.
        getEnrollDetailsBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = intent.getStringExtra("result");
                Bundle echoBundle = intent.getBundleExtra("echo_bundle");
                // This local shadows the field. A reply for another product id is ignored, because
                // several screens can share the same local broadcast action.
                int productId = echoBundle.getInt("product_id");
                if(productId != LibraryCourseActivity.this.productId)
                    return;

                try {
                    ArrayList<Object> toBeSaved = new ArrayList<>();
                    List<String> milestoneIds = new ArrayList<>();
                    List<String> packIds = new ArrayList<>();
                    List<LibraryMilestone> milestones = new ArrayList<>();

                    JSONObject responseJson = new JSONObject(result);

                    // The "enrollment" key is optional. Without it, later steps use the enrollment
                    // already held by the activity.
                    if(responseJson.has("enrollment")) {
                        enrollment = LibraryEnrollment.parseFromJson(responseJson.getJSONObject("enrollment"));
                        toBeSaved.add(enrollment);
                    }

                    if(responseJson.has("transaction")) {
                        JSONObject transactionJson = responseJson.getJSONObject("transaction");
                        // The pay method sits in a "transaction" object nested inside the outer
                        // "transaction" object; only that nested form is read.
                        if(transactionJson.has("transaction")) {
                            transactionJson = transactionJson.getJSONObject("transaction");
                            String payMethod = transactionJson.getString("PaymentMethod");
                            enrollment.setPayMethod(payMethod);
                        }
                    }

                    if(responseJson.has("milestones")) {
                        milestones = LibraryMilestone.parseFromJson(responseJson.getJSONArray("milestones"));
                        // Cached under "sections:" plus the product id, next to the "enrollment:"
                        // entry written by the add receiver.
                        addToCache("sections:" + product.getId(), milestones);
                        toBeSaved.addAll(milestones);
                        for(LibraryMilestone milestone: milestones) {
                            // The enrollment id is set after the milestone objects are queued in
                            // toBeSaved, which still works because the list holds the same objects
                            // that get saved later.
                            milestone.setEnrollmentId(enrollment.getId());
                            toBeSaved.addAll(milestone.getPacks());
                            milestoneIds.add(String.valueOf(milestone.getId()));
                            for(LibraryContentPack pack: milestone.getPacks()) {
                                packIds.add(String.valueOf(pack.getId()));
                            }
                        }
                    }

                    // Any milestone at all marks the enrollment as section-level downloadable
                    // before it is saved, which later sends GetCourseDetails to the enrolled view.
                    if(milestoneIds.size() > 0) {
                        enrollment.setStatus("SectionLevelDownloadable");
                    }

                    new SaveLibraryObjects(toBeSaved).execute();

                    // A missing install flag counts as true. Install requests with milestones hand
                    // off to the downloader, and its INSTALL_COMPLETE broadcast reloads this
                    // screen.
                    if(echoBundle.getBoolean("install", true)) {
                        // CourseDownloaderService broadcasts INSTALL_COMPLETE once the first section is installed
                        if(milestoneIds.size() > 0) {
                            Intent downloaderService = new Intent(LibraryCourseActivity.this, CourseDownloaderService.class);
                            downloaderService.putExtra("enrollment_id", String.valueOf(enrollment.getId()));
                            downloaderService.putExtra("product_id", String.valueOf(product.getId()));
                            // The first milestone's packs are handed to the downloader, each with
                            // that milestone's id, as the two lists are read in parallel. The rest
                            // of the ids are collected but not sent from here.
                            int firstPacks = milestones.get(0).getPacks().size();
                            // For example, milestone 7 with three packs followed by milestone 8
                            // with two gives milestone_ids [7, 7, 7] and pack_ids equal to the
                            // first three pack ids, because packIds was filled milestone by
                            // milestone.
                            downloaderService.putStringArrayListExtra("milestone_ids", new ArrayList<>(Collections.nCopies(firstPacks, milestoneIds.get(0))));
                            downloaderService.putStringArrayListExtra("pack_ids", new ArrayList<>(packIds.subList(0, firstPacks)));
                            downloaderService.putExtra("intent_name", INSTALL_COMPLETE);
                            startService(downloaderService);

                        } else {
                            // With no milestones there is nothing to download, so the enrolled
                            // view is shown at once.
                            populateEnrolledView();
                        }
                    } else {
                        // The install=false path comes from the in-progress refresh in
                        // GetCourseDetails; it only redraws the unenrolled view with the updated
                        // enrollment.
                        populateUnenrolledView(userInfo, productId, collapsingToolbarLayout);
                    }

                } catch (final Exception ex) {

                    // Uses the same error handling and message as the add receiver.
                    GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getApplication(), "course_unenrolled", ex);
                    GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getApplication(), "course_unenrolled", "course_download_failure", product.getProductTitle(), new Float (product.getPrice()).intValue());

                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.hide();
                    }
                    if (bottomMenu.isShowing()) {
                        bottomMenu.hide();
                    }
                    final AlertDialog err = new AlertDialog.Builder(LibraryCourseActivity.this).create();
                    err.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            err.dismiss();
                        }
                    });
                    err.setTitle("Add to Library");
                    err.setMessage("There was an error adding the course to your library. Please try later.");
                    err.show();
                }
            }
        };

        // Handles the downloader's INSTALL_COMPLETE result for a whole-course install started by
        // the enroll-details receiver.
        downloadBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle echoBundle = intent.getBundleExtra("echo_bundle");
                // Broadcasts with no echo bundle, or with a milestone_id of zero or less (getInt
                // returns 0 when the key is missing), are handled here. Any other broadcast is
                // ignored.
                if ((echoBundle == null) || (echoBundle != null && echoBundle.getInt("milestone_id") <= 0))
                {
                    if (intent.getBooleanExtra("success", false))
                    {
                        GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getApplication(), "course_unenrolled", "course_download_complete", product.getProductTitle(), new Float (product.getPrice()).intValue());
                        // On success the activity is restarted with its own launch intent, so the
                        // new instance loads the installed enrollment through GetCourseDetails and
                        // shows the enrolled view.
                        finish();
                        startActivity(getIntent());
                    }
                    else
                    {
                        GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getApplication(), "course_unenrolled", "course_download_failure", product.getProductTitle(), new Float (product.getPrice()).intValue());
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.hide();
                        if (bottomMenu.isShowing())
                            bottomMenu.hide();
                        final AlertDialog err = new AlertDialog.Builder(LibraryCourseActivity.this).create();
                        err.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                err.dismiss();
                            }
                        });
                        err.setTitle("Add to Library");
                        err.setMessage("There was an error installing the course. Please try later.");
                        err.show();
                        // After a failed install the unenrolled view is drawn again from the
                        // current product and enrollment.
                        populateUnenrolledView(userInfo, productId, collapsingToolbarLayout);
                    }
                }
            }
        };


        // The receivers are built before this check. A user with no API key is sent to login, and
        // onCreate returns before any layout is set.
        userInfo = UserInfo.getInstance(getApplicationContext());
        if(userInfo.getApiKey() == null) {
            WeltebexUtils.sendToLogin(this);
            return;
        }

        // The extra defaults to 0, which means no id was passed.
        productId = getIntent().getIntExtra("product_id", 0);

        // Deep link case: the id comes from the URI's product_id query parameter, and the cache is
        // not consulted, so GetCourseDetails loads the product later.
        if(productId == 0 && getIntent().getData() != null) { //deep link
            String productIdString = getIntent().getData().getQueryParameter("product_id");
            if(productIdString != null) {
                launchedWithDeepLink = true;
                productId = Integer.parseInt(productIdString);
            }
        } else {
            launchedWithDeepLink = false;
            // The cache lookup is only a quick start; GetCourseDetails still reads the database
            // and writes this cached product back to it.
            if(getFromCache("product:" + productId) != null) {
                product = (LibraryProduct) getFromCache("product:" + productId);
            }
        }

        setContentView(R.layout.layout_library_course);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A deep-linked screen opens the home screen on its library tab before finishing;
                // otherwise the up button just finishes.
                if(launchedWithDeepLink) {
                    Intent homeActivity = new Intent(LibraryCourseActivity.this, HomeActivity.class);
                    homeActivity.putExtra("tab", "library");
                    startActivity(homeActivity);
                }
                finish();
            }
        });

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        courseDetailsSections = (FrameLayout) findViewById(R.id.course_details_section);

        // The title stays empty when no cached product exists, until the populate methods set the
        // header name.
        collapsingToolbarLayout.setTitle(product == null ? "" : product.getProductTitle());
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.CollapsedAppBarExpanded);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.CollapsedAppBarCollapsed);

        collapsingToolbarLayout.setExpandedTitleTypeface(LatoTypefaceHolder.getTypeface("bold"));
        collapsingToolbarLayout.setCollapsedTitleTypeface(LatoTypefaceHolder.getTypeface("bold"));

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);

        String colorString = String.format("#%06X", (0xFFFFFF & courseColor));
        // The status bar scrim is black at 10% alpha.
        collapsingToolbarLayout.setStatusBarScrimColor(UIUtils.adjustAlpha(getResources().getColor(R.color.black), 0.1f));
        // Watches header collapse and expansion to slide the course icon and to reset the status
        // bar color.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            // -1 means not measured yet. The first offset callback stores the total scroll range,
            // and that value is then reused.
            int scrollRange = -1;
            ValueAnimator courseIconAnimator;
            ImageView instImage = (ImageView) collapsingToolbarLayout.findViewById(R.id.header_inst_image);
            LinearLayout instImageMask = (LinearLayout) collapsingToolbarLayout.findViewById(R.id.course_image_out_mask);
            float scale = getResources().getDisplayMetrics().density;
            boolean animateCourseIconDone = false;

            // Runs two animations in a row. The first moves the icon's top margin to topMargin dp.
            // When it ends, the method calls itself with mask=false and a final margin: 0 dp when
            // hiding, -50 dp when showing. animateCourseIconDone stops that second run from
            // starting a third.
            private void animateCourseIcon (final int topMargin, final boolean hideIcon, boolean mask)  {
                // The mask is shown when exactly one of mask and hideIcon is true and hidden
                // otherwise. Collapsing hides it first and shows it in the follow-up pass;
                // expanding does the reverse.
                if((mask && !hideIcon) || (!mask && hideIcon)){
                    instImageMask.setVisibility(View.VISIBLE);
                }

                if((!mask && !hideIcon) || (mask && hideIcon)){
                    instImageMask.setVisibility(View.GONE);
                }

                final int finalMarginTop = hideIcon?0:-50;
                // Converts dp to pixels by density with +0.5 rounding. For -100 dp at density 2.0
                // the result is -199.5, which the int cast truncates to -199.
                final int amountToMove = (int) (topMargin * scale + 0.5f);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) instImage.getLayoutParams();
                int currentTopMargin = params.topMargin;
                // The animation starts from the icon's current margin, so a run that interrupts
                // another continues from where the icon stands.
                courseIconAnimator = ValueAnimator.ofInt(currentTopMargin, amountToMove);
                courseIconAnimator.setDuration(200);
                courseIconAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) instImage.getLayoutParams();
                        params.topMargin = (int) valueAnimator.getAnimatedValue();
                        instImage.requestLayout();
                    }
                });
                courseIconAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // On the first run's end the flag is still false, so the follow-up is
                        // started and the flag set. The follow-up's own end sees true and clears
                        // it for the next collapse or expand.
                        if(!animateCourseIconDone) {
                            animateCourseIcon(finalMarginTop, hideIcon, false);
                            animateCourseIconDone = true;
                        } else {
                            animateCourseIconDone = false;
                        }
                    }
                });
                courseIconAnimator.start();
            }

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // distance is the remaining pixels before the header is fully collapsed;
                // verticalOffset runs from 0 down to -scrollRange.
                double distance = scrollRange + verticalOffset;

                // Scrolling more than 50 px up counts as closed. The flag pair lets each
                // transition animate only once, however many offset callbacks arrive.
                if (verticalOffset < -50) {
                    if(!appBarLayoutHasClosed) {
                        appBarLayoutHasClosed = true;
                        appBarLayoutHasOpened = false;
                        animateCourseIcon(-100, true, true);
                    }
                } else {
                    if(!appBarLayoutHasOpened) {
                        appBarLayoutHasClosed = false;
                        appBarLayoutHasOpened = true;
                        animateCourseIcon(-100, false, true);
                    }
                }

                // Below 100 px from full collapse, isShow is latched. Once the header moves back
                // out past that point, the status bar color is reset to courseColor a single time.
                if (distance < 100.0) {
                    isShow = true;
                } else if (isShow) {
                    isShow = false;
                    UIUtils.setStatusBarColor(courseColor, getWindow(), false, true);
                }
            }
        });
    }

    /**
     * Sizes the header to fit its content. The work is posted to the layout's queue so the child
     * heights it reads are measured values rather than 0.
     */
    private void setCollapsingToolbarHeight() {
        collapsingToolbarLayout.post(new Runnable() {
            @Override
            public void run() {
                int headerHeight = UIUtils.getPixels(221, LibraryCourseActivity.this);
                collapsingToolbarLayout.forceLayout();
                collapsingToolbarLayout.invalidate();
                RelativeLayout pricingSection = (RelativeLayout) collapsingToolbarLayout.findViewById(R.id.pricing_section);
                int pricingSectionHeight = 0;
                // A visible pricing section adds its height less 10 px. For example, if getPixels
                // returns 442, the name is 60 px and pricing is 110 px, the header becomes 442 +
                // 60 + 100 = 602 px.
                if(pricingSection.getVisibility() != View.GONE) {
                    pricingSectionHeight = pricingSection.getHeight() - 10;
                }
                // Needs courseNameTextView, which populateCommonItems assigns, so this method must
                // only run after that.
                headerHeight += courseNameTextView.getHeight() + pricingSectionHeight;
                LinearLayout.LayoutParams collapsingToolbarLayoutParams = (LinearLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
                collapsingToolbarLayoutParams.height = headerHeight;
                collapsingToolbarLayout.requestLayout();
            }
        });
    }

    /**
     * Needs productLoading and coursePriceTextView to be assigned already, which
     * populateCommonItems and populateUnenrolledView do.
     */
    private void setPurchaseInProgressView() {
        GoogleAnalyticsHelper.sendView((WeltebexApplication)getApplication(), "course_purchase_in_progress");
        coursePriceTextView.setText("Purchase in Progress");
        coursePriceTextView.setEnabled(false);
        productLoading.setVisibility(View.GONE);
        coursePriceTextView.setVisibility(View.VISIBLE);
        TextView purchaseInProcessMessage = (TextView) collapsingToolbarLayout.findViewById(R.id.purchase_in_process_message);
        purchaseInProcessMessage.setVisibility(View.VISIBLE);
        setCollapsingToolbarHeight();
    }

    @Override
    public void onProductDeleted(LibraryProduct product, LibraryEnrollment enrollment) {
        finish();
    }

    /**
     * Does nothing until product is set. It assigns the productLoading and courseNameTextView
     * fields that later header code relies on, so both populate methods call it first.
     */
    private void populateCommonItems() {
        if (product != null) {
            productLoading = (RelativeLayout) collapsingToolbarLayout.findViewById(R.id.productLoading);
            ImageView backgroundImage = (ImageView) collapsingToolbarLayout.findViewById(R.id.header_background_image);
            // The course's own color fills both the collapsed scrim and the header background.
            int color = product.getCourseColorInt();
            collapsingToolbarLayout.setContentScrimColor(color);
            backgroundImage.setBackgroundColor(color);
            courseNameTextView = (TextView) collapsingToolbarLayout.findViewById(R.id.header_course_name);
            courseNameTextView.setText(product.getProductTitle());
            courseNameTextView.forceLayout();

            // The status bar is set to black at 0.3 alpha; the offset listener later replaces this
            // with courseColor.
            UIUtils.setStatusBarColor(getResources().getColor(R.color.black), getWindow(), 0.3f);

            ImageView instImageView = (ImageView) collapsingToolbarLayout.findViewById(R.id.header_inst_image);
            // The app logo drawable is the placeholder or fallback for the course image.
            loadImage(product.getProductImage(), instImageView, R.drawable.weltebex_logo);

            setCollapsingToolbarHeight();
        }
    }

    /**
     * Builds the not-yet-installed view. Which button is shown depends on the enrollment state,
     * checked in this order: purchase in progress, downloading, completed but not installed, then
     * not enrolled (free or paid).
     */
    private void populateUnenrolledView(final UserInfo userInfo, int productId, CollapsingToolbarLayout collapsingToolbarLayout) {
        populateCommonItems();
        RatingBar ratingBar = (RatingBar) collapsingToolbarLayout.findViewById(R.id.course_rating);
        TextView ratingTextView = (TextView) collapsingToolbarLayout.findViewById(R.id.course_header_rating);

        LayerDrawable ratingStars = (LayerDrawable) ratingBar.getProgressDrawable();
        ratingStars.getDrawable(2).setColorFilter(getResources().getColor(R.color.star_fully_selected), PorterDuff.Mode.SRC_ATOP); // for filled stars
        ratingStars.getDrawable(1).setColorFilter(getResources().getColor(R.color.star_partially_selected), PorterDuff.Mode.SRC_ATOP); // for half filled stars
        ratingStars.getDrawable(0).setColorFilter(getResources().getColor(R.color.star_not_selected), PorterDuff.Mode.SRC_ATOP); // for empty stars

        Double productRating = product.getRating();
        // The rating is unboxed from a Double. Values of 0 or below hide both the number and the
        // stars; 3.67 shows as "3.7" under the one-decimal pattern.
        if(productRating > 0.0) {
            ratingTextView.setText(MessageFormat.format("{0,number,0.0}", product.getRating()));
            ratingBar.setRating(productRating.floatValue());
            ratingTextView.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.VISIBLE);
        } else {
            ratingTextView.setVisibility(View.GONE);
            ratingBar.setVisibility(View.GONE);
        }

        // Consuming every touch makes the rating bar display-only.
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        LibraryCourseDetailsUnenrolled courseDetailsUnenrolled = new LibraryCourseDetailsUnenrolled();
        courseDetailsUnenrolled.setProduct(product);
        courseDetailsUnenrolled.setProductId(productId);
        // Replaces whatever details fragment is present. This uses commit(), while
        // populateEnrolledView uses commitAllowingStateLoss().
        tx.replace(R.id.course_details_section, courseDetailsUnenrolled);
        tx.commit();

        coursePriceTextView = (TextView) collapsingToolbarLayout.findViewById(R.id.course_price);
        TextView providerName = (TextView) collapsingToolbarLayout.findViewById(R.id.provider_name);

        providerName.setText(product.getProviderName());

        // An in-progress purchase gets the in-progress header and the in-process actions menu. It
        // returns early, skipping the height recompute, the view flag and the analytics at the
        // end.
        if(enrollment != null && enrollment.isInProgress()) {
            setPurchaseInProgressView();
            Icon actionsMenuIcon = (Icon) collapsingToolbarLayout.findViewById(R.id.productActionMenu);
            actionsMenuIcon.setVisibility(View.VISIBLE);
            actionsMenuIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
            actionsMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(LibraryCourseActivity.this, view);
                    popupMenu.inflate(R.menu.menu_library_product_in_process_actions);
                    popupMenu.setOnMenuItemClickListener(new LibraryCourseActionsMenuOnClickListener(LibraryCourseActivity.this, product, enrollment));
                    popupMenu.show();
                }
            });
            return;
        } else if(enrollment != null && enrollment.isDownloading()) {
            productLoading.setVisibility(View.VISIBLE);
            coursePriceTextView.setVisibility(View.GONE);
            coursePriceTextView.setEnabled(false);
            Toast.makeText(LibraryCourseActivity.this, product.getProductTitle() + " is downloading and installing. Please wait.", Toast.LENGTH_LONG).show();
        } else if(enrollment != null && enrollment.isCompleted()) {
            coursePriceTextView.setText("INSTALL");
            coursePriceTextView.setEnabled(true);
            productLoading.setVisibility(View.GONE);
            coursePriceTextView.setVisibility(View.VISIBLE);
            TextView purchaseInProcessMessage = (TextView) collapsingToolbarLayout.findViewById(R.id.purchase_in_process_message);
            purchaseInProcessMessage.setVisibility(View.GONE);
            coursePriceTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The install starts only when write storage permission is already granted;
                    // otherwise the tap only requests both storage permissions with request code
                    // 3.
                    if (!WeltebexPermissionManager.checkPermission(LibraryCourseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        WeltebexPermissionManager.requestPermission(LibraryCourseActivity.this, null, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.library_rationale, 3);

                    } else {
                        LibraryCourseActivity.this.startAddToLibraryService("");
                    }
                }
            });
        } else {
            // Not enrolled: a price of 0 shows FREE and adds the course directly, while any other
            // price opens the payment menu.
            String price;
            if (product.getPrice() == 0) {
                price = "FREE";

                coursePriceTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getApplication(), "course_unenrolled", "add_to_library_free", product.getProductTitle(), 0);
                        LibraryCourseActivity.this.startAddToLibraryService("");

                    }
                });

            } else {
                productLoading.setVisibility(View.GONE);
                coursePriceTextView.setVisibility(View.VISIBLE);
                // The "#.#" pattern drops a zero fraction and keeps at most one decimal, so 499.0
                // becomes "499" and 99.5 stays "99.5".
                price = String.valueOf(new DecimalFormat("#.#").format(product.getPrice()));
                Currency currency = product.getCurrency();
                if(currency != null) {
                    // The currency symbol and a space go in front, such as "$ 499" for US dollars
                    // in a US locale.
                    price = currency.getSymbol() + " " + price;
                }
                // Copied into a final local so the click listener below can read it.
                final String displayPrice = price;
                coursePriceTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getApplication(), "course_unenrolled", "add_to_library_paid", product.getProductTitle(), new Float (product.getPrice()).intValue());
                        if (!WeltebexPermissionManager.checkPermission(LibraryCourseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            WeltebexPermissionManager.requestPermission(LibraryCourseActivity.this, null, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.library_rationale, 3);
                        }
                        // A fresh dialog is built on every tap and stored in the field, so the
                        // receivers and onResume act on the latest menu.
                        bottomMenu = new Dialog(LibraryCourseActivity.this, R.style.BottomAnchoredMenu);
                        bottomMenu.setContentView(R.layout.paywith_menu);

                        // The menu holds three sections: payment options, the pay-at-college
                        // warning, and contact verification. The click handlers below switch which
                        // one is visible.
                        final RelativeLayout optionsSection = (RelativeLayout) bottomMenu.findViewById(R.id.payment_options_section);
                        final RelativeLayout warningSection = (RelativeLayout) bottomMenu.findViewById(R.id.pay_at_college_warning_section);
                        final RelativeLayout verifyDetailSection = (RelativeLayout) bottomMenu.findViewById(R.id.verify_details_section);

                        TextView priceTV = (TextView) bottomMenu.findViewById(R.id.pay_with_price);
                        priceTV.setText(displayPrice);

                        TextView priceWTV = (TextView) bottomMenu.findViewById(R.id.pay_with_price_w);
                        priceWTV.setText(displayPrice);

                        TextView warning = (TextView) bottomMenu.findViewById(R.id.pay_at_college_warning);
                        warning.setText(Html.fromHtml(getString(R.string.pay_at_college_warning)));

                        TextView warningNext = (TextView) bottomMenu.findViewById(R.id.pay_at_college_button);

                        TextView back = (TextView) bottomMenu.findViewById(R.id.go_back_button);
                        back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                optionsSection.setVisibility(View.VISIBLE);
                                warningSection.setVisibility(View.GONE);
                            }
                        });

                        RelativeLayout paytmD = (RelativeLayout) bottomMenu.findViewById(R.id.paytm);
                        // Choosing this pay method shows the contact verification section, filled
                        // with the user's current email and phone.
                        paytmD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                optionsSection.setVisibility(View.GONE);
                                warningSection.setVisibility(View.GONE);
                                verifyDetailSection.setVisibility(View.VISIBLE);

                                TextView usrEmail = (TextView) bottomMenu.findViewById(R.id.usr_email);
                                usrEmail.setText(Html.fromHtml(userInfo.getEmail()));

                                TextView usrPhone = (TextView) bottomMenu.findViewById(R.id.usr_phone);
                                usrPhone.setText(Html.fromHtml(userInfo.getPhoneNumber()));

                                Icon emailIcon = (Icon)bottomMenu.findViewById(R.id.email_icon);
                                Icon phoneIcon = (Icon)bottomMenu.findViewById(R.id.phone_icon);
                                emailIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
                                phoneIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
                                emailIcon.setText(R.string.ic_email);
                                phoneIcon.setText(R.string.ic_phone);

                                View changeEmail = bottomMenu.findViewById(R.id.email_clickable);
                                changeEmail.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(LibraryCourseActivity.this, ChangeEmailActivity.class);
                                        // Request code 1 is used for both the email and the phone
                                        // change screens. When the user returns, onResume
                                        // refreshes the details shown in the open menu.
                                        startActivityForResult(intent, 1);
                                    }
                                });

                                View changePhone = bottomMenu.findViewById(R.id.phone_clickable);
                                changePhone.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(LibraryCourseActivity.this, ChangePhoneActivity.class);
                                        startActivityForResult(intent, 1);
                                    }
                                });

                                TextView confirm = (TextView) bottomMenu.findViewById(R.id.continue_to_paytm);
                                confirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // An email ending in the suffix tested here must be
                                        // changed first, and an empty phone number blocks the
                                        // purchase with a dialog. Only when both checks pass is
                                        // the request sent.
                                        if (userInfo.getEmail().endsWith("coursely.example")) {
                                            Intent intent = new Intent(LibraryCourseActivity.this, ChangeEmailActivity.class);
                                            startActivityForResult(intent, 1);
                                        } else if (userInfo.getPhoneNumber().equals("")) {
                                            final AlertDialog err = new AlertDialog.Builder(LibraryCourseActivity.this).create();
                                            err.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    err.dismiss();
                                                }
                                            });
                                            err.setTitle("Mobile Number Missing");
                                            err.setMessage("Your mobile number is required to make a PayTm purchase. Please add your mobile number.");
                                            err.show();
                                        } else { //OK to go
                                            LibraryCourseActivity.this.startAddToLibraryService(PAY_METHOD_PAYTM);
                                            bottomMenu.dismiss();
                                        }
                                    }
                                });
                            }
                        });

                        RelativeLayout payAtCollegeD = (RelativeLayout) bottomMenu.findViewById(R.id.pay_at_college);

                        // The warning section's continue button sends the pay-at-college request
                        // and closes the menu.
                        warningNext.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                LibraryCourseActivity.this.startAddToLibraryService(PAY_METHOD_PAY_AT_COLLEGE);
                                bottomMenu.dismiss();
                            }
                        });
                        // Picking pay at college only shows the warning section; the request is
                        // sent from its continue button.
                        payAtCollegeD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                warningSection.setVisibility(View.VISIBLE);
                                optionsSection.setVisibility(View.GONE);

                                GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication)getApplication(), "course_unenrolled", "pay_at_college_click", product.getProductTitle(), new Float (product.getPrice()).intValue());
                            }
                        });

                        TextView termsOfUseButton = (TextView) bottomMenu.findViewById(R.id.terms_of_use);
                        termsOfUseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.coursely.example/policies/terms"));
                                startActivity(i);
                            }
                        });

                        Icon payAtCollegeArrowIcon = (Icon) bottomMenu.findViewById(R.id.pay_at_college_arrow);
                        payAtCollegeArrowIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
                        Icon paytmArrowIcon = (Icon) bottomMenu.findViewById(R.id.paytm_arrow);
                        paytmArrowIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
                        // The attributes object is changed in place before show(), anchoring the
                        // menu to the bottom of the screen.
                        WindowManager.LayoutParams wmlp = bottomMenu.getWindow().getAttributes();
                        wmlp.gravity = Gravity.BOTTOM;

                        DisplayMetrics metrics = new DisplayMetrics();
                        bottomMenu.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        bottomMenu.setCanceledOnTouchOutside(true);
                        bottomMenu.setCancelable(true);
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        // The width is set to the full display width in pixels.
                        wmlp.width = metrics.widthPixels;
                        bottomMenu.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
                        bottomMenu.show();

                    }
                });
            }
            coursePriceTextView.setText(price);
            final RelativeLayout pricingSection = (RelativeLayout) collapsingToolbarLayout.findViewById(R.id.pricing_section);
            pricingSection.setVisibility(View.VISIBLE);
        }

        // Recomputes the header height after the price and rating rows have changed visibility.
        setCollapsingToolbarHeight();
        // Starts a timed unenrolled session; sendScreenDestroyAnalytics only reports enrolled
        // sessions.
        isEnrolledView = false;
        startTime = System.currentTimeMillis();
        sendScreenViewAnalytics();
    }

    /**
     * Builds the installed-course view. The flag is set first so the analytics category chosen
     * below is "course_enrolled".
     */
    private void populateEnrolledView() {
        isEnrolledView = true;
        populateCommonItems();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        courseDetailsEnrolled = new LibraryCourseDetailsEnrolled();
        courseDetailsEnrolled.setProductData(product, enrollment);
        tx.replace(R.id.course_details_section, courseDetailsEnrolled);
        // commitAllowingStateLoss does not throw when it runs after the activity state is saved,
        // for example when it is called from a receiver.
        tx.commitAllowingStateLoss();

        Icon actionsMenuIcon = (Icon) collapsingToolbarLayout.findViewById(R.id.productActionMenu);
        actionsMenuIcon.setVisibility(View.VISIBLE);
        actionsMenuIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
        actionsMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(LibraryCourseActivity.this, view);
                popupMenu.inflate(R.menu.menu_library_product_actions);
                // This menu is built from the full product actions menu rather than the in-process
                // one; the listener receives the current product and enrollment.
                popupMenu.setOnMenuItemClickListener(new LibraryCourseActionsMenuOnClickListener(LibraryCourseActivity.this, product, enrollment));
                popupMenu.show();
            }
        });

        final RelativeLayout pricingSection = (RelativeLayout) collapsingToolbarLayout.findViewById(R.id.pricing_section);
        // Hiding pricing before the height recompute keeps its height out of the header size.
        pricingSection.setVisibility(View.GONE);
        setCollapsingToolbarHeight();

        startTime = System.currentTimeMillis();
        sendScreenViewAnalytics();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        super.overridePendingTransition(R.anim.slide_out__start, R.anim.slide_out__end);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers listen only while the screen is resumed, so replies that arrive while it is
        // paused are not handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(addToLibraryBroadcastReceiver, new IntentFilter(ADD_TO_LIBRARY_INTENT));
        LocalBroadcastManager.getInstance(this).registerReceiver(getEnrollDetailsBroadcastReceiver, new IntentFilter(GET_ENROLL_DETAILS));
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadBroadcastReceiver, new IntentFilter(INSTALL_COMPLETE));
        // Each resume reloads the course details. The task is tracked so onDestroy can cancel it.
        GetCourseDetails getCourseDetailsTask = new GetCourseDetails(productId);
        asyncTasks.add(getCourseDetailsTask);
        getCourseDetailsTask.execute();
        Log.d("MEASURE", "Start: " + new Date().toString());
        // Shows contact details changed by the email or phone screens while the payment menu was
        // open.
        if(bottomMenu != null && bottomMenu.isShowing()) { // refresh contact details in the open payment menu
            TextView usrEmail = (TextView) bottomMenu.findViewById(R.id.usr_email);
            usrEmail.setText(Html.fromHtml(userInfo.getEmail()));

            TextView usrPhone = (TextView) bottomMenu.findViewById(R.id.usr_phone);
            usrPhone.setText(Html.fromHtml(userInfo.getPhoneNumber()));
        }
    }

    /**
     * Sent from both onPause and onDestroy. Resetting startTime to 0 makes the second call skip
     * unless a view was populated again in between.
     */
    protected void sendScreenDestroyAnalytics() {
        if( getApplication() != null && isEnrolledView && courseDetailsEnrolled != null && product != null && startTime != 0l) {
            String sectionName = courseDetailsEnrolled.onRequestScrollInteractions();
            // The label is the product label, the section reported by the enrolled fragment, and
            // whole seconds. For example, 42,900 ms elapsed gives ".../Intro/TIME_42s".
            String label = WeltebexLibraryUtil.getProductAnalyticsLabel(product) + "/" + sectionName + "/TIME_" + Integer.toString((int)(System.currentTimeMillis() - startTime)/1000) + "s";

            GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getApplication(), "course_enrolled", "screendestroy", label);
        }

        startTime = 0l;
    }

    protected void sendScreenViewAnalytics() {
        if(getApplication()==null || product == null)
            return;

        String label = WeltebexLibraryUtil.getProductAnalyticsLabel(product);
        // The category follows the view last built: enrolled or unenrolled.
        String category = isEnrolledView?"course_enrolled" : "course_unenrolled";

        GoogleAnalyticsHelper.sendView((WeltebexApplication) getApplication(), category + "/" + label);
    }

    @Override
    public void onPause() {
        // Analytics go out before the receivers are dropped.
        sendScreenDestroyAnalytics();
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addToLibraryBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getEnrollDetailsBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        // Cancelling asks each task to stop. onPostExecute also checks isCancelled, so a cancelled
        // load never touches the views.
        sendScreenDestroyAnalytics();
        for(AsyncTask<Void, Void, Void> asyncTask: asyncTasks) {
            asyncTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Sends the add-to-library request. It first checks app version and free storage, and either
     * failing check stops here without a request.
     */
    private void startAddToLibraryService(String paymethod) {
        // A product that needs a newer app opens the upgrade screen with the course name in the
        // message.
        if(!isVersionCompatible()) {
            Intent intent = new Intent(this, UpdateWeltebexActivity.class);
            intent.putExtra("upgrade_message", "To install and use <b>" + product.getProductTitle() + "</b>, please upgrade to the latest version of Coursely. Upgrading is quick and easy!");
            startActivity(intent);
            return;
        }

        if(!isStorageSufficent()) {
            return;
        }

        Intent intent = new Intent(this, LibraryUpdateService.class);
        // The path carries the product id, and the reply comes back as ADD_TO_LIBRARY_INTENT.
        intent.putExtra("uri", "/content/mylibrary/" + productId + "/add");
        intent.putExtra("intentName", ADD_TO_LIBRARY_INTENT);
        int method = 1;
        intent.putExtra("method", method);
        Bundle params = new Bundle();
        // Parameters travel as two parallel lists: names[i] pairs with values[i], so the SKU goes
        // with skuid and the pay method, possibly empty, with pay_method.
        String[] listNames = {"skuid", "pay_method"};
        String[] values = {product.getSKU(), paymethod};
        params.putStringArrayList("names", new ArrayList<>(Arrays.asList(listNames)));
        params.putStringArrayList("values", new ArrayList<>(Arrays.asList(values)));
        intent.putExtra("params", params);
        // The echo bundle exists only when a pay method is given, and the add receiver reads it
        // only for incomplete enrollments.
        if(!StringUtil.isEmpty(paymethod)) {
            Bundle echoBundle = new Bundle();
            echoBundle.putString("pay_method", paymethod);
            intent.putExtra("echo_bundle", echoBundle);

            // Pay at college keeps the price button visible, because the receiver then shows the
            // in-progress view.
            if(!PAY_METHOD_PAY_AT_COLLEGE.equals(paymethod)) {
                productLoading.setVisibility(View.VISIBLE);
                coursePriceTextView.setVisibility(View.GONE);
            }
        } else {
            // A free or install request shows the spinner and a toast before the service starts.
            productLoading.setVisibility(View.VISIBLE);
            coursePriceTextView.setVisibility(View.GONE);
            Toast.makeText(LibraryCourseActivity.this, "Download has started. Once downloaded and installed, " + product.getProductTitle() + " will be available in 'My Library'.", Toast.LENGTH_LONG).show();
        }
        startService(intent);
    }

    /**
     * A missing or unparsable version requirement counts as 0, meaning no limit.
     */
    private boolean isVersionCompatible() {
        Integer productVersionCompatibilty = 0;
        try {
            if(product.getVersionCompatibility() != null)
                productVersionCompatibilty = Integer.parseInt(product.getVersionCompatibility());
        } catch (Exception e) {
        }

        int appVersionCode = 48; // app version code
        // Only a positive requirement above the app's code blocks installs; for example, a
        // requirement of "52" against 48 returns false.
        if(productVersionCompatibilty > 0 && appVersionCode < productVersionCompatibilty) {
            return false;
        }
        return true;
    }

    /**
     * Both internal and external storage must have at least 52,428,800 bytes free. Otherwise an
     * analytics event and a dialog naming the course appear, and false is returned.
     */
    private boolean isStorageSufficent() {
        long availableInternalMemory = WeltebexUtils.getAvailableInternalMemory();
        long availableExternalMemory = WeltebexUtils.getAvailableExternalMemory();

        if(availableInternalMemory < MINIMUM_MEMORY_REQUIRED_BYTES || availableExternalMemory < MINIMUM_MEMORY_REQUIRED_BYTES) {
            GoogleAnalyticsHelper.sendEvent((WeltebexApplication)getApplication(), "course_unenrolled", "insufficient_storage");
            final AlertDialog err = new AlertDialog.Builder(this).create();
            err.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    err.dismiss();
                }
            });
            err.setMessage(Html.fromHtml("There is not enough storage available on your phone to install <b>" + product.getProductTitle() + "</b>. Please make sure you have enough storage and try again."));
            err.setTitle("Insufficient Storage Space");
            err.show();
            return false;
        }
        return true;
    }

    /**
     * Writes a mixed list of products, enrollments, milestones and packs through the database
     * helper on a background thread. Nothing is done on completion.
     */
    private class SaveLibraryObjects extends AsyncTask<Void, Void, Void> {

        ArrayList<Object> objects;

        public SaveLibraryObjects(ArrayList<Object> objects) {
            this.objects = objects;
        }

        @Override
        protected Void doInBackground(Void... params) {
            WeltebexLibraryDatabaseHelper.saveLibraryObjects(objects);
            return null;
        }
    }

    /**
     * Loads the product and enrollment for the screen, preferring the local database and falling
     * back to the marketplace endpoint. It then picks the view on the main thread.
     */
    private class GetCourseDetails extends AsyncTask<Void, Void, Void> {
        int productId;
        LibraryProduct loadedProduct;
        LibraryEnrollment startEnrollment;
        LibraryEnrollment loadedEnrollment;
        boolean enrollmentLoaded = false;

        public GetCourseDetails(int productId)
        {
            this.productId = productId;
        }

        @Override
        protected void onPreExecute() {
            Log.d("MEASURE", "Pre: " + new Date().toString());
            // Snapshot of the enrollment at start, compared in onPostExecute.
            startEnrollment = enrollment;
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("MEASURE", "Background begin: " + new Date().toString());
            // This runs off the main thread and keeps what it loads in the task. onPostExecute
            // sets the activity's product and enrollment fields on the main thread.
            LibraryProduct product = WeltebexLibraryDatabaseHelper.getProduct(productId);

            if(product != null) {
                // With a cached product the field is kept and the database copy is overwritten by
                // it. Either way the stored enrollment is read.
                if(LibraryCourseActivity.this.product == null) // not loaded from cache
                    loadedProduct = product;
                else
                    WeltebexLibraryDatabaseHelper.saveLibraryProduct(LibraryCourseActivity.this.product); // update the local db with the cached product

                loadedEnrollment = WeltebexLibraryDatabaseHelper.getEnrollment(productId);
                enrollmentLoaded = true;
            }
            else
            {
                try {
                    WeltebexServiceHandler libraryServiceHandler = new WeltebexServiceHandler();
                    // Reached only when the product is not in the database. No enrollment is read
                    // on this path, so enrollmentLoaded stays false and the current enrollment is
                    // kept.
                    String url = getString(R.string.LIBRARY_API_ENDPOINT) + "content/marketplace/item/" + String.valueOf(productId);
                    String response = WeltebexServiceHandler.execute(LibraryCourseActivity.this, url, 0, new HashMap<>());
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("product")) {
                        LibraryProduct product1 = LibraryProduct.parseFromJson(responseJson.getJSONObject("product"));
                        // Only a parsed product with a positive id is accepted. Any network or
                        // parse error leaves loadedProduct null, which onPostExecute treats as not
                        // found.
                        if(product1 != null && product1.getId() > 0 )
                            loadedProduct = product1;
                    }
                }catch (Exception ex) {
                    //Ignore. Goto Back
                }

            }
            Log.d("MEASURE", "Background end: " + new Date().toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            Log.d("MEASURE", "Post: " + new Date().toString());
            // A task cancelled in onDestroy stops here without touching the views.
            if(isCancelled())
                return;

            if(loadedProduct != null)
                product = loadedProduct;
            // An enrollment set by a receiver while loading is newer than the database copy.
            if(enrollmentLoaded && enrollment == startEnrollment)
                enrollment = loadedEnrollment;

            // With no product from cache, database or network, the user is sent to the library tab
            // and the screen closes.
            if(product == null) { // product could not be loaded, go back to the library
                Intent homeActivity = new Intent(LibraryCourseActivity.this, HomeActivity.class);
                homeActivity.putExtra("tab", "library");
                startActivity(homeActivity);
                finish();
                return;
            }

            // Downloaded or section-level enrollments go to the enrolled view.
            if(enrollment != null && (enrollment.isDownloaded() || enrollment.isSectionLevelDownloadable()) ) {
                populateEnrolledView();
                return;
            }

            // An in-progress purchase is refreshed from the server with install=false. The
            // unenrolled view is drawn now and drawn again when the GET_ENROLL_DETAILS reply
            // arrives.
            if(enrollment != null && "InProgress".equals(enrollment.getStatus())) {
                Intent libraryUpdateService = new Intent(LibraryCourseActivity.this, LibraryUpdateService.class);
                libraryUpdateService.putExtra("uri", "/content/enrolls/" + enrollment.getId() + "/");
                libraryUpdateService.putExtra("intentName", GET_ENROLL_DETAILS);
                Bundle echoBundle = new Bundle();
                echoBundle.putBoolean("install", false);
                echoBundle.putInt("product_id", productId);
                libraryUpdateService.putExtra("echo_bundle", echoBundle);
                startService(libraryUpdateService);
            }
            // Every remaining state, including no enrollment, shows the unenrolled view.
            populateUnenrolledView(userInfo, productId, collapsingToolbarLayout);
        }
    }
}
