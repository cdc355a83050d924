/*
 * Shows the library marketplace as catalog sections of product badges and keeps the local library
 * database in step with what the server reports. Each onResume registers two local broadcast
 * receivers and starts LibraryUpdateService for the marketplace listing. The marketplace receiver
 * parses the catalogs into the shared catalogs field and saves the enrolled products on a
 * background task, whose onPostExecute calls populateView. populateView caches every product in
 * the activity. For products with an enrollment id but no local enrollment, it starts a second
 * request whose reply the enrollment receiver saves before rebuilding the view. Scroll depth and
 * visit time are tracked from resume or becoming visible until pause or becoming hidden, and are
 * reported once per visit.
 */
package org.weltebex.library.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.LibraryCourseActivity;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.dialogs.NeedHelpActivity;
import org.weltebex.library.models.LibraryCatalog;
import org.weltebex.library.models.LibraryEnrollment;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.library.util.WeltebexLibraryUtil;
import org.weltebex.permissions.WeltebexPermissionManager;
import org.weltebex.services.library.ILibraryUpdateServiceCaller;
import org.weltebex.services.library.LibraryUpdateService;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As an ILibraryUpdateServiceCaller, preHandleIntent does nothing and postHandleIntent
 * rebroadcasts a result under MARKETPLACE_INTENT, the action the marketplace receiver listens for.
 */
public class LibraryMarketplaceExploreFragment extends Fragment implements ILibraryUpdateServiceCaller {

    /**
     * Local broadcast action for the marketplace listing; it is also passed to the update service
     * as intentName, and LibraryMarketplaceFragment reuses it for its own request.
     */
    public static final String MARKETPLACE_INTENT = "marketplaceIntent";
    /**
     * Action for replies to the per-enrollment transaction requests started from populateView.
     */
    public static final String GET_ENROLL_TRANSACTION = "GET_ENROLL_TRANSACTION";
    LinearLayout marketplaceContainer;
    ScrollView explore_scrollview;
    /**
     * Catalogs from the latest marketplace broadcast; populateView iterates them, so they must be
     * set before any SaveLibraryObjects finishes.
     */
    List<LibraryCatalog> catalogs;
    private BroadcastReceiver marketplaceBroadcastReceiver;
    BroadcastReceiver getEnrollTransactionBroadcastReceiver;
    ProgressBar loading;
    LinearLayout comingSoonView;
    View setPreferencesButton;
    /**
     * Start of the current visit in milliseconds, set in onResume and when the fragment becomes
     * visible; sendDestroyEvent measures the visit length from it.
     */
    long startTime;
    /**
     * Largest vertical scroll offset seen; the listener only ever raises it, and nothing here
     * resets it between visits.
     */
    int MaxYScroll=0;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    /**
     * Set once the visit has been reported, so onPause and becoming hidden don't both send it;
     * cleared whenever a new visit starts.
     */
    boolean sentDestroyEvent=false;

    @Override
    public void preHandleIntent() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View viewroot = inflater.inflate(R.layout.library_marketplace_explore,
                container, false);

