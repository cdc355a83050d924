/*
 * Runs one section of a course inside a tab of the parent LibraryCourseSectionFragment, showing
 * the section's current item as one LibraryRunningItemFragment per child item and driving the
 * footer's back and next buttons. onResume registers two local broadcast receivers and starts
 * GetLibraryItem("current"), which reloads the section, its milestone and the current item from
 * the local database on a background thread; its onPostExecute may ask LibraryUpdateService to
 * fetch the item's or section's link, and then calls loadFragment to rebuild the children. A fetch
 * reply reaches fetchResultsBroadcastReceiver, which turns it into items, stores them with
 * SaveFetchedContent and reloads. Finishing the section runs SaveSection, whose submission reply
 * reaches sectionUpdateBroadcastReceiver. The fields section, currentItem, currentItemChildren and
 * childFragments are shared by all of these, so onCreateView must have run before any loadFragment
 * call.
 */
package org.weltebex.library.running;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.library.fragments.LibraryCourseSectionFragment;
import org.weltebex.library.models.LibraryItem;
import org.weltebex.library.models.LibraryMilestone;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.library.util.WeltebexLibraryUtil;
import org.weltebex.services.library.LibraryUpdateService;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.ICountdownTimer;
import org.weltebex.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LcBottomBarFragmentInterface so the parent can route bottom-bar events (back, next,
 * header, navigation) to whichever tab fragment it currently holds as fragmentCommunicator.
 */
public class LcSectionFragment extends Fragment implements LcBottomBarFragmentInterface {
    /**
     * The same string is passed as intentName to LibraryUpdateService for link fetches and is used
     * as the IntentFilter action for fetchResultsBroadcastReceiver in onResume.
     */
    public static final String FETCH_RESULTS_INTENT = "FETCH_RESULTS";
    /**
     * Passed as intentName only by SaveSection requests that submit responses, and registered in
     * onResume as the action of sectionUpdateBroadcastReceiver.
     */
    public static final String MILESTONE_SUBMISSION_INTENT = "MILESTONE_SUBMISSION";
    /**
     * Created and shown by SaveSection when a submission is needed; dismissed by
     * sectionUpdateBroadcastReceiver, by SaveSection.onPostExecute or by the next loadFragment,
     * whichever runs first.
     */
    ProgressDialog pDialog;
    LinearLayout mainLayout;
    TextView sectionInformationHeader;
    LinearLayout bottom_action_bar;
    TextView footerBack;
    TextView footerNext;
    TextView footerTitle;
    TextView footerActionButton;
    /**
     * Reloaded from the database by sectionId on every GetLibraryItem and SaveSection run, so
     * in-memory changes to it last only until the next reload.
     */
    LibraryItem section;
    /**
     * The item of the section now shown; null when the section is shown only through fetched link
     * content, or when the section has run out of items.
     */
    LibraryItem currentItem;
    /**
     * Items to render as child fragments; GetLibraryItem rebuilds it on its background thread,
     * SaveFetchedContent and the exercise report case replace it on the UI thread, and
     * loadFragment reads it.
     */
    List<LibraryItem> currentItemChildren = new ArrayList<LibraryItem>();
    /**
     * Holds exactly the fragments loadFragment created for currentItemChildren; it is asked for
     * allowNextButton and for each child's response JSON when answers are saved.
     */
    List<LibraryRunningItemFragment> childFragments = new ArrayList<LibraryRunningItemFragment>();
    protected FragmentManager fragmentManager;
    /**
     * Set by newInstance or setData; onCreateView reads only section_id and section_name back from
     * the arguments, so these two keep their field values.
     */
    protected int tabPosition;
    protected int tabCount;
    String itemId;
    String sectionId;
    String sectionName;
    LibraryMilestone milestone;
    LcBottomBarActivityInterface activityCommunicator;
    LibraryProduct product;
    ScrollView mainLayoutScrollview;
    /**
     * Set to this in onAttach and handed to the parent in tabChange when this tab becomes the
     * current one.
     */
    protected LcBottomBarFragmentInterface bbInterface;
    int currentChildFragmentPosition;
    BroadcastReceiver fetchResultsBroadcastReceiver;
    BroadcastReceiver sectionUpdateBroadcastReceiver;
    protected static final String SCREEN_NAME = "course_feed";
    /**
     * Each AsyncTask started here is added so onDestroy can cancel all of them at once; entries
     * stay in the list after a task finishes.
     */
    List<AsyncTask<?, ?, ?>> asyncTasks = new ArrayList<>();
    /**
     * Largest scrollY seen since the last loadFragment; reset to 0 there and reported with the
     * screendestroy analytics event.
     */
    int MaxYScroll = 0;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    /**
     * Time in milliseconds when the current content was shown; while it is still 0, loadFragment
     * skips the screendestroy event because nothing was shown before.
     */
    long startTime = 0;

    ICountdownTimer timer;

    /**
     * Root view from inflateView; loadFragment looks up the scroll view and the child container
     * inside it, so it must not run before onCreateView.
     */
    View view;

    public LcSectionFragment() {
    }

    /**
     * Chooses LcExamFragment when the item's type is "Section" and its present_as property is
     * "Exam", e.g. a Section with present_as "Teaching" gets a plain LcSectionFragment. Only tab
     * position, tab count, section id and section name go into the arguments Bundle; product,
     * currentItem and timer are set as plain fields, so a fragment the system recreates from its
     * arguments does not get them back.
     */
    public static LcSectionFragment newInstance(int tab_position, int tab_count, LibraryItem item, ICountdownTimer timer, LibraryProduct product) {
        LcSectionFragment frag;
        if ("Section".equals(item.getItemType()) && "Exam".equals(item.getProperties().get("present_as"))) {
            frag = new LcExamFragment();
        } else {
            frag = new LcSectionFragment();
        }
        Bundle args = new Bundle();
        frag.tabPosition = tab_position;
        frag.tabCount = tab_count;
        frag.product = product;
        args.putInt("tabPosition", tab_position);
        args.putInt("tabCount", tab_count);
        args.putString("section_id", item.getId());
        args.putString("section_name", item.getItemName());
        frag.setArguments(args);
        frag.currentItem = item;
        frag.timer = timer;
        return frag;
    }

