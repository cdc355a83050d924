/*
 * Shows a scrollable feed of entries, either for one course (courseId above 0) or across all
 * courses (courseId 0), and opens teacher and student action sheets from a floating button.
 * Entries are read from the local database by the GetFeed task. updateFeed merges them into the
 * shared feeds list, and refreshView hands that list to FeedAdapter. A network fetch runs in
 * FeedUpdaterService, started on resume, on swipe or when the data is stale; its "feedUpate"
 * broadcast makes the fragment read the database again. materialFeedMap maps material ids to the
 * entries that hold them, so download and delete broadcasts can update those entries in place. The
 * three receivers are registered in onResume and unregistered in onPause, so they only fire while
 * the fragment is resumed.
 */
package org.weltebex.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.weltebex.adapter.FeedAdapter;
import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.CreateCourseActivity;
import org.weltebex.weltebex.CreateGroupActivity;
import org.weltebex.weltebex.JoinCourseAfterLoginActivity;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.ShowTopicsActivity;
import org.weltebex.weltebex.TakeAttendanceActivity;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.Feed;
import org.weltebex.models.GetCourseListResponse;
import org.weltebex.models.Material;
import org.weltebex.models.UserInfo;
import org.weltebex.services.WeltebexFirebaseMessagingService;
import org.weltebex.services.CoursesUpdater;
import org.weltebex.services.FeedUpdaterService;
import org.weltebex.services.UserInfoService;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.StringUtil;
import org.weltebex.util.UIUtils;

public class FeedFragment extends Fragment implements OnClickListener {
    /**
     * Analytics screen name. It is static, so every instance shares it, and the value set by the
     * most recently created view applies to all of them.
     */
    public static String SCREEN_NAME = "core_feed";

    private RecyclerView listView;
    private SwipeRefreshLayout mSwipeLayout;

    View view;
    private ProgressBar emptyFeedProgressBar;

    /**
     * 0 selects the all-courses feed. A positive value selects one course's feed and changes the
     * screen name, empty-state text and refresh extras.
     */
    protected int courseId = 0;

    /**
     * Course title shown in the empty-state greeting and passed to Feed.updateCourse for course
     * feeds.
     */
    protected String courseName = null;

    UserInfo userInfo;

    private SharedPreferences sharedPreferences;

    private ProgressDialog pDialog;

    private FloatingActionButton fab;

    /**
     * Courses offered in the teacher sheet. A null or empty list makes the teacher's button tap
     * fetch the list first through GetCoursesList.
     */
    private List<GetCourseListResponse> courseListResponse;

    private BroadcastReceiver downloadBroadcastReceiver;

    private BroadcastReceiver deleteBroadcastReceiver;

    /**
     * Accordion state for the three course lists in the teacher sheet. At most one of these flags
     * is true after any header tap.
     */
    boolean isPostCourseOpen = false;

    boolean isTakeAttendaceOpen = false;

    boolean isAddMaterialOpen = false;

    /**
     * 10 hours in milliseconds: 10 * 60 * 60 * 1000 = 36,000,000, which fits in an int before
     * widening to long.
     */
    protected static final long FEED_UPDATE_TIME_MILLIS = 10 * 60 * 60 * 1000;

    /**
     * Backing list of the adapter. As a final field it outlives the view, so entries survive
     * onCreateView being called again. updateFeed also uses it as its lock.
     */
    protected final ArrayList<Feed> feeds = new ArrayList<Feed>();

    private FeedAdapter adapter;

    /**
     * Maps a material id to the entries that carry that material. It is filled in updateFeed and
     * read by the download and delete receivers.
     */
    final HashMap<String, ArrayList<Feed>> materialFeedMap = new HashMap<String, ArrayList<Feed>>();

    private BroadcastReceiver feedBroadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // view must be set before injectUI and the lookups below, which all search inside it.
        view = inflater.inflate(R.layout.fragment_feed, container, false);
        SCREEN_NAME = (courseId > 0) ? "course_feed" : "core_feed";
        UIUtils.customizeSearchView(view, getActivity());

        // The adapter receives the same list instance that updateFeed edits, so
        // notifyDataSetChanged is enough to show changes.
        adapter = new FeedAdapter(feeds, getActivity(), this);

        userInfo = UserInfo.getInstance(getActivity());

        injectUI();