        marketplaceContainer = (LinearLayout) viewroot.findViewById(R.id.marketplace_courses_container);
        explore_scrollview = (ScrollView) viewroot.findViewById(R.id.explore_scrollview);
        // Receives the marketplace JSON array, parses it into catalogs and collects the products
        // with a positive enrollment id, then saves them off the main thread before the view is
        // drawn; on a parse error it only hides the spinner, leaving the container empty.
        marketplaceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String result = intent.getStringExtra("result");
                    JSONArray jarray = new JSONArray(result);
                    catalogs = LibraryCatalog.parseFromJson(jarray);
                    ArrayList<Object> lproducts = new ArrayList<Object>();
                    for (LibraryCatalog catalog : catalogs) {
                        for (LibraryProduct product : catalog.getProducts()) {
                            // Only enrolled products are stored; the others are drawn from
                            // catalogs but not saved.
                            if (product.getEnrollmentId() > 0) {
                                lproducts.add(product);
                            }
                        }
                    }
                    SaveLibraryObjects ex = new SaveLibraryObjects(lproducts);
                    // Kept in asyncTasks so onPause can cancel it.
                    asyncTasks.add(ex);
                    ex.execute();
                } catch (Exception e) {
                    Log.e("LibraryMarketplaceExplore", "Could not read marketplace catalogs", e);
                    loading.setVisibility(View.GONE);
                }
            }
        };

        // Receives one enrollment transaction, fetched by populateView for a product enrolled
        // remotely but missing locally; it parses the 'enrol' object, saves the enrollment (and
        // the product when needed), and a finished save rebuilds the view.
        getEnrollTransactionBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String result = intent.getStringExtra("result");
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject enrollJO = jsonObject.getJSONObject("enrol");
                    LibraryEnrollment enrolled = LibraryEnrollment.parseFromJson(enrollJO);
                    if (enrolled != null) {
                        ArrayList<Object> lproducts = new ArrayList<Object>();
                        LibraryProduct libproduct = WeltebexLibraryDatabaseHelper.getProduct(enrolled.getProductId());
                        // The product is already stored, so only the enrollment goes in the save
                        // list; this loaded product object gets the enrollment id but is not
                        // itself saved.
                        if (libproduct != null) {
                            libproduct.setEnrollmentId(enrolled.getId());
                            lproducts.add(enrolled);
                        } else {
                            // Otherwise it falls back to the product that populateView cached
                            // under 'product:<id>'; if that is missing too, nothing is saved.
                            String prodKey = "product:" + enrolled.getProductId();
                            LibraryProduct product = (LibraryProduct) ((WeltebexActivity) getActivity()).getFromCache(prodKey);
                            if (product != null) {
                                lproducts.add(product);
                                lproducts.add(enrolled);
                            }
                        }

                        // Skips the save and the rebuild when neither lookup found the product.
                        if(lproducts.size() > 0){
                            SaveLibraryObjects ex = new SaveLibraryObjects(lproducts);
                            asyncTasks.add(ex);
                            ex.execute();
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        comingSoonView = viewroot.findViewById(R.id.coming_soon);
        setPreferencesButton = viewroot.findViewById(R.id.set_preferences_button);

        Icon arrowIcon = (Icon) viewroot.findViewById(R.id.right_arrow_icon);
        Icon libIcon = (Icon) viewroot.findViewById(R.id.lib_icon);

        arrowIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
        libIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());

        // Opens the help form, preset to ask which library content the user wants, then logs the
        // click.
        setPreferencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), NeedHelpActivity.class);
                i.putExtra("helpCategory", "library");
                i.putExtra("helpDetail", "iWantMore");
                i.putExtra("helpTitle", "What would you like to see?");
                i.putExtra("helpMessage", "If there is something you would like to see in the Weltebex Library, let us know below.");
                i.putExtra("buttonActionTitle", "Save");
                i.putExtra("thanksTitle", "Thank You!");
                i.putExtra("thanksMessage", "Your message have been sent. Be on the lookout for new content in the library coming soon!");
                getActivity().startActivity(i);
                GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getActivity().getApplicationContext(), "core_library_explore", "product_click", "iWantMore", 0);
            }
        });

        loading = (ProgressBar) viewroot.findViewById(R.id.loading);
        LinearLayout no_internet = (LinearLayout) viewroot.findViewById(R.id.no_internet);
        // When offline, the no-internet panel replaces the spinner and the coming-soon panel;
        // onResume still registers the receivers and starts the request.
        if (!WeltebexServiceHandler.isOnline(getActivity())) {
            loading.setVisibility(View.GONE);
            comingSoonView.setVisibility(View.GONE);
            no_internet.setVisibility(View.VISIBLE);
        }

        // Records the deepest scroll position reached; it is attached in onResume and detached in
        // onPause, so it only counts while the fragment is resumed.
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                MaxYScroll = Math.max(explore_scrollview.getScrollY(), MaxYScroll);
            }
        };

        return viewroot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts timing the visit for the analytics event sent on pause.
        startTime = System.currentTimeMillis();
        boolean canWriteStorage =
                WeltebexPermissionManager.checkPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
        // When write access is missing, asks for both storage permissions with the library
        // rationale and the activity's REQUEST_STORAGE code.
        if (!canWriteStorage) {
            String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            WeltebexPermissionManager.requestPermission(getActivity(), null, permissions, R.string.library_rationale, WeltebexActivity.REQUEST_STORAGE);
        }
        // Both receivers are registered before the service is started, so a reply broadcast after
        // this point reaches them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(marketplaceBroadcastReceiver, new IntentFilter(MARKETPLACE_INTENT));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getEnrollTransactionBroadcastReceiver, new IntentFilter(GET_ENROLL_TRANSACTION));
        // Requests the marketplace listing and names MARKETPLACE_INTENT as the action for the
        // result, which marketplaceBroadcastReceiver handles.
        Intent i = new Intent(getActivity(), LibraryUpdateService.class);
        i.putExtra("uri", "/content/marketplace");
        i.putExtra("intentName", MARKETPLACE_INTENT);
        getActivity().startService(i);
        sentDestroyEvent=false;
        explore_scrollview.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    /**
     * Sends one screendestroy event per visit, labelled with the scroll depth from
     * getMaxScrollAnalyticsLabel plus the visit length in whole seconds; it is skipped when
     * detached or before the scroll view exists.
     */
    protected void sendDestroyEvent() {
        if(getActivity() != null && explore_scrollview != null && !sentDestroyEvent){
            String analyticsLabel = WeltebexLibraryUtil.getMaxScrollAnalyticsLabel(explore_scrollview, MaxYScroll);
            long visitDuration = (System.currentTimeMillis() - startTime);
            // The cast applies to the milliseconds before the division, so 65,400 ms gives 65 and
            // the label ends in '/TIME_65s'.
            int seconds = (int) visitDuration / 1000;

            String analyitcsLabelWithVisitDuration = analyticsLabel + "/TIME_" + Integer.toString(seconds) + "s";
            GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getActivity().getApplication(), "core_library_explore", "screendestroy", analyitcsLabelWithVisitDuration);
            sentDestroyEvent=true;
        }
    }

    @Override
    public void onPause() {
        sendDestroyEvent();
        // Undoes the listener and receiver registrations made in onResume, so each resume starts
        // from a clean set.
        explore_scrollview.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(marketplaceBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getEnrollTransactionBroadcastReceiver);
        // Cancels pending saves, so they do not rebuild the views of a paused fragment.
        for (AsyncTask<Void, Void, Void> asyncTask : asyncTasks) {
            asyncTask.cancel(true);
        }
        super.onPause();
    }

    /**
     * Every save task started by the receivers, kept so onPause can cancel them.
     */
    ArrayList<AsyncTask<Void, Void, Void>> asyncTasks = new ArrayList<AsyncTask<Void, Void, Void>>();
    /**
     * Writes a mixed list of products and enrollments to the library database in the background,
     * then redraws the marketplace on the main thread.
     */
    private class SaveLibraryObjects extends AsyncTask<Void, Void, Void> {

        ArrayList<Object> objects;

        public SaveLibraryObjects(ArrayList<Object> objects) {
            this.objects = objects;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            WeltebexLibraryDatabaseHelper.saveLibraryObjects(objects);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A task cancelled in onPause leaves the views untouched.
            if (isCancelled()) {
                return;
            }
            populateView();
            loading.setVisibility(View.GONE);
            comingSoonView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getActivity() == null) {
            return;
        }

        if (isVisibleToUser) {
            startTime = System.currentTimeMillis();
            GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), "core_library_explore");
            sentDestroyEvent=false;
        }else{
            sendDestroyEvent();
        }
    }

    @Override
    public void postHandleIntent(String result) {
        Intent intent = new Intent(MARKETPLACE_INTENT);
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Rebuilds the whole container from catalogs, with one section per catalog and one badge per
     * product, each numbered from 1 in order for click analytics; does nothing once the fragment
     * is detached.
     */
    private void populateView() {
        if(getActivity() != null){
            // Earlier badges are cleared because this runs after every save, including saves
            // triggered by enrollment replies.
            marketplaceContainer.removeAllViews();
            int catalogIndex = 0;
            for (LibraryCatalog catalog : catalogs) {
                catalogIndex++;
                View marketplace_category_section = View.inflate(getActivity(),
                        R.layout.library_marketplace_category_section, null);
                TextView marketplace_category_title = (TextView) marketplace_category_section.findViewById(R.id.marketplace_category_title);
                LinearLayout marketplace_coursebadge_container = (LinearLayout) marketplace_category_section.findViewById(R.id.marketplace_coursebadge_container);
                marketplace_category_title.setText(catalog.getName());
                int productIndex = 0;
                for (final LibraryProduct product : catalog.getProducts()) {
                    productIndex++;
                    String prodKey = "product:" + String.valueOf(product.getId());
                    (((WeltebexActivity) getActivity())).addToCache(prodKey, product);
                    View marketplace_coursebadge = View.inflate(getActivity(),
                            R.layout.library_marketplace_coursebadge, null);

                    TextView marketplace_course_title = (TextView) marketplace_coursebadge.findViewById(R.id.marketplace_course_title);
                    marketplace_course_title.setText(product.getProductTitle());
                    TextView marketplace_course_price = (TextView) marketplace_coursebadge.findViewById(R.id.marketplace_course_price);

                    TextView course_badge_rating = (TextView) marketplace_coursebadge.findViewById(R.id.course_badge_rating);
                    Icon rating_star = (Icon) marketplace_coursebadge.findViewById(R.id.rating_star);

                    // The rating is shown with one decimal, for example 4 as '4.0' and 3.5 as
                    // '3.5'; a zero or negative rating hides both the number and the star.
                    if (product.getRating() > 0) {
                        course_badge_rating.setVisibility(View.VISIBLE);
                        course_badge_rating.setText(MessageFormat.format("{0,number,0.0}", product.getRating()));
                        rating_star.setText(getActivity().getString(R.string.ic_star_full));
                        rating_star.setTypeface(IcomoonTypefaceHolder.getTypeface());
                        rating_star.setVisibility(View.VISIBLE);
                    } else {
                        course_badge_rating.setVisibility(View.GONE);
                        rating_star.setVisibility(View.GONE);
                    }

                    // A local enrollment that is still in progress shows 'Pending' and a
                    // downloaded one shows 'Installed'; any other case shows the price.
                    LibraryEnrollment enrolled = WeltebexLibraryDatabaseHelper.getEnrollment(product.getId());
                    if (enrolled != null && (enrolled.isInProgress() || enrolled.isDownloaded())) {
                        boolean isInProgress = enrolled.isInProgress();
                        if (isInProgress) {
                            marketplace_course_price.setText("Pending");
                        } else {
                            marketplace_course_price.setText("Installed");
                        }

                    } else {
                        // A price of 0 shows the free label; otherwise trailing zeros and then a
                        // bare dot are stripped and the currency symbol, if any, is prefixed, so
                        // 12.0 becomes '12.0', then '12.', then '12', then '$12' where the symbol
                        // is '$', while 12.5 stays '12.5'.
                        String price = new Double(product.getPrice()).toString();
                        if (!price.contains(".")) {
                            price = price.replaceAll("0*$", "").replaceAll("\\.$", "");
                        }
                        if (product.getPrice() == 0) {
                            marketplace_course_price.setText(R.string.library_course_price_free);
                        } else {
                            if (price.contains(".")) {
                                price = price.replaceAll("0*$", "").replaceAll("\\.$", "");
                            }

                            java.util.Currency currency = product.getCurrency();
                            if (currency != null) {
                                String symbol = currency.getSymbol();
                                price = symbol + price;
                            }
                            marketplace_course_price.setText(price);
                        }
                    }

                    //download enrollment if it does not exist locally
                    if (enrolled == null && product.getEnrollmentId() > 0) {
                        // The reply comes back under GET_ENROLL_TRANSACTION and is handled by
                        // getEnrollTransactionBroadcastReceiver, which saves it and redraws; the
                        // product id is sent along with it.
                        Intent i = new Intent(getActivity(), LibraryUpdateService.class);
                        i.putExtra("uri", "/content/enrolls/" + product.getEnrollmentId() + "/tr");
                        i.putExtra("intentName", GET_ENROLL_TRANSACTION);
                        i.putExtra("productId", product.getId());
                        getActivity().startService(i);
                    }

                    ImageView courseLogo = (ImageView) marketplace_coursebadge.findViewById(R.id.course_logo);
                    ((WeltebexActivity) getActivity()).loadImage(product.getProductImage(), courseLogo,
                            R.drawable.library_icon_blank_l_216, true, 300, null);
                    // Final copies of the 1-based positions for the click listener; the third
                    // badge of the second catalog is labelled '/PDI_2.3'.
                    final int finalCatalogIndex = catalogIndex;
                    final int finalProductIndex = productIndex;
                    // Logs a product_click, opens the course screen for this product id, then logs
                    // a grid_click labelled with the badge's position.
                    marketplace_coursebadge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String analyticsLabel = WeltebexLibraryUtil.getProductAnalyticsLabel(product);
                            GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getActivity().getApplication(), "core_library_explore", "product_click", analyticsLabel);
                            Intent i = new Intent(getActivity(), LibraryCourseActivity.class);
                            i.putExtra("product_id", product.getId());
                            getActivity().startActivity(i);
                            analyticsLabel = WeltebexLibraryUtil.getProductAnalyticsLabel(product) + "/PDI_" + finalCatalogIndex + "." + finalProductIndex;
                            GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) getActivity().getApplication(), "core_library_explore", "grid_click", analyticsLabel);
                        }
                    });
                    marketplace_coursebadge_container.addView(marketplace_coursebadge);
                }
                marketplaceContainer.addView(marketplace_category_section);
            }
        }
    }

}