    /**
     * Reassigns the item and tab fields on an existing instance without touching the arguments, so
     * onCreateView still takes sectionId and sectionName from the original Bundle.
     */
    public void setData(LibraryItem item, int tab_count, int tab_position) {
        this.currentItem = item;
        this.tabCount = tab_count;
        this.tabPosition = tab_position;
    }

    @Override
    public boolean onBackPressed() {
        return (new BackPressImpl(this)).onBackPressed();
    }

    /**
     * Only the fragment whose own tabPosition equals the target acts; the other tabs ignore the
     * request.
     */
    @Override
    public void requestNavigateTab(int targetTabPosition, int position) {
        if (targetTabPosition == tabPosition) {
            activityCommunicator.navigateToScreen(position);
        }
    }

    /**
     * When this fragment's tab becomes current it installs bbInterface as the parent's
     * fragmentCommunicator, so later bottom-bar calls reach this tab; the cast requires the parent
     * to be a LibraryCourseSectionFragment.
     */
    @Override
    public void tabChange(int newTabPosition, String direction) {
        Log.i("BB","tabChange:"+newTabPosition);
        Log.i("BB","tabPosition:"+tabPosition);
        if (newTabPosition == tabPosition) {
            Log.i("BB","set Interface 1:"+tabPosition);
            ((LibraryCourseSectionFragment) getParentFragment()).fragmentCommunicator = this.bbInterface;
        }
    }