        // Mode 0 is private mode. These preferences hold the feedLoadedOncePostLogin flag used by
        // refreshView and FeedBroadcastReceiver.
        sharedPreferences = getActivity().getSharedPreferences("WeltebexPreferences", 0);

        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        listView.setAdapter(adapter);

        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Every user type except "student" gets a "post_to_course" placeholder at the top. The
        // check on index 0 stops a second placeholder being added when the view is recreated over
        // the kept list.
        if (!"student".equals(userInfo.getUserType())) {
            if (feeds.size() == 0 || !("post_to_course".equals(feeds.get(0).getType()))) {
                Feed feed = new Feed();
                feed.setCourseId(courseId);
                feed.setType("post_to_course");
                feeds.add(0, feed);
            }
        }

        // Hides the soft keyboard whenever this window gains focus.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A swipe asks the service for fresh data. The service's broadcast later ends the
                // spinner in FeedBroadcastReceiver.
                Intent feedUpdateIntent = new Intent(getActivity(), FeedUpdaterService.class);
                // The all-courses feed sends no courseId extra.
                if (courseId > 0) {
                    feedUpdateIntent.putExtra("courseId", courseId);
                }
                // The newest timestamp in the list, below the "post_to_course" entry, is sent as
                // the end time of the fetch.
                int newest = feeds.size() > 0 && "post_to_course".equals(feeds.get(0).getType()) ? 1 : 0;
                // Example: for [post_to_course, A, B], newest is 1 and A's timestamp is sent. For
                // an empty list, or a list holding only the placeholder, no endTime is sent.
                if (feeds.size() > newest) {
                    feedUpdateIntent.putExtra("endTime", WeltebexUtils.getDateInRFC3339Format(
                            feeds.get(newest).getTimeStamp()));
                }
                getActivity().startService(feedUpdateIntent);

            }
        });

        adapter.setRenderImages(true);

        // The receivers are only created here. They start receiving once onResume registers them.
        feedBroadcastReceiver = new FeedBroadcastReceiver();
        downloadBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The five extras are parallel: index i of each describes the same finished
                // download. The id list sets the loop count, and the other lists are read at the
                // same index.
                ArrayList<String> successMaterialIds = intent.getStringArrayListExtra("success_material_ids");
                ArrayList<String> successLocations = intent.getStringArrayListExtra("success_locations");
                ArrayList<String> successUris = intent.getStringArrayListExtra("success_uris");
                long[] successReferences = intent.getLongArrayExtra("success_references");
                ArrayList<String> successContentTypes = intent.getStringArrayListExtra("success_content_types");
                // A null id, or an id with no entries in materialFeedMap, is skipped. The other
                // arrays are still indexed by i, so the columns stay aligned.
                for (int i = 0; i < successMaterialIds.size(); i++) {
                    if (successMaterialIds.get(i) == null) {
                        continue;
                    }
                    ArrayList<Feed> feedsWithMaterial = materialFeedMap.get(successMaterialIds.get(i));
                    if (feedsWithMaterial == null) {
                        continue;
                    }
                    for (Feed feed : feedsWithMaterial) {
                        // Updates only the attached materials whose id matches. Other materials in
                        // the same entry keep their download state.
                        if (feed.getMaterials() != null && feed.getMaterials().size() > 0) {
                            for (Material material : feed.getMaterials()) {
                                if (successMaterialIds.get(i).equals(material.getId())) {
                                    material.setDownloadContentType(successContentTypes.get(i));
                                    material.setDownloadReference(successReferences[i]);
                                    material.setDownloadUri(successUris.get(i));
                                    material.setDownloadLocation(successLocations.get(i));
                                }
                            }
                        }
                        // An entry of type "material" is itself the material, so its own download
                        // fields are set as well.
                        if ("material".equals(feed.getType())) {
                            feed.setDownloadLocation(successLocations.get(i));
                            feed.setDownloadUri(successUris.get(i));
                            feed.setDownloadReference(successReferences[i]);
                            feed.setDownloadContentType(successContentTypes.get(i));
                        }
                    }
                }
                // Redraws the whole list, since the changed entries can be anywhere in it.
                adapter.notifyDataSetChanged();
            }
        };


        // Clears this material's download state in the entries that hold it. A reference of -1
        // and null location, uri and content type mark a material as not downloaded.
        deleteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id is used both as the map key and in the equals check below, so it must
                // match how updateFeed stored it.
                String materialId = intent.getStringExtra("material_id");

                ArrayList<Feed> feedsWithMaterial = materialFeedMap.get(materialId);
                if (feedsWithMaterial != null) {
                    for (Feed feed : feedsWithMaterial) {
                        // Null entries in the map's lists are skipped.
                        if (feed != null && feed.getMaterials() != null) {
                            for (Material material : feed.getMaterials()) {
                                if (!materialId.equals(material.getId())) continue;
                                material.setDownloadContentType(null);
                                material.setDownloadLocation(null);
                                material.setDownloadUri(null);
                                material.setDownloadReference(-1);
                            }
                        }
                        if (feed != null && "material".equals(feed.getType())) {
                            feed.setDownloadContentType(null);
                            feed.setDownloadLocation(null);
                            feed.setDownloadReference(-1);
                            feed.setDownloadUri(null);
                        }

                    }
                }
                // Redraws all rows so that cleared entries no longer show as downloaded.
                adapter.notifyDataSetChanged();
            }
        };

        return view;
    }

    /**
     * Finds the list, the empty-state spinner and the button, and sets the button's visibility by
     * user type. Teachers always see the button. Other users see it only when they are not
     * premium.
     */
    private void injectUI() {
        listView = (RecyclerView) view.findViewById(R.id.list_feed);
        emptyFeedProgressBar = (ProgressBar) view.findViewById(R.id.empty_feed_loading);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(this);
        // The user type is compared ignoring case here and in onClick, but the student checks
        // elsewhere compare it exactly.
        if ("teacher".equalsIgnoreCase(UserInfo.getInstance(getActivity()).getUserType())) {
            fab.show();
            fab.setImageResource(R.drawable.ic_more_new);
        } else if (UserInfo.getInstance(getActivity()).isPremium()) {
            fab.hide();
        } else {
            fab.show();
            fab.setImageResource(R.drawable.ic_more_new);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Sends a screen view when the fragment becomes visible in a pager. getActivity() can be
        // null if the hint arrives before attach.
        if (isVisibleToUser && getActivity() != null) {
            GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), SCREEN_NAME);
        }
    }

    @Override
    public void onPause() {
        // Each unregister matches a register in onResume, so no broadcast reaches this fragment
        // while it is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                feedBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                downloadBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                deleteBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Each resume reloads the list from the database before any network result comes in.
        adapter.setRenderImages(true);
        ((WeltebexActivity) getActivity()).showLoadingAnimation();
        new GetFeed().execute();
        WeltebexFirebaseMessagingService.updatePendingNotifications(false, true);
        // The action strings must match, character for character, the ones the senders broadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                feedBroadcastReceiver, new IntentFilter("feedUpate"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                downloadBroadcastReceiver, new IntentFilter("DownloadUpdateIntent"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                deleteBroadcastReceiver, new IntentFilter("DELETE_DOWNLOADED_FILE"));

        userInfo = UserInfo.getInstance(getActivity());

        // A null last-update time means no fetch has been recorded, so one starts at once.
        if (userInfo.getFeedLastUpdated() == null) {
            Intent feedUpdateIntent = new Intent(getActivity(), FeedUpdaterService.class);
            feedUpdateIntent.putExtra("courseId", courseId);
            getActivity().startService(feedUpdateIntent);
        } else {
            Date feedLastUpdated = userInfo.getFeedLastUpdated();
            Date now = new Date();
            // Example: a last update 11 hours ago gives 39,600,000 ms, which is above 36,000,000,
            // so a fetch starts. After 9 hours, 32,400,000 ms, nothing is fetched.
            if (now.getTime() - feedLastUpdated.getTime() > FEED_UPDATE_TIME_MILLIS) {
                Intent feedUpdateIntent = new Intent(getActivity(), FeedUpdaterService.class);
                feedUpdateIntent.putExtra("courseId", courseId);
                getActivity().startService(feedUpdateIntent);
            }
        }

        // Students with no department stored get their profile fetched through UserInfoService.
        if ("student".equals(userInfo.getUserType())) {
            if (StringUtil.isEmpty(userInfo.getDepartment())) {
                Intent in = new Intent(getActivity(), UserInfoService.class);
                getActivity().startService(in);
            }
        }

        // The course list is refreshed on every resume, whatever the user type.
        Intent in = new Intent(getActivity(), CoursesUpdater.class);
        getActivity().startService(in);

        // Course feeds skip this screen view. Only the all-courses feed reports on resume.
        if (courseId == 0) {
            GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), SCREEN_NAME);
        }

        super.onResume();
    }

    /**
     * Reloads from the database only. No network fetch is started.
     */
    public void refresh() {
        new GetFeed().execute();
    }

    public int getCourseId() {
        return courseId;
    }

    /**
     * Shows or hides the empty-state text, passes the merged list to the adapter and ends the
     * loading animation started in onResume.
     */
    protected void refreshView() {

        adapter.setRenderImages(true);
        TextView emptyFeedText = (TextView) view.findViewById(R.id.empty_feed_text);

        UserInfo.getInstance(getActivity()).getUserType();

        // In a course feed a list of one entry also counts as empty. That one entry can be the
        // "post_to_course" placeholder added for non-students.
        if ((feeds.size() == 0 || (feeds.size() == 1 && courseId > 0))) {
            View noNetworkIcon = view.findViewById(R.id.no_network_icon);
            // The greeting is HTML, so the title is bolded and the string resource follows after
            // two line breaks.
            String text = "Welcome to <b>";
            if (courseId > 0) {
                text = text + courseName + "</b>!<br/><br/>";
            } else {
                text = text + "Byndr</b>!<br/><br/>";
            }

            emptyFeedText.setText(Html.fromHtml(text
                    + getActivity().getString(R.string.empty_feed)));

            // The no-network note is added only when the activity currently shows the no-network
            // icon.
            if (noNetworkIcon != null && noNetworkIcon.getVisibility() == View.VISIBLE) {
                emptyFeedText.setText(Html.fromHtml(text
                        + getActivity().getString(R.string.empty_feed) + "<br/>"
                        + getActivity().getString(R.string.no_network_note)));
            }
            emptyFeedText.setVisibility(View.VISIBLE);
        } else {
            emptyFeedText.setVisibility(View.GONE);
        }
        adapter.setFeeds(feeds);
        adapter.notifyDataSetChanged();

        ((WeltebexActivity) getActivity()).hideLoadingAnimation();

        // The flag defaults to true, so the spinner shows only when the flag is stored as false.
        // In that case the empty text is hidden so the two do not show together.
        // FeedBroadcastReceiver sets the flag to true after any fetch.
        if (sharedPreferences.getBoolean("feedLoadedOncePostLogin", true)) {
            emptyFeedProgressBar.setVisibility(View.GONE);
        } else {
            emptyFeedProgressBar.setVisibility(View.VISIBLE);
            emptyFeedText.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Teachers get the course sheet, loading the course list first if none is held. All other
        // users get the join sheet.
        if (v.getId() == R.id.fab) {
            if ("teacher".equalsIgnoreCase(userInfo.getUserType())) {
                if (courseListResponse == null || courseListResponse.size() == 0) {
                    new GetCoursesList().execute();
                } else {
                    showAddTeacherDetailsDialog();
                }
            } else {
                showJoinCourseStudentDetailsDialog();
            }
        }
    }

    /**
     * Bottom sheet for non-teachers, with two choices. Both open JoinCourseAfterLoginActivity and
     * differ in their course_type and header_text extras.
     */
    private void showJoinCourseStudentDetailsDialog() {
        ArrayList<Object> courseJoinedList = new ArrayList<>();
        final Dialog bottomSheetDiaalouge = new Dialog(getActivity(), R.style.AppTheme_FloatingDialog);
        bottomSheetDiaalouge.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDiaalouge.setContentView(R.layout.bottom_sheet_student);
        bottomSheetDiaalouge.setCanceledOnTouchOutside(true);
        bottomSheetDiaalouge.setCancelable(true);

        TextView joinCourse = (TextView) bottomSheetDiaalouge.findViewById(R.id.join_course);
        TextView joinGroup = (TextView) bottomSheetDiaalouge.findViewById(R.id.join_group);
        courseJoinedList.addAll(UserInfo.getInstance(bottomSheetDiaalouge.getContext()).getCourses().values());
        joinCourse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDiaalouge.dismiss();
                Intent createCourseIntent = new Intent(getActivity(), JoinCourseAfterLoginActivity.class);
                createCourseIntent.putExtra("course_type", "course");
                createCourseIntent.putExtra("header_text", getString(R.string.create_course));
                startActivity(createCourseIntent);
            }
        });
        joinGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDiaalouge.dismiss();
                Intent createGroupIntent = new Intent(getActivity(), JoinCourseAfterLoginActivity.class);
                createGroupIntent.putExtra("course_type", "group");
                createGroupIntent.putExtra("header_text", getString(R.string.create_group));
                startActivity(createGroupIntent);
            }
        });
        // Full width and bottom gravity make the plain dialog sit like a bottom sheet. The layout
        // must be set on the window, which exists after setContentView.
        Window window = bottomSheetDiaalouge.getWindow();
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        bottomSheetDiaalouge.show();
    }

    /**
     * Builds the teacher sheet. Each course gets a row in the post list and the material list, and
     * each non-group course also gets a row in the attendance list. Each header opens its list
     * accordion-style.
     */
    private void showAddTeacherDetailsDialog() {
        final Dialog bottomSheetDiaalouge = new Dialog(getActivity(), R.style.AppTheme_FloatingDialog);
        bottomSheetDiaalouge.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDiaalouge.setContentView(R.layout.bottom_sheet);
        bottomSheetDiaalouge.setCanceledOnTouchOutside(true);
        bottomSheetDiaalouge.setCancelable(true);
        TextView createCourse = (TextView) bottomSheetDiaalouge.findViewById(R.id.create_course);
        TextView createGroup = (TextView) bottomSheetDiaalouge.findViewById(R.id.create_group);
        TextView postToCourse = (TextView) bottomSheetDiaalouge.findViewById(R.id.post_to_course);
        TextView takeAttendace = (TextView) bottomSheetDiaalouge.findViewById(R.id.take_attendance);
        TextView addMaterial = (TextView) bottomSheetDiaalouge.findViewById(R.id.add_material);
        final LinearLayout myCourseList = (LinearLayout) bottomSheetDiaalouge.findViewById(R.id.my_course_list);
        final LinearLayout attendaceCourseList = (LinearLayout) bottomSheetDiaalouge.findViewById(R.id.attendace_course_list);
        final LinearLayout materialCourseList = (LinearLayout) bottomSheetDiaalouge.findViewById(R.id.material_course_list);
        // Premium teachers cannot create courses or groups, so those two options are hidden.
        if (userInfo.isPremium()) {
            createCourse.setVisibility(View.GONE);
            createGroup.setVisibility(View.GONE);
        } else {
            createCourse.setVisibility(View.VISIBLE);
            createGroup.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater = (LayoutInflater) bottomSheetDiaalouge.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reloads the stored course list each time the sheet opens, replacing the field.
        courseListResponse = UIUtils.getCoursesList(getActivity());

        for (final GetCourseListResponse item : courseListResponse) {
            // With a null parent the row's own root layout attributes are not applied. Each list
            // row is a fresh inflate of the same layout.
            View loadMyCourseList = inflater.inflate(R.layout.layout_course_select_item, null);
            TextView course_name = (TextView) loadMyCourseList.findViewById(R.id.course_name);
            TextView course_id = (TextView) loadMyCourseList.findViewById(R.id.course_id);
            View circle = (View) loadMyCourseList.findViewById(R.id.course_circle);
            course_name.setText(item.getName());
            course_id.setText(String.valueOf(item.getId()));
            GradientDrawable bgShape = (GradientDrawable) circle.getBackground();
            // Rows use this green unless the course has a non-empty colorId, which gets a '#'
            // prefix. A colorId that is not a valid hex color makes Color.parseColor throw.
            int color = Color.parseColor("#92cd62");
            if (item.getColorId() != null && !item.getColorId().isEmpty()) {
                String colorHex = "#" + item.getColorId();
                color = Color.parseColor(colorHex);
            }
            bgShape.setColor(color);
            myCourseList.addView(loadMyCourseList);
            loadMyCourseList.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheetDiaalouge.dismiss();
                    bottomSheetDiaalouge.dismiss();
                    Intent intent = new Intent(getActivity(), ShowTopicsActivity.class);
                    // Opens the topic picker with IsFromPostToCourse true, which the material row
                    // below sets to false.
                    intent.putExtra("courseId", item.getId());
                    intent.putExtra("IsFromPostToCourse", true);
                    startActivity(intent);
                }
            });
            View loadMaterialCourseList = inflater.inflate(R.layout.layout_course_select_item, null);
            TextView material_course_name = (TextView) loadMaterialCourseList.findViewById(R.id.course_name);
            TextView material_course_id = (TextView) loadMaterialCourseList.findViewById(R.id.course_id);
            View material_circle = (View) loadMaterialCourseList.findViewById(R.id.course_circle);
            material_course_name.setText(item.getName());
            material_course_id.setText(String.valueOf(item.getId()));
            GradientDrawable material_bgShape = (GradientDrawable) material_circle.getBackground();
            material_bgShape.setColor(color);
            materialCourseList.addView(loadMaterialCourseList);
            loadMaterialCourseList.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheetDiaalouge.dismiss();
                    Intent intent = new Intent(getActivity(), ShowTopicsActivity.class);
                    intent.putExtra("courseId", item.getId());
                    intent.putExtra("IsFromPostToCourse", false);
                    startActivity(intent);
                }
            });
            // Courses with a null type, and groups in any letter case, get no attendance row.
            if(item.getCourseType() != null&&!"group".equalsIgnoreCase(item.getCourseType())){
                View loadAttendaneCourseList = inflater.inflate(R.layout.layout_course_select_item, null);
                TextView attendance_course_name = (TextView) loadAttendaneCourseList.findViewById(R.id.course_name);
                TextView attendance_course_id = (TextView) loadAttendaneCourseList.findViewById(R.id.course_id);
                View attendance_circle = (View) loadAttendaneCourseList.findViewById(R.id.course_circle);
                attendance_course_name.setText(item.getName());
                attendance_course_id.setText(String.valueOf(item.getId()));
                GradientDrawable attendance_bgShape = (GradientDrawable) attendance_circle.getBackground();
                attendance_bgShape.setColor(color);
                attendaceCourseList.addView(loadAttendaneCourseList);
                loadAttendaneCourseList.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheetDiaalouge.dismiss();
                        // Takes attendance for this course, and passes its name so the next screen
                        // can show it.
                        Intent attendaceIntent = new Intent(getActivity(), TakeAttendanceActivity.class);
                        attendaceIntent.putExtra("courseId", item.getId());
                        attendaceIntent.putExtra("CourseName", item.getName());
                        startActivity(attendaceIntent);
                    }
                });
            }

        }
        createCourse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDiaalouge.dismiss();
                Intent createCourseIntent = new Intent(getActivity(), CreateCourseActivity.class);
                createCourseIntent.putExtra("course_type", "course");
                createCourseIntent.putExtra("header_text", getString(R.string.create_course));
                startActivity(createCourseIntent);
            }
        });
        createGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDiaalouge.dismiss();
                Intent createGroupIntent = new Intent(getActivity(), CreateGroupActivity.class);
                createGroupIntent.putExtra("course_type", "group");
                createGroupIntent.putExtra("header_text", getString(R.string.create_group));
                startActivity(createGroupIntent);
            }
        });
        // The three headers act as one accordion. Opening one hides the other two lists and clears
        // their flags, and tapping an open header closes it. The flags are fields, so they are
        // cleared here each time the dialog is built.
        isPostCourseOpen = false;
        // The flags are reset together, so a fresh sheet always starts with all three lists in
        // their initial visibility and the first tap on any header opens it.
        isTakeAttendaceOpen = false;
        isAddMaterialOpen = false;
        postToCourse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                isAddMaterialOpen = false;
                isTakeAttendaceOpen = false;
                // Tapping an open header hides all three lists.
                if (!isPostCourseOpen) {
                    myCourseList.setVisibility(View.VISIBLE);
                    attendaceCourseList.setVisibility(View.GONE);
                    materialCourseList.setVisibility(View.GONE);
                    isPostCourseOpen = true;
                } else {
                    myCourseList.setVisibility(View.GONE);
                    attendaceCourseList.setVisibility(View.GONE);
                    materialCourseList.setVisibility(View.GONE);
                    isPostCourseOpen = false;
                }
            }
        });
        takeAttendace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                isPostCourseOpen = false;
                isAddMaterialOpen = false;
                if (!isTakeAttendaceOpen) {
                    attendaceCourseList.setVisibility(View.VISIBLE);
                    myCourseList.setVisibility(View.GONE);
                    materialCourseList.setVisibility(View.GONE);
                    isTakeAttendaceOpen = true;
                } else {
                    attendaceCourseList.setVisibility(View.GONE);
                    myCourseList.setVisibility(View.GONE);
                    materialCourseList.setVisibility(View.GONE);
                    isTakeAttendaceOpen = false;
                }
            }
        });
        addMaterial.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                isPostCourseOpen = false;
                isTakeAttendaceOpen = false;
                if (!isAddMaterialOpen) {
                    materialCourseList.setVisibility(View.VISIBLE);
                    myCourseList.setVisibility(View.GONE);
                    attendaceCourseList.setVisibility(View.GONE);
                    isAddMaterialOpen = true;
                } else {
                    materialCourseList.setVisibility(View.GONE);
                    myCourseList.setVisibility(View.GONE);
                    attendaceCourseList.setVisibility(View.GONE);
                    isAddMaterialOpen = false;
                }
            }
        });
        // Same bottom-sheet window setup as the student sheet.
        Window window = bottomSheetDiaalouge.getWindow();
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        bottomSheetDiaalouge.show();
    }


    /**
     * Merges a batch into the shown list. Nulls are dropped from the batch and its materials are
     * indexed in materialFeedMap. Shown entries with the same id and type are then removed along
     * with their map links. Unless refreshFlag is "true", the batch is inserted at the top. The
     * parameter hides the field, so this.feeds is the shown list and feeds is the batch, which is
     * edited in place.
     */
    private void updateFeed(String refreshFlag, List<Feed> feeds) {


        // The shown list and materialFeedMap change together under this lock.
        synchronized (this.feeds) {

            for (int i = 0; i < feeds.size(); i++) {
                // Removing at i shifts the next element down into i, so i is stepped back to avoid
                // skipping it.
                if (feeds.get(i) == null) {
                    feeds.remove(i);
                    i--;
                } else if (feeds.get(i).getMaterials() != null && feeds.get(i).getMaterials().size() > 0) {
                    for (Material material : feeds.get(i).getMaterials()) {
                        if (materialFeedMap.get(material.getId()) == null) {
                            ArrayList<Feed> f = new ArrayList<>();
                            f.add(feeds.get(i));
                            materialFeedMap.put(material.getId(), f);
                        } else {
                            materialFeedMap.get(material.getId()).add(feeds.get(i));
                        }
                    }
                } else if ("material".equals(feeds.get(i).getType())) {
                    if (materialFeedMap.get(feeds.get(i).getId()) == null) {
                        ArrayList<Feed> f = new ArrayList<>();
                        f.add(feeds.get(i));
                        materialFeedMap.put(feeds.get(i).getId(), f);
                    } else {
                        materialFeedMap.get(feeds.get(i).getId()).add(feeds.get(i));
                    }
                }
            }

            // Example: if the batch holds entry X of type "post" and the list already has an X of
            // type "post", the old X is removed and the new one is inserted at the top. An X of
            // another type is kept.
            List<Feed> feedsToRemove = new ArrayList<Feed>();
            for (Feed newFeed : feeds) {
                for (Feed oldFeed : this.feeds) {
                    // A batch entry with a null id or type throws here.
                    if (newFeed.getId().equals(oldFeed.getId())
                            && newFeed.getType().equals(oldFeed.getType())) {

                        feedsToRemove.add(oldFeed);

                        if (oldFeed.getMaterials() != null) {
                            for (Material materialToRemove : oldFeed.getMaterials()) {
                                // The old entry's map links are removed before the entry itself,
                                // so download broadcasts no longer reach it. The new copy was
                                // linked in the loop above.
                                if (materialFeedMap.get(materialToRemove.getId()) != null)
                                    materialFeedMap.get(materialToRemove.getId()).remove(oldFeed);
                            }
                        }
                        if ("material".equals(oldFeed.getType()) && materialFeedMap.get(oldFeed.getId()) != null) {
                            materialFeedMap.get(oldFeed.getId()).remove(oldFeed);
                        }
                    }
                }
            }

            // Removal is collected first and done once, so this.feeds is not changed while the
            // nested loop iterates over it.
            this.feeds.removeAll(feedsToRemove);

            String userType = UserInfo.getInstance(getActivity()).getUserType();

            // A null flag, as passed by GetFeed, counts as not "true", so the batch is inserted.
            if (!"true".equals(refreshFlag)) {
                try {

                    if (this.feeds.size() > 0 && "post_to_course".equals(this.feeds.get(0).getType())) {
                        // Inserting at index 1 keeps the "post_to_course" entry at the top.
                        // Without that entry, the batch is inserted at index 0.
                        this.feeds.addAll(1, feeds);
                    } else {
                        // Batch order is kept, so the first batch entry becomes the new top entry.
                        this.feeds.addAll(0, feeds);
                    }

                } catch (Exception e) {
                    // A failure during insertion is reported to analytics, and the list is left as
                    // it stood after the removals.
                    GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) getActivity().getApplication(),
                            SCREEN_NAME, e);
                }
            }

        }
    }

    /**
     * Puts one entry at the top through the same merge as a database load, so an entry with the
     * same id and type is replaced. It then hides the keyboard and scrolls so the entry is
     * visible.
     */
    public void addFeedEntry(Feed feed) {
        List<Feed> newFeed = new ArrayList<>();
        newFeed.add(feed);
        updateFeed("false", newFeed);
        adapter.notifyDataSetChanged();
        if (listView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
            listView.scrollToPosition(0);
        }
    }

    /**
     * Removes by equals and redraws, then hides the keyboard and scrolls to the top the same way
     * addFeedEntry does.
     */
    public void removeFeedEntry(Feed feed) {
        feeds.remove(feed);
        adapter.notifyDataSetChanged();
        if (listView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
            listView.scrollToPosition(0);
        }
    }

    @Override
    public void onStop() {
        // Dismisses the wait dialog and clears the field, so GetCoursesList.onPostExecute finds
        // null and does not dismiss it a second time.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
        super.onStop();
    }

    /**
     * Fetches the teacher's course list, stores it through UIUtils, then opens the teacher sheet.
     */
    private class GetCoursesList extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user waits until the request finishes.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setCancelable(false);
            pDialog.setMessage("Please wait...");
            pDialog.show();

        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                WeltebexServiceHandler serviceHandler = new WeltebexServiceHandler();
                // The request URL is the API_ENDPOINT string resource followed by
                // "courses?type=list", with an empty parameter map.
                String urlWithParams = getActivity().getString(
                        R.string.API_ENDPOINT)
                        + "courses?type=list";
                String resultString = serviceHandler.execute(getActivity(),
                        urlWithParams, WeltebexServiceHandler.GET, params);
                Gson gson = new Gson();
                // A TypeToken is needed so that Gson keeps the List element type when parsing.
                Type listType = new TypeToken<List<GetCourseListResponse>>() {
                }.getType();
                courseListResponse = gson.fromJson(resultString, listType);
                UIUtils.saveCoursesList(getActivity(), courseListResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pDialog != null) {
                pDialog.dismiss();
            }
            // Opened in every case. The sheet reloads the course list from storage, so it replaces
            // the field set above.
            showAddTeacherDetailsDialog();
        }
    }

    /**
     * Handles the service's "feedUpate" broadcast. It stops the swipe spinner, reacts to a
     * reported exception, marks the first load as done and reloads from the database.
     */
    private class FeedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSwipeLayout.isRefreshing()) {
                mSwipeLayout.setRefreshing(false);
            }
            Bundle bundle = intent.getBundleExtra("bundle");
            // Only "no_network" and "session_expired" are handled. Other exception values, or a
            // missing bundle, go straight to the reload.
            if(bundle!=null&&bundle.getString("exception")!=null) {
                String exception = bundle.getString("exception");
                if ("no_network".equals(exception)) {
                    ((WeltebexActivity) getActivity()).addNoNetworkIcon();
                } else if ("session_expired".equals(exception)) {
                    WeltebexUtils.sendToLogin(getActivity());
                }
            }
            try {
                // Once set, this stops refreshView from showing the first-load spinner again.
                sharedPreferences.edit().putBoolean("feedLoadedOncePostLogin", true).commit();
                new GetFeed().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads stored entries off the main thread, then merges them and redraws on the main thread.
     */
    protected class GetFeed extends AsyncTask<Void, Void, ArrayList<Feed>> {

        private Date beginTime;

        public GetFeed() {
            if (feeds.size() == 0 || (courseId > 0 && feeds.size() == 1)) {
                // The earliest representable date, so the database query applies no lower time
                // limit.
                this.beginTime = new Date(Long.MIN_VALUE);
            } else {
                this.beginTime = new Date(Long.MIN_VALUE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Feed> doInBackground(Void... params) {

            ArrayList<Feed> feedsFromDb = WeltebexDatabaseHelper.getFeeds(courseId,
                    WeltebexUtils.getDateInRFC3339Format(beginTime));
            if (courseId > 0) {
                // For a course feed, the loaded entries are updated with this course's id and
                // name.
                Feed.updateCourse(feedsFromDb, courseId, courseName);
            }
            return feedsFromDb;
        }

        @Override
        protected void onPostExecute(ArrayList<Feed> feedsFromDb) {
            // Skips the merge when the fragment is detached or the task was cancelled, since
            // updateFeed and refreshView both call getActivity().
            if (getActivity() != null && !isCancelled()) {
                updateFeed(null, feedsFromDb);
                refreshView();
            }
        }
    }
}