    /**
     * Uses INVISIBLE rather than GONE so the button keeps its place in the footer; does nothing
     * until onCreateView has found the view.
     */
    @Override
    public void showNextButton() {
        if (footerNext != null) {
            if (allowNextButton()) {
                footerNext.setVisibility(View.VISIBLE);
            } else {
                footerNext.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void showHeader(CharSequence title, int color) {
        if (this.sectionInformationHeader != null) {
            sectionInformationHeader.setVisibility(View.VISIBLE);
            sectionInformationHeader.setTextColor(color);
            sectionInformationHeader.setText(title);
        }
    }

    /**
     * The action string becomes GetLibraryItem's whichItem: "next", "previous", "review" and
     * "current" are modes, and any other value is looked up as an item id.
     */
    @Override
    public void navigateToItem(String action) {
        GetLibraryItem getLibraryItem = new GetLibraryItem(action);
        this.asyncTasks.add(getLibraryItem);
        getLibraryItem.execute();
    }

    /**
     * The parent fragment must implement LcBottomBarActivityInterface; if its current tab is this
     * one, this fragment registers itself right away instead of waiting for tabChange.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activityCommunicator = (LcBottomBarActivityInterface) (getParentFragment());
        if (activityCommunicator.getCurrentTabPosition() == tabPosition) {
            Log.i("BB","set Interface 2:"+tabPosition);
            ((LibraryCourseSectionFragment) getParentFragment()).fragmentCommunicator = this;
        }
        bbInterface = this;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // Handles the reply to a SaveSection submission, and only when the echoed section id
        // matches the loaded section. For a completed exercise it replaces the children with one
        // synthetic "Report" item carrying the section's id and original type and reloads so the
        // results show in this tab; in every other case it marks the tab completed and then either
        // finishes the level or moves to the next screen, as the echoed finish_level flag says.
        sectionUpdateBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = intent.getStringExtra("result");
                Bundle echoBundle = intent.getBundleExtra("echo_bundle");
                // The echo bundle is the one SaveSection attached; missing flags read as false.
                Boolean finishLevel = echoBundle.getBoolean("finish_level", false);
                Boolean complete = echoBundle.getBoolean("section_complete", false);
                String section_id = echoBundle.getString("section_id", "");
                if (section != null && section_id.equals(section.getId())) {
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();
                    // isExercise also requires the current item to be a Question, so other
                    // exercise items advance instead of showing a report.
                    if (complete && isExercise()) {
                        LibraryItem report = new LibraryItem();
                        report.setId(section.getId());
                        report.setItemType("Report");
                        report.getProperties().put("original_type", section.getItemType());
                        report.getProperties().put("original_id", section.getId());
                        currentItemChildren.clear();
                        currentItemChildren.add(report);
                        loadFragment();
                    } else {
                        activityCommunicator.setTabAsCompleted(tabPosition);
                        if (finishLevel) {
                            activityCommunicator.finishLevel();
                        } else
                            activityCommunicator.navigateNextScreen(true, null);
                    }
                }
            }
        };

        // Handles the reply to a link GET started by GetLibraryItem or by its own retry; the
        // result string is parsed as a JSON array, then as an object whose array values are taken,
        // and otherwise used as raw text.
        fetchResultsBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = intent.getStringExtra("result");
                final Bundle echoBundle = intent.getBundleExtra("echo_bundle");
                JSONArray array = null;
                String section_id = echoBundle.getString("section_id", "");
                String item_id = echoBundle.getString("item_id");
                boolean is_json_array = false;
                boolean hasRetriedAlready = echoBundle.getBoolean("retry", false);
                try {
                    array = new JSONArray(result);
                    is_json_array = true;
                } catch (Exception e) {
                    // A JSON object is accepted when every one of its values is an array; the last one is used
                    try {
                        JSONObject object = new JSONObject(result);
                        Iterator<String> keys = object.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            array = object.getJSONArray(key);
                        }
                        is_json_array = true;
                    } catch (Exception d) {
                    }
                }
                // GetLibraryItem echoes the section id as item_id when it fetched the section's
                // own link, and the current item's id otherwise; e.g. section_id "s1" with item_id
                // "s1" is a section fetch, while item_id "i7" is an item fetch.
                boolean isSectionFetch = (section_id != null && item_id != null && section_id.equals(item_id));
                if (section != null && section_id != null && section_id.equals(section.getId())) {
                    // An empty reply is acted on only while the target still has no fetched
                    // content, meaning no children, or only the current item itself as a
                    // placeholder child; the first such reply schedules one retry and a second
                    // one, marked by the retry flag, shows a dialog. Either way nothing is saved
                    // or shown.
                    if (StringUtil.isEmpty(result)) {
                        if ((isSectionFetch && section.getProperties().get("link") != null && currentItemChildren.size() == 0)
                                ||
                                (!isSectionFetch && currentItem.getProperties().get("link") != null && (currentItemChildren.size() == 0 || (currentItemChildren.size() == 1 && currentItemChildren.get(0).equals(currentItem))))) {
                            if (sectionInformationHeader != null && getActivity() != null) {
                                if (!hasRetriedAlready) {
                                    final Handler handler = new Handler();
                                    // The runnable is run once directly: that first call only
                                    // schedules itself 5000 ms later, and the second call sends
                                    // the retry, so exactly one repeat request goes out about five
                                    // seconds after the empty reply.
                                    final Runnable runnable = new Runnable() {
                                        private boolean waited = false;

                                        @Override
                                        public void run() {
                                            try {
                                                if (!waited) {
                                                    handler.postDelayed(this, 5000);
                                                    waited = true;
                                                } else {
                                                    handler.removeCallbacks(this);
                                                    // Uses the current item's link unless currentItem is
                                                    // null, then the section's; ":id" becomes the
                                                    // enrollment id and ":mid" the milestone id, e.g.
                                                    // "r/:id/m/:mid" with enrollment 12 and milestone 34
                                                    // gives "r/12/m/34". Any exception here, such as no
                                                    // loaded milestone, is printed and no retry is sent.
                                                    String action = (currentItem == null) ? section.getProperties().get("link").replace(":id", String.valueOf(milestone.getEnrollmentId())).replace(":mid", String.valueOf(milestone.getId())) : currentItem.getProperties().get("link").replace(":id", String.valueOf(milestone.getEnrollmentId())).replace(":mid", String.valueOf(milestone.getId()));
                                                    Intent fetchIntent = new Intent(getActivity(), LibraryUpdateService.class);
                                                    fetchIntent.putExtra("intentName", FETCH_RESULTS_INTENT);
                                                    fetchIntent.putExtra("uri", action);
                                                    fetchIntent.putExtra("method", WeltebexServiceHandler.GET);
                                                    // The reused echo bundle now carries retry=true, so
                                                    // an empty answer to this request goes to the dialog
                                                    // branch instead of retrying again.
                                                    echoBundle.putBoolean("retry", true);
                                                    fetchIntent.putExtra("echo_bundle", echoBundle);
                                                    getActivity().startService(fetchIntent);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    runnable.run();
                                } else {
                                    // Second empty reply: the dialog's OK button dismisses it and
                                    // finishes the hosting activity, leaving the course screen.
                                    final AlertDialog err = new AlertDialog.Builder(getActivity()).create();
                                    err.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            err.dismiss();
                                            getActivity().finish();
                                        }
                                    });
                                    err.setTitle("Getting Your Results...");
                                    err.setMessage("Your report is currently processing! Your results will be available shortly. Check back soon.");
                                    err.show();
                                }
                            }
                        }
                        return;
                    }
                    // A reply that is not an array becomes one Text item holding the raw result as
                    // HTML; its id is the parent id followed by the link, e.g. section "s1" with
                    // link "/report" gives "s1/report", so refetching the same link yields the
                    // same id.
                    List<LibraryItem> fetchedItems = new ArrayList<LibraryItem>();
                    if (!is_json_array) {
                        try {
                            LibraryItem item = new LibraryItem();
                            if (isSectionFetch) {
                                item.setId(section.getId() + section.getProperties().get("link"));
                                item.setParentType(section.getItemType());
                                item.setParentId(section.getId());
                            } else {
                                item.setId(currentItem.getId() + currentItem.getProperties().get("link"));
                                item.setParentType(currentItem.getItemType());
                                item.setParentId(currentItem.getId());
                            }
                            item.getProperties().put("value", result);
                            item.getProperties().put("format", "text/html");
                            item.setItemType("Text");
                            item.setItemContentType("Text");
                            // The "fetched" property is what GetLibraryItem filters on when it
                            // later lists a linked parent's children from the database.
                            item.getProperties().put("fetched", "true");
                            item.getProperties().put("value", result);
                            fetchedItems.add(item);
                        } catch (Exception e) {
                            Log.e("test", "test");
                        }
                    } else {
                        try {
                            // Each array element becomes a Hyperlink item whose id is the parent
                            // id plus its Title, so two entries with the same Title share one id.
                            // "Type" is preferred over "Type_". An element without Title throws
                            // and stops the loop, but items built before it are still saved.
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject jsonoutputObject = array.getJSONObject(j);
                                LibraryItem item = new LibraryItem();
                                if (isSectionFetch) {
                                    item.setId(section.getId() + jsonoutputObject.getString("Title"));
                                    item.setParentType(section.getItemType());
                                    item.setParentId(section.getId());
                                } else {
                                    item.setId(currentItem.getId() + jsonoutputObject.getString("Title"));
                                    item.setParentType(currentItem.getItemType());
                                    item.setParentId(currentItem.getId());
                                }
                                item.setItemName(jsonoutputObject.getString("Title"));
                                item.getProperties().put("fetched", "true");
                                item.setItemType("Hyperlink");
                                item.setItemContentType("Hyperlink");
                                if (jsonoutputObject.has("Type")) {
                                    item.getProperties().put("type", jsonoutputObject.getString("Type"));
                                } else if (jsonoutputObject.has("Type_")) {
                                    item.getProperties().put("type", jsonoutputObject.getString("Type_"));
                                }
                                if (jsonoutputObject.has("Source")) {
                                    item.getProperties().put("source", jsonoutputObject.getString("Source"));
                                }
                                if (jsonoutputObject.has("Author")) {
                                    item.getProperties().put("author", jsonoutputObject.getString("Author"));
                                }
                                if (jsonoutputObject.has("Link")) {
                                    item.getProperties().put("Link", jsonoutputObject.getString("Link"));
                                }
                                if (jsonoutputObject.has("EmbedVideo")) {
                                    item.getProperties().put("EmbedVideo", jsonoutputObject.getString("EmbedVideo"));
                                }
                                fetchedItems.add(item);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Stored in the background; SaveFetchedContent then shows them by replacing
                    // the children and calling loadFragment.
                    SaveFetchedContent saveFetchedContent = new SaveFetchedContent(fetchedItems);
                    asyncTasks.add(saveFetchedContent);
                    saveFetchedContent.execute();
                }
            }
        };

        // Child fragments for the items are added through this manager into the
        // fragment_mainLayout container.
        fragmentManager = getChildFragmentManager();
        currentChildFragmentPosition = 0;
        Log.i("BB","onCreateView tabPosition "+tabPosition);
        // Every later database reload of the section uses this id from the arguments.
        sectionId = getArguments().getString("section_id");
        sectionName = getArguments().getString("section_name");

        // inflateView may be overridden; loadFragment needs the scrollview_mainLayout and
        // fragment_mainLayout ids in whatever it returns, while the header and footer views are
        // checked for null before most uses.
        view = inflateView(inflater, container);
        sectionInformationHeader = (TextView) view.findViewById(R.id.section_information_header);
        bottom_action_bar = (LinearLayout) view.findViewById(R.id.bottom_action_bar);
        footerBack = (TextView) view.findViewById(R.id.footer_back);
        footerNext = (TextView) view.findViewById(R.id.footer_next);
        footerTitle = (TextView) view.findViewById(R.id.footer_title);
        footerActionButton = (TextView) view.findViewById(R.id.footer_action_button);
        return view;
    }

    /**
     * Replaces the footer's position text with a clickable action button; requires onCreateView to
     * have found both views.
     */
    public void showBottomBarActionButton(String title, View.OnClickListener l) {
        footerTitle.setVisibility(View.GONE);
        footerActionButton.setVisibility(View.VISIBLE);
        footerActionButton.setText(title);
        footerActionButton.setOnClickListener(l);
    }

    public void hideBottomBarActionButton() {
        footerTitle.setVisibility(View.VISIBLE);
        footerActionButton.setVisibility(View.GONE);
        footerActionButton.setOnClickListener(null);
    }

    /**
     * These checks read present_as from the loaded section, so they need section to be non-null.
     */
    protected boolean isTeaching() {
        return "Teaching".equalsIgnoreCase(section.getProperties().get("present_as"));
    }

    protected boolean isEvaluation() {
        return "Exam".equalsIgnoreCase(section.getProperties().get("present_as"));
    }

    /**
     * currentItem is read only when present_as is "exercise"; it must then be non-null and of type
     * Question.
     */
    protected boolean isExercise() {
        return "exercise".equalsIgnoreCase(section.getProperties().get("present_as")) && "Question".equalsIgnoreCase(currentItem.getItemType());
    }

    /**
     * An exercise item is in review once its stored response JSON parses to an object with at
     * least one key, e.g. "{}" is not review but {"q1":"a"} is; unparsable JSON is not review. An
     * exam is in review once the section's status is "Complete" or the section is itself a Report.
     */
    public boolean isReviewMode() {
        if (isExercise() && currentItem != null && !StringUtil.isEmpty(currentItem.getResponseJson())) {
            try {
                JSONObject json = new JSONObject(currentItem.getResponseJson());
                if (json.length() > 0) {
                    return true;
                }
            } catch (Exception e) {
            }
        } else if (isEvaluation() && currentItem != null && ((section != null && "Complete".equals(section.getStatus())) || "Report".equals(section.getItemType())))
            return true;
        return false;
    }

    /**
     * In review mode next is always allowed; otherwise every child fragment must allow it, and
     * with no children the result stays true.
     */
    protected boolean allowNextButton() {
        boolean allowNext = true;
        if (!isReviewMode()) {
            for (LibraryRunningItemFragment stack : childFragments) {
                allowNext &= stack.allowNextButton();
            }
        }
        return allowNext;
    }

    /**
     * Sets up the footer for the content loadFragment just built; it runs after the children are
     * added, so allowNextButton sees the new childFragments.
     */
    protected void renderFragmentInTab() {
        setupViews();
        String tabCallerAction = ((LibraryCourseSectionFragment) getParentFragment()).getTabCallerAction();
        // On the first tab the back button is hidden when there is no item or the item has no
        // previous sibling, since there is nothing to go back to.
        if (footerBack != null) {
            if (currentItem == null && tabPosition == 0)
                footerBack.setVisibility(View.INVISIBLE);
            else if (tabPosition == 0 && currentItem != null && currentItem.getPreviousSiblingId() == null)
                footerBack.setVisibility(View.INVISIBLE);
            else
                footerBack.setVisibility(View.VISIBLE);
            footerBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back goes to the previous sibling item within the section when there is one,
                    // and otherwise to the previous tab.
                    if (currentItem == null && tabPosition > 0)
                        activityCommunicator.navigateBackScreen(true, null);
                    else if (currentItem.getPreviousSiblingId() != null) {
                        GetLibraryItem getLibraryItem = new GetLibraryItem("previous");
                        asyncTasks.add(getLibraryItem);
                        getLibraryItem.execute();
                    } else if (tabPosition > 0)
                        activityCommunicator.navigateBackScreen(true, currentItem.getPreviousSiblingId());
                    else
                        footerBack.setVisibility(View.INVISIBLE);
                }
            });
        }

        if (footerNext != null) {
            // Label choice: "SUBMIT" for an exercise not yet answered; on the last tab "DONE" when
            // there is no next sibling; otherwise "NEXT". E.g. tabCount 3, tabPosition 2 and no
            // next sibling gives "DONE".
            if (currentItem != null && isExercise() && !isReviewMode()) {
                footerNext.setText("SUBMIT");
            } else if (tabPosition == tabCount - 1) {
                if (currentItem == null || StringUtil.isEmpty(currentItem.getNextSiblingId()))
                    footerNext.setText("DONE");
                else
                    footerNext.setText("NEXT");
            } else {
                footerNext.setText("NEXT");
            }

            // Only hides the button; making it visible again is left to showNextButton, which
            // children can call once their input allows it.
            if (!allowNextButton()) {
                footerNext.setVisibility(View.INVISIBLE);
            }

            footerNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submitting an exercise runs "review", which stores the children's answers on
                    // the same item and reloads it; with answers stored, isReviewMode then turns
                    // true.
                    if (currentItem != null && isExercise() && !isReviewMode()) {
                        GetLibraryItem getLibraryItem = new GetLibraryItem("review");
                        asyncTasks.add(getLibraryItem);
                        getLibraryItem.execute();
                    } else {
                        // Without a current item there is nothing to save, so next moves to the
                        // following tab, or ends the level on the last tab.
                        if (currentItem == null) {
                            if (tabPosition < (tabCount - 1))
                                activityCommunicator.navigateNextScreen(true, null);
                            else
                                activityCommunicator.finishLevel();
                        } else if (currentItem.getNextSiblingId() != null) {
                            // Stores the shown answers and moves to the next sibling item in the
                            // background.
                            GetLibraryItem getLibraryItem = new GetLibraryItem("next");
                            asyncTasks.add(getLibraryItem);
                            getLibraryItem.execute();
                        } else if (currentItemChildren != null && currentItemChildren.size() == 1 && "Report".equals(currentItemChildren.get(0).getItemType())) {
                            if (tabPosition < (tabCount - 1))
                                activityCommunicator.navigateNextScreen(true, null);
                            else
                                activityCommunicator.finishLevel();
                        } else {
                            // End of the section: SaveSection marks it complete, and finishes the
                            // level only when this is the last tab.
                            if (tabPosition < (tabCount - 1))
                                saveSection(false, true);
                            else
                                saveSection(true, true);
                        }
                    }
                }
            });
        }
        // Shows the position as "sequence of total", e.g. sequence "3" and total_children "10"
        // give "3 of 10"; either value missing gives an empty text, and with no current item the
        // text is left unchanged.
        if (footerTitle != null && currentItem != null) {
            String totalItemsInSection = section.getProperties().get("total_children");
            String currentItemSequence = currentItem.getProperties().get("sequence");
            if (StringUtil.isEmpty(totalItemsInSection) || StringUtil.isEmpty(currentItemSequence))
                footerTitle.setText("");
            else
                footerTitle.setText(currentItemSequence + " of " + totalItemsInSection);
        }
        Log.i("BB", "tabCallerAction:" + tabCallerAction);
    }

    /**
     * Removing both receivers here means replies that arrive while the fragment is paused are not
     * handled; onResume registers them again and reloads.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mainLayoutScrollview != null)
            mainLayoutScrollview.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sectionUpdateBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.fetchResultsBroadcastReceiver);
    }

    /**
     * The screendestroy event is sent first, while the current item and scroll view are still set;
     * then every recorded task is cancelled so no onPostExecute touches this fragment afterwards.
     */
    @Override
    public void onDestroy() {
        logCurrentEvent("screendestroy");
        for (AsyncTask<?, ?, ?> asyncTask : asyncTasks)
            asyncTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Receivers are registered before the "current" load starts, so a fetch that load sends cannot
     * be answered before a receiver is listening; every resume reloads the section from the
     * database.
     */
    @Override
    public void onResume() {
        super.onResume();
        LibraryItem currentVisibleItem = section;
        getActivity().invalidateOptionsMenu();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.fetchResultsBroadcastReceiver, new IntentFilter(FETCH_RESULTS_INTENT));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.sectionUpdateBroadcastReceiver, new IntentFilter(MILESTONE_SUBMISSION_INTENT));

        GetLibraryItem getLibraryItem = new GetLibraryItem("current");
        asyncTasks.add(getLibraryItem);
        getLibraryItem.execute();
    }

    /**
     * Builds the label "<product label>/CID_<id>/CNAME_<name>" from the current item, or from the
     * section when there is no item. "screenview" sends a view; other actions send a click event,
     * and "screendestroy" adds the scroll depth and whole seconds since startTime, e.g. 12500 ms
     * gives "TIME_12s".
     */
    protected void logCurrentEvent(String action) {
        LibraryItem currentLibraryItem = currentItem == null ? section : currentItem;
        if (product != null && currentLibraryItem != null) {
            String analyticsLabel = WeltebexLibraryUtil.getProductAnalyticsLabel(product) + "/" + "CID_" + currentLibraryItem.getId() + "/" + "CNAME_" + currentLibraryItem.getItemName();
            if (action.equals("screenview")) {
                GoogleAnalyticsHelper.sendView(((WeltebexApplication) getActivity().getApplication()), "section_view" + "/" + analyticsLabel);
                return;
            }
            if (action.equals("screendestroy") && mainLayoutScrollview != null) {
                analyticsLabel += "/" + WeltebexLibraryUtil.getMaxScrollAnalyticsLabel(mainLayoutScrollview, MaxYScroll) + "/" + "TIME_" + Integer.toString((int) (System.currentTimeMillis() - startTime) / 1000) + "s";
            }
            GoogleAnalyticsHelper.sendClickEvent(((WeltebexApplication) getActivity().getApplication()), "section_view", action, analyticsLabel);
        }
    }

    /**
     * Called from async callbacks, so it returns when the fragment has no activity or the activity
     * is finishing.
     */
    protected void loadFragment() {
        if (getActivity() == null)
            return;
        if (getActivity().isFinishing())
            return;
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        // Logs the end of the content shown before, using its startTime and MaxYScroll, before
        // they are reset for the new content.
        if (startTime != 0) {
            logCurrentEvent("screendestroy");
        }
        mainLayoutScrollview = (ScrollView) view.findViewById(R.id.scrollview_mainLayout);
        mainLayout = (LinearLayout) view.findViewById(R.id.fragment_mainLayout);
        mainLayout.removeAllViews();
        if (sectionInformationHeader != null)
            sectionInformationHeader.setVisibility(View.GONE);
        // Linked content not fetched yet: the header tells the user it is being retrieved until a
        // fetch reply reloads the view.
        if (section.getProperties().get("link") != null && currentItemChildren.size() == 0) {
            sectionInformationHeader.setText("Retrieving the information...");
            sectionInformationHeader.setVisibility(View.VISIBLE);
        }
        // The same placeholder test as in the fetch receiver: a linked item whose only child is
        // the item itself still waits for its content.
        if (currentItem != null && currentItem.getProperties().get("link") != null && (currentItemChildren.size() == 0 || (currentItemChildren.size() == 1 && currentItemChildren.get(0).equals(currentItem)))) {
            sectionInformationHeader.setText("Retrieving the information...");
            sectionInformationHeader.setVisibility(View.VISIBLE);
        }
        // One transaction removes the previous item fragments and adds a new one per child,
        // keeping childFragments in the same order as currentItemChildren.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (Fragment fragment : childFragments) {
            ft.remove(fragment);
        }
        childFragments.clear();
        for (LibraryItem nextItem : currentItemChildren) {
            // Each child gets this fragment as its host and the review state as it is at this
            // moment.
            LibraryRunningItemFragment pFragment = LibraryRunningItemFragment.newInstance(nextItem, this, isReviewMode());
            ft.add(R.id.fragment_mainLayout, pFragment);
            ft.addToBackStack(null);
            childFragments.add(pFragment);
        }
        // Allows state loss because this can run from background task callbacks after the activity
        // has saved its state.
        ft.commitAllowingStateLoss();
        renderFragmentInTab();
        logCurrentEvent("screenview");
        startTime = System.currentTimeMillis();
        MaxYScroll = 0;
        // The old listener is removed before a new one is added, so repeated loads don't stack
        // listeners on the same view tree.
        mainLayoutScrollview.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                MaxYScroll = Math.max(mainLayoutScrollview.getScrollY(), MaxYScroll);
            }
        };
        mainLayoutScrollview.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    /**
     * Subclasses can supply another layout; it must hold the same ids this fragment looks up.
     */
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_lc_running_section_inner, container, false);
    }

    /**
     * Tracked in asyncTasks like every other task so onDestroy can cancel it.
     */
    protected void saveSection(boolean finishLevel, boolean complete) {
        SaveSection saveSection = new SaveSection(finishLevel, complete);
        asyncTasks.add(saveSection);
        saveSection.execute();
    }

    /**
     * Empty hook run at the start of renderFragmentInTab, before the footer is set up.
     */
    protected void setupViews() {
    }

    /**
     * Writes fetched link content to the database off the UI thread, then on the UI thread makes
     * it the new children and rebuilds the view, unless the task was cancelled.
     */
    protected class SaveFetchedContent extends AsyncTask<Void, Void, Void> {
        List<LibraryItem> fetchedItems;

        public SaveFetchedContent(List<LibraryItem> fetchedItems) {
            this.fetchedItems = fetchedItems;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (this.fetchedItems != null)
                WeltebexLibraryDatabaseHelper.saveLibraryItems(this.fetchedItems);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelled()) {
                currentItemChildren.clear();
                currentItemChildren.addAll(fetchedItems);
                loadFragment();
            }
        }
    }

    /**
     * Finishes the section: stores the children's answers on the current item, updates the
     * section, and posts the change to the enrollment's updates endpoint. A submission is needed
     * for exams, exercises, or an item whose "submit" property is "true"; this is decided in the
     * constructor, on the calling thread, and needs currentItem to be non-null.
     */
    protected class SaveSection extends AsyncTask<Void, Void, Boolean> {
        boolean finishLevel = false;
        boolean requiresResponseSubmission = false;
        boolean showResults = false;
        boolean complete = false;
        long elapsedTime = 0;

        public SaveSection(boolean finishLevel, boolean complete) {
            this.finishLevel = finishLevel;
            this.complete = complete;
            this.requiresResponseSubmission = isEvaluation() || isExercise() || "true".equals(currentItem.getProperties().get("submit"));
            this.showResults = isExercise();
        }

        /**
         * Same as the other constructor but also records elapsedTime on the section when it is
         * above zero.
         */
        public SaveSection(boolean finishLevel, boolean complete, long elapsedTime) {
            this.elapsedTime = elapsedTime;
            this.finishLevel = finishLevel;
            this.complete = complete;
            this.requiresResponseSubmission = isEvaluation() || isExercise() || "true".equals(currentItem.getProperties().get("submit"));
            this.showResults = isExercise();
        }

        @Override
        protected void onPreExecute() {
            // Only submissions show progress, because only they wait for a broadcast reply before
            // moving on.
            if (requiresResponseSubmission) {
                pDialog = new ProgressDialog(getActivity());
                pDialog.setMessage("Submitting Section...");
                pDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            currentItem.setStatus("Complete");
            JSONObject responseJsonConsolidated = new JSONObject();

            // Merges all children's response objects into one, later children overwriting equal
            // keys, e.g. {"q1":"a"} and {"q1":"b","q2":"c"} give {"q1":"b","q2":"c"}; values are
            // read with getString, and a child whose JSON doesn't parse is skipped.
            for (LibraryRunningItemFragment stack : childFragments) {
                try {
                    JSONObject responseJson = new JSONObject(stack.getResponseJson());
                    Iterator<String> keys = responseJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        responseJsonConsolidated.put(key, responseJson.getString(key));
                    }
                } catch (Exception e) {
                }
            }
            currentItem.setResponseJson(responseJsonConsolidated.toString());
            WeltebexLibraryDatabaseHelper.updateItem(currentItem);
            // Reloads the section so its status and properties are current; its parent id is
            // parsed as the integer id of the milestone.
            section = WeltebexLibraryDatabaseHelper.getItem(sectionId);
            LibraryMilestone milestone = WeltebexLibraryDatabaseHelper.getMilestone(Integer.valueOf(section.getParentId()));
            // Without a milestone only the current item's answers are stored; the section is not
            // updated and no request is sent.
            if (milestone != null) {
                milestone.setStatus("response_submitting");
                currentItem.setStatus("Complete");
                WeltebexLibraryDatabaseHelper.updateItem(currentItem);
                // complete only sets the section's stored status; the echo bundle carries the same
                // flag to the reply handler.
                if (complete)
                    section.setStatus("Complete");
                if (elapsedTime > 0) {
                    section.getProperties().put("elapsed_time", String.valueOf(elapsedTime));
                }
                WeltebexLibraryDatabaseHelper.updateItem(section);
                Intent intent = new Intent(getActivity(), LibraryUpdateService.class);
                // POSTs one form parameter "data" holding JSON with mid, activity "Section",
                // activityId, action and payload. A submission sends action "submit" with
                // {"answers":[...]}; otherwise action "changes" with {"status":"complete"}. Only
                // submissions set intentName to the action sectionUpdateBroadcastReceiver listens
                // for.
                String ENDPOINT = "content/mylibrary/" + milestone.getEnrollmentId() + "/updates";
                intent.putExtra("uri", ENDPOINT);
                intent.putExtra("method", WeltebexServiceHandler.POST);
                Bundle params = new Bundle();
                JSONObject data = new JSONObject();
                try {
                    data.put("mid", milestone.getId());
                    data.put("activity", "Section");
                    data.put("activityId", section.getId());
                    String action = "changes";
                    String payload;
                    JSONObject payload_object = new JSONObject();
                    if (requiresResponseSubmission) {
                        intent.putExtra("intentName", MILESTONE_SUBMISSION_INTENT);
                        JSONArray array = collectResponseFromAllChildren(section);
                        try {
                            payload_object.put("answers", array);
                            action = "submit";
                        } catch (JSONException e) {
                        }
                        payload = payload_object.toString();
                    } else
                        payload = "{\"status\":\"complete\"}";
                    data.put("action", action);
                    data.put("payload", payload);
                    data.put("start", "");
                    data.put("stop", "");
                } catch (JSONException e) {
                }
                // names and values are parallel lists: here the single parameter "data" with the
                // JSON text.
                params.putStringArrayList("names", new ArrayList<String>(Arrays.asList("data")));
                params.putStringArrayList("values", new ArrayList<String>(Arrays.asList(data.toString())));
                intent.putExtra("params", params);
                // The service gets this bundle back into the reply, so the receiver can check the
                // section id and know whether to finish the level or show a report.
                Bundle echoBundle = new Bundle();
                echoBundle.putBoolean("finish_level", this.finishLevel);
                echoBundle.putBoolean("section_complete", this.complete);
                echoBundle.putString("section_id", section.getId());
                intent.putExtra("echo_bundle", echoBundle);
                getActivity().startService(intent);
            }
            // True tells onPostExecute to leave navigation to sectionUpdateBroadcastReceiver.
            return requiresResponseSubmission;
        }

        @Override
        protected void onPostExecute(Boolean value) {
            // Only requests without a submission navigate here; a submission moves on when its
            // reply reaches sectionUpdateBroadcastReceiver.
            if (!isCancelled() && !value) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                activityCommunicator.setTabAsCompleted(tabPosition);
                if (finishLevel) {
                    activityCommunicator.finishLevel();
                } else
                    activityCommunicator.navigateNextScreen(true, null);
            }
        }

        /**
         * Gathers the answers for the whole section: the parent's own response first, if any, then
         * each child's from the database in listed order, skipping empty or unparsable ones; e.g.
         * children with {"q1":"a"} and "" give [{"q1":"a"}].
         */
        protected JSONArray collectResponseFromAllChildren(LibraryItem parent) {
            JSONArray answers = new JSONArray();
            List<LibraryItem> items = WeltebexLibraryDatabaseHelper.getChildItems(parent.getItemType(), parent.getId());
            try {
                if (!StringUtil.isEmpty(parent.getResponseJson()))
                    answers.put(new JSONObject(parent.getResponseJson()));
            } catch (Exception e) {
                Log.e("test", "test");
            }
            for (LibraryItem item : items) {
                if (!StringUtil.isEmpty(item.getResponseJson())) {
                    try {
                        answers.put(new JSONObject(item.getResponseJson()));
                    } catch (Exception e) {
                    }
                }
            }
            return answers;
        }
    }

    /**
     * Central loader. whichItem "current" resumes where the section was left, "next" and
     * "previous" move between siblings, "review" stores answers and stays on the item, and any
     * other value is an item id. It rebuilds currentItemChildren, and onPostExecute sends any link
     * fetch, reloads the view or leaves the tab.
     */
    protected class GetLibraryItem extends AsyncTask<Void, Void, Void> {
        String whichItem = null;

        public GetLibraryItem(String whichItem) {
            this.whichItem = whichItem;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Section and milestone are reloaded on every run, so changes saved by earlier tasks
            // are picked up.
            section = WeltebexLibraryDatabaseHelper.getItem(sectionId);
            milestone = WeltebexLibraryDatabaseHelper.getMilestone(Integer.valueOf(section.getParentId()));
            // Cleared on the background thread; loadFragment reads the list only after
            // onPostExecute.
            currentItemChildren.clear();
            // Both modes first save the shown children's merged answers on the current item;
            // exam_mode_status stays "viewed" unless some child supplied at least one key, then it
            // is "answered".
            if ("next".equals(whichItem) || "review".equals(whichItem)) {
                currentItem.setStatus("Complete");
                currentItem.getProperties().put("exam_mode_status", "viewed");
                JSONObject responseJsonConsolidated = new JSONObject();

                for (LibraryRunningItemFragment stack : childFragments) {
                    try {
                        JSONObject responseJson = new JSONObject(stack.getResponseJson());
                        Iterator<String> keys = responseJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            responseJsonConsolidated.put(key, responseJson.getString(key));
                            currentItem.getProperties().put("exam_mode_status", "answered");
                        }
                    } catch (Exception e) {
                    }
                }
                currentItem.setResponseJson(responseJsonConsolidated.toString());
                WeltebexLibraryDatabaseHelper.updateItem(currentItem);
                // "next" advances to the next sibling unless the current item is the section
                // itself; "review" stays on the saved item.
                if ("next".equals(whichItem) && !currentItem.equals(section)) {
                    currentItem = WeltebexLibraryDatabaseHelper.getItem(currentItem.getNextSiblingId());
                }
            } else if ("previous".equals(whichItem)) {
                currentItem = WeltebexLibraryDatabaseHelper.getItem(currentItem.getPreviousSiblingId());
            } else if ("current".equals(whichItem)) {
                // A complete section always resumes at the database's current item; otherwise the
                // stored current_item is used when it still resolves, and getCurrentItem is the
                // fallback.
                LibraryItem item = null;
                if ("Complete".equals(section.getStatus())) {
                    currentItem = WeltebexLibraryDatabaseHelper.getCurrentItem(section.getId(), section.getItemType());
                } else if (section.getProperties().get("current_item") != null)
                    item = WeltebexLibraryDatabaseHelper.getItem(section.getProperties().get("current_item"));
                if (item == null) {
                    currentItem = WeltebexLibraryDatabaseHelper.getCurrentItem(section.getId(), section.getItemType());
                } else {
                    currentItem = item;
                }
            } else {
                // Lets navigateToItem jump straight to an item by its id.
                currentItem = WeltebexLibraryDatabaseHelper.getItem(whichItem);
            }

            // With no item found, a renderable section is shown as its own item; an item equal to
            // the section becomes null.
            if (currentItem == null && section.isRenderable()) {
                currentItem = section;
            } else if (currentItem != null && section.equals(currentItem)) {
                currentItem = null;
            }

            // A section with a link shows only its already fetched children and no current item;
            // on the first visit that list is empty and onPostExecute requests the content.
            if (section.getProperties().get("link") != null) {
                currentItem = null;
                List<LibraryItem> items = WeltebexLibraryDatabaseHelper.getChildItems(section.getItemType(), section.getId());
                for (LibraryItem item : items)
                    if (item.getProperties().get("fetched") != null)
                        currentItemChildren.add(item);
            }
            // Storing current_item on the section lets a later "current" load resume at this item;
            // Report sections don't store it.
            if (currentItem != null) {
                if (!"Report".equals(section.getItemType()))
                    section.getProperties().put("current_item", currentItem.getId());
                WeltebexLibraryDatabaseHelper.saveLibraryItem(section);
                // Sections and linked items are shown through their children; with none in the
                // database the item itself is the single child, which is the placeholder case the
                // fetch logic waits on.
                if ("Section".equals(currentItem.getItemType()) || currentItem.getProperties().get("link") != null) {
                    List<LibraryItem> items = WeltebexLibraryDatabaseHelper.getChildItems(currentItem.getItemType(), currentItem.getId());
                    if (items == null || items.size() == 0)
                        currentItemChildren.add(currentItem);
                    else {
                        // For a linked item only children marked fetched are shown, so content is
                        // listed only once it has been retrieved.
                        if (currentItem.getProperties().get("link") != null) {
                            for (LibraryItem item : items)
                                if (item.getProperties().get("fetched") != null)
                                    currentItemChildren.add(item);
                        } else
                            currentItemChildren.addAll(items);
                    }
                } else
                    currentItemChildren.add(currentItem);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cancelled tasks do nothing, so a task still running when onDestroy cancels it never
            // touches the view.
            if (!isCancelled()) {
                if (currentItem != null) {
                    // Fetches the item's link content; the reply arrives at
                    // fetchResultsBroadcastReceiver with item_id set to this item. Without the
                    // milestone the link's :id and :mid cannot be filled, so nothing is fetched.
                    if (currentItem.getProperties().get("link") != null && milestone != null) {
                        // The view is built right away with whatever is stored; the fetch reply
                        // later saves the content and calls loadFragment again.
                        String action = currentItem.getProperties().get("link").replace(":id", String.valueOf(milestone.getEnrollmentId())).replace(":mid", String.valueOf(milestone.getId()));
                        Intent intent = new Intent(getActivity(), LibraryUpdateService.class);
                        intent.putExtra("intentName", FETCH_RESULTS_INTENT);
                        intent.putExtra("uri", action);
                        intent.putExtra("method", WeltebexServiceHandler.GET);
                        Bundle bundle = new Bundle();
                        bundle.putString("section_id", section.getId());
                        bundle.putString("item_id", currentItem.getId());
                        intent.putExtra("echo_bundle", bundle);
                        getActivity().startService(intent);
                    }
                    loadFragment();
                    // Title priority: the milestone's name, else the section name when the item
                    // has no name, else the item's name.
                    if (milestone != null)
                        activityCommunicator.setAppbarTitle(milestone.getName());
                    else if (StringUtil.isEmpty(currentItem.getItemName()))
                        activityCommunicator.setAppbarTitle(sectionName);
                    else
                        activityCommunicator.setAppbarTitle(currentItem.getItemName());
                } else {
                    // SECTION HAS HIT AN END
                    if (section.getProperties().get("link") != null) {
                        // item_id is set to the section id so fetchResultsBroadcastReceiver treats
                        // the reply as a section fetch.
                        if (milestone != null) {
                            String action = section.getProperties().get("link").replace(":id", String.valueOf(milestone.getEnrollmentId())).replace(":mid", String.valueOf(milestone.getId()));
                            Intent intent = new Intent(getActivity(), LibraryUpdateService.class);
                            intent.putExtra("intentName", FETCH_RESULTS_INTENT);
                            intent.putExtra("uri", action);
                            intent.putExtra("method", WeltebexServiceHandler.GET);
                            Bundle bundle = new Bundle();
                            bundle.putString("section_id", section.getId());
                            bundle.putString("item_id", section.getId());
                            intent.putExtra("echo_bundle", bundle);
                            getActivity().startService(intent);
                        }
                        loadFragment();
                        if (milestone != null)
                            activityCommunicator.setAppbarTitle(milestone.getName());
                        else
                            activityCommunicator.setAppbarTitle(section.getItemName());
                    } else {
                        // Nothing to show in this tab: "previous" goes back a tab and "current"
                        // moves on a tab; the other modes leave the screen as it is.
                        if ("previous".equals(whichItem))
                            activityCommunicator.navigateBackScreen(true, null);
                        else if ("current".equals(whichItem))
                            activityCommunicator.navigateNextScreen(true, null);
                    }
                }
            }
        }
    }
}
