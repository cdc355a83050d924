/*
 * Shows one assignment or exam and lets a student upload a file as a submission. The record is
 * loaded from the local database using the type and id found in the host activity's intent. Each
 * resume registers local broadcast receivers, starts AssignmentUpdaterService with the same type
 * and id, and runs GetDetails, which reads the record off the main thread and passes it to
 * getView(Assignment) for rendering. An "assignmentUpdate" broadcast without an "exception" extra
 * repeats that load. Uploading runs in a fixed order: file chooser, onActivityResult resolving a
 * local path, SubmitAssignment creating a submission record, then SubmitResourcesForAssignment
 * sending the file; the fields assignment, uri, filePath and pDialog carry state between these
 * steps.
 */
package org.weltebex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.weltebex.ViewSubmissionsActivity;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.Assignment;
import org.weltebex.models.Comment;
import org.weltebex.models.Course;
import org.weltebex.models.Feed;
import org.weltebex.models.Submissions;
import org.weltebex.models.UserInfo;
import org.weltebex.permissions.PermissionUtil;
import org.weltebex.receiver.IDownloadBroadcastReceiver;
import org.weltebex.receiver.MaterialDownloadBroadcastReceiver;
import org.weltebex.services.AssignmentUpdaterService;
import org.weltebex.services.UploadFile;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.DateUtil;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.PathUtils;
import org.weltebex.util.StringUtil;
import org.weltebex.util.UIUtils;
import org.json.JSONObject;

public class AssignmentFragment extends Fragment implements IDownloadBroadcastReceiver {

    private static final int MENU1 = 0;
    private static final int MENU2 = 1;
    private static final int MENU3 = 2;
    private static final int MENU4 = 3;
    public static final String ASSIGNMENT_TYPE = "assignment";
    /**
     * Request code that onActivityResult checks to recognise the result of openFileChooser.
     */
    private static final int REQUEST_FILE_CHOOSER = 5;
    /**
     * Request codes passed to PermissionUtil.checkPermission for the read and write storage
     * prompts.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 6;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 7;
    private static final String SCREEN_NAME = "coursework_detail";
    /**
     * Comes from the host intent; any value other than ASSIGNMENT_TYPE is rendered as an exam,
     * with the exam icon, colour and "Exam On " label.
     */
    private String type;
    private TextView title;
    private TextView description;
    private TextView eventTime;
    private TextView eventPoints;
    private LinearLayout relatedMaterials;
    private LinearLayout comments;
    /**
     * Assignment id as a string from the host intent; GetDetails passes it to Integer.parseInt, so
     * it must hold a decimal integer by the time onResume runs.
     */
    private String id;
    private TextView relatedMaterialsTitle;
    private View courseCircle;
    private TextView courseName;
    private RelativeLayout assignmentSection;
    private TextView noDataView;
    private Icon typeIcon;
    ImageView moreIcon;
    private LinearLayout subStatusLayout;
    private TextView subStatus;
    private TextView onlineSubmission;
    private ImageView upload;
    /**
     * Progress dialog shared by both submission tasks; it is created only when null and reset to
     * null after dismissal, so the next submit builds a fresh one.
     */
    ProgressDialog pDialog;
    /**
     * Latest result of GetDetails, possibly null; the download callbacks and SubmitAssignment read
     * it.
     */
    Assignment assignment;
    /**
     * Chosen document and its resolved local path, set in onActivityResult and read by
     * SubmitResourcesForAssignment for the upload.
     */
    Uri uri;
    String filePath = "";
    BroadcastReceiver assignmentBroadcastReceiver;
    MaterialDownloadBroadcastReceiver downloadBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Send screen name to Google Analytics
        GoogleAnalyticsHelper.sendView(((WeltebexApplication)getActivity().getApplication()), SCREEN_NAME);

        View rootView = inflater.inflate(R.layout.fragment_assignment, container, false);
        // Type and id are read from the activity's intent, not from fragment arguments; without
        // extras both stay null.
        Intent intent = getActivity().getIntent();
        if(intent.getExtras()!=null)
        {
            type = intent.getExtras().getString("type");
            id = intent.getExtras().getString("id");
        }
        typeIcon = (Icon) rootView.findViewById(R.id.type_icon);
        title = (TextView) rootView.findViewById(R.id.title);
        description= (TextView) rootView.findViewById(R.id.description);
        eventTime = (TextView) rootView.findViewById(R.id.event_time);
        eventPoints = (TextView) rootView.findViewById(R.id.event_points);
        relatedMaterials  = (LinearLayout) rootView.findViewById(R.id.related_material_list);
        comments  = (LinearLayout) rootView.findViewById(R.id.comment_list);
        relatedMaterialsTitle  = (TextView) rootView.findViewById(R.id.related_material_title);
        courseCircle = rootView.findViewById(R.id.course_circle);
        courseName = (TextView) rootView.findViewById(R.id.course_name);
        assignmentSection = (RelativeLayout) rootView.findViewById(R.id.assignment_section);
        noDataView = (TextView) rootView.findViewById(R.id.empty_assignment);
        moreIcon = rootView.findViewById(R.id.more_icon);
        subStatusLayout = rootView.findViewById(R.id.sub_status_layout);
        subStatus = rootView.findViewById(R.id.sub_status);
        upload = rootView.findViewById(R.id.upload_icon);
        onlineSubmission = rootView.findViewById(R.id.online_submission);
        // An update broadcast either reports a problem through an "exception" extra or signals
        // that new data is stored, in which case the details are reloaded from the database.
        assignmentBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // check for intent data
                if(intent.hasExtra("exception")) {
                    // check exception type
                    String exceptionType = intent.getStringExtra("exception");
                    // An expired session sends the user back to the login screen; any other
                    // exception value is ignored.
                    if("session_expired".equals(exceptionType))
                        WeltebexUtils.sendToLogin(getActivity());
                    else if("no_network".equals(exceptionType)) {
                        // Assumes the host activity is a WeltebexActivity; any other host fails this
                        // cast.
                        WeltebexActivity activity = (WeltebexActivity) getActivity();
                        activity.addNoNetworkIcon();
                    }
                }
                else
                    new GetDetails().execute();
            }
        };

        // Delivers download and delete broadcasts back to onDownloadComplete and onDownloadDelete
        // on this fragment.
        downloadBroadcastReceiver = new MaterialDownloadBroadcastReceiver(this);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so broadcasts sent while the
        // fragment is paused are not delivered to it.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(assignmentBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(assignmentBroadcastReceiver, new IntentFilter("assignmentUpdate"));

        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(downloadBroadcastReceiver, new IntentFilter("DownloadUpdateIntent"));

        // The same download receiver is registered for a second action, so both download updates
        // and file deletions reach it.
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(downloadBroadcastReceiver, new IntentFilter("DELETE_DOWNLOADED_FILE"));

        // Every resume starts the updater service with the current type and id; the
        // "assignmentUpdate" receiver above reloads the details whenever that broadcast arrives.
        Intent intent = new Intent(getActivity(), AssignmentUpdaterService.class);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        getActivity().startService(intent);
        // Renders whatever the database already holds, independently of the service started just
        // above.
        new GetDetails().execute();
    }

    /**
     * Overloads Fragment.getView() with an Assignment parameter and renders that assignment on the
     * main thread; a null assignment only hides the assignment section. The no-argument getView()
     * call inside returns the fragment's root view.
     */
    protected void getView(final Assignment assignment) {
        if(assignment!=null) {

            // register the materials with the download receiver
            downloadBroadcastReceiver.addMaterials(assignment.getMaterials());

            assignmentSection.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);

            // update ActionBar
            final ActionBar ab = ((WeltebexActivity) getActivity()).getSupportActionBar();
            ab.setTitle("  " + StringUtil.toCamelCase(this.type));
            View rootView = getView();
            String assignmentDateLabel = "Assignment Due ";
            // set the type icon
            typeIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
            if (ASSIGNMENT_TYPE.equals(this.type)) {
                typeIcon.setText(getString(R.string.ic_assignment));
            } else {
                typeIcon.setText(getString(R.string.ic_exam));
                typeIcon.setTextColor(getResources().getColor(R.color.ExamIconColor));
                assignmentDateLabel = "Exam On ";
            }
            title.setText(assignment.getTitle());
            UserInfo userInfo = UserInfo.getInstance(getActivity());
            // The course is looked up by id in the user's course map; if it is missing, the course
            // name, action bar colour and status bar colour are left unchanged.
            Course course = userInfo.getCourses().get(assignment.getCourseId());
            if(course!=null) {
                courseName.setText(course.getName());
                String courseColor = course.getColor();
                // Course colours are stored without a leading '#', so a value such as "3F51B5" is
                // parsed as "#3F51B5"; a malformed value makes Color.parseColor throw
                // IllegalArgumentException.
                int color = Color.parseColor("#" + courseColor);
                ab.setBackgroundDrawable(new ColorDrawable(color));
                UIUtils.setStatusBarColor(color, getActivity().getWindow(), true, false);
            }
            Date assignmentDueDate = assignment.getDueDate();
            eventTime.setText(Html.fromHtml(assignmentDateLabel+WeltebexUtils.formatDisplayDate(assignmentDueDate)));
            // The int cast drops any fractional part, so 9.7 points would show as 9.
            int points = (int) assignment.getGradePoints();
            eventPoints.setText(Html.fromHtml("<b>Total Points: </b>"+points));
            description.setText(Html.fromHtml(assignment.getDescription()));
            // Clearing the list first keeps repeated renders, one per update broadcast, from
            // stacking duplicate material rows.
            relatedMaterials.removeAllViews();
            // The section title is only made visible here; with no materials it keeps whatever
            // visibility it already had.
            if(assignment.getMaterials().size()>0) {
                relatedMaterialsTitle.setVisibility(View.VISIBLE);
                WeltebexUtils.populateMaterialPreview(getActivity(),assignment.getMaterials(),relatedMaterials,assignment.getCourseId());
            }
            comments.removeAllViews();

            // The Feed carries only course id, type and id, which identify this item to the
            // comment list.
            final Feed feed = new Feed();
            feed.setCourseId(assignment.getCourseId());
            feed.setType(type);
            feed.setId(assignment.getId());

            WeltebexUtils.populateComments(comments,getActivity(),assignment.getComments(),feed,false);
            rootView.invalidate();

            // Teachers see a "View submissions" menu only when online submission is allowed; every
            // other case, including teachers without online submission, gets the upload click
            // handler below.
            if("teacher".equals(UserInfo.getInstance(getActivity()).getUserType())
                     && assignment.isAllowOnlineSubmission()){
                moreIcon.setVisibility(View.VISIBLE);
                subStatusLayout.setVisibility(View.GONE);
                final PopupMenu popupMenu = new PopupMenu(getActivity(), moreIcon);
                popupMenu.getMenu().add(1, R.id.menu_view_submissions, 1, getText(R.string.view_submissions));
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener () {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        popupMenu.dismiss();
                        Toast.makeText(getActivity(), item.getTitle(), Toast.LENGTH_SHORT).show();
                        switch (item.getItemId()) {
                            case R.id.menu_view_submissions:
                                Intent intent = new Intent(getActivity(), ViewSubmissionsActivity.class);
                                Bundle bundle = new Bundle();
                                // The submissions and their counts travel to
                                // ViewSubmissionsActivity inside a nested Bundle stored under the
                                // "bundle" extra.
                                bundle.putParcelableArrayList("submissions", assignment.getSubmissions());
                                bundle.putInt("course_id", assignment.getCourseId());
                                bundle.putInt("total_count", assignment.getTotalCount());
                                bundle.putInt("submission_count", assignment.getSubmissionCount());
                                intent.putExtra("bundle", bundle);
                                startActivity(intent);
                                break;
                        }
                        return false;
                    }
                });
                moreIcon.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    popupMenu.show();
                                                }
                                            });
            } else {
                moreIcon.setVisibility(View.GONE);
                subStatusLayout.setVisibility(View.GONE);
                // When the read permission has to be requested, the chooser opens only after the
                // user grants it, through the callback.
                upload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            PermissionUtil.checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE,
                                    MY_PERMISSIONS_REQUEST_READ_STORAGE,
                                    getString(R.string.read_storage_warning),
                                    "",
                                    new PermissionUtil.ReqPermissionCallback() {
                                        @Override
                                        public void onResult(boolean isAllow) {
                                            if (isAllow)
                                                openFileChooser();
                                        }
                                    });
                        } else
                            openFileChooser();
                    }
                });
            }
            // For students, only the first submission entry is examined, and an empty resource id
            // means nothing has been uploaded yet. With a null or empty submission list the status
            // row stays hidden, as it was set just above.
            if("student".equals(UserInfo.getInstance(getActivity()).getUserType())) {
                if(assignment.isAllowOnlineSubmission()){
                    ArrayList<Submissions> submissions = assignment.getSubmissions();
                    if(submissions != null && submissions.size() > 0) {
                        subStatusLayout.setVisibility(View.VISIBLE);
                        Submissions submission = submissions.get(0);
                        if (submission != null) {
                            String resourceId = submission.getResourceId();
                            if (resourceId == null || resourceId.isEmpty()) {
                                subStatus.setText("Not Submitted");
                                subStatus.setTextColor(Color.parseColor("#FF0000"));
                                Date currDate = new Date();
                                // The upload icon is shown only while the current time is before
                                // the due date, both for a first upload and for a resubmission.
                                if(currDate.before(assignmentDueDate))
                                    upload.setVisibility(View.VISIBLE);
                                else
                                    upload.setVisibility(View.GONE);
                            } else {
                                try {
                                    // On a ParseException only the stack trace is printed; the
                                    // status text and upload icon keep their previous state.
                                    Date subDate = DateUtil.parseRFC3339Date(submission.getSubmittedOn());
                                    subStatus.setText("Submitted on " + WeltebexUtils.formatDateObj(subDate));
                                    subStatus.setTextColor(Color.parseColor("#868686"));
                                    Date currDate = new Date();
                                    if(currDate.before(assignmentDueDate))
                                        upload.setVisibility(View.VISIBLE);
                                    else
                                        upload.setVisibility(View.GONE);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else
                     subStatusLayout.setVisibility(View.GONE);
            }
            // The onlineSubmission view is shown only for assignments that do not allow online
            // submission; exams always hide it.
            if("assignment".equalsIgnoreCase(this.type)) {
                if(assignment.isAllowOnlineSubmission())
                    onlineSubmission.setVisibility(View.GONE);
                else
                    onlineSubmission.setVisibility(View.VISIBLE);
            }
            else
                onlineSubmission.setVisibility(View.GONE);
        }
        else
            assignmentSection.setVisibility(View.GONE);
    }

    /**
     * Hides the soft keyboard attached to the comment list's window, then redraws the comments
     * from the feed passed in.
     */
    public void reloadCommets(Feed feed) {
        ArrayList<Comment> comments = feed.getComments();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.comments.getWindowToken(),0);
        WeltebexUtils.populateComments(this.comments, getActivity(),comments, feed,false);
    }

    @Override
    public void onDownloadComplete() {
        // Redraws the material previews so the new download state shows; this relies on GetDetails
        // having already set a non-null assignment.
        WeltebexUtils.populateMaterialPreview(getActivity(),assignment.getMaterials(),relatedMaterials,assignment.getCourseId());
    }

    @Override
    public void onDownloadDelete() {
        WeltebexUtils.populateMaterialPreview(getActivity(),assignment.getMaterials(),relatedMaterials,assignment.getCourseId());
    }

    /**
     * Reads the assignment from the local database off the main thread, then stores and renders it
     * on the main thread.
     */
    private class GetDetails extends AsyncTask<Void, Void, Assignment> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Assignment doInBackground(Void... arg0) {
            return WeltebexDatabaseHelper.getAssignment(Integer.parseInt(id));
        }

        @Override
        protected void onPostExecute(final Assignment assignment) {
            // The field is stored before the activity check, so later download callbacks and the
            // submission tasks see the newest record even if the fragment has detached.
            AssignmentFragment.this.assignment = assignment;

            // A detached fragment has no activity, so all UI work is skipped.
            if(getActivity() == null)
                return;

            // hide loading animation
            if(assignment != null) {
                ((WeltebexActivity) getActivity()).hideLoadingAnimation();
            }
            getView(assignment);
        }
    }

    private void openFileChooser() {
        Intent intentChooseFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intentChooseFile.setType("*/*");
        intentChooseFile.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(Intent.createChooser(intentChooseFile, "Select File"), REQUEST_FILE_CHOOSER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled picks and other request codes skip straight to super.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_FILE_CHOOSER) {
            try {
                uri = data.getData();
                // Opening the stream checks that the URI can be read; it is closed right away and
                // its content is not read here.
                InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
                if(inputStream != null) {
                    inputStream.close();
                    // When permission has to be requested, the path is set later in the callback,
                    // which then starts the upload itself.
                    if(!PermissionUtil.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtil.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                MY_PERMISSIONS_REQUEST_WRITE_STORAGE,
                                getString(R.string.read_storage_warning),
                                "",
                                new PermissionUtil.ReqPermissionCallback() {
                                    @Override
                                    public void onResult(boolean isAllow) {
                                        if (isAllow) {
                                            try {
                                                // Resolution failures are swallowed and leave
                                                // filePath as it was, in which case no upload starts
                                                // from this callback.
                                                filePath = PathUtils.getPath(getActivity(), uri);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (filePath != null && !filePath.isEmpty())
                                                new SubmitAssignment().execute();
                                        }
                                    }
                                });
                    } else
                    {
                        try {
                            filePath = PathUtils.getPath(getActivity(), uri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Starts the two-step submission whenever filePath holds a non-empty path after
                // the branches above.
                if(filePath != null && !filePath.isEmpty()) {
                    SubmitAssignment submitAssignment = new SubmitAssignment();
                    submitAssignment.execute();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to PermissionUtil, which holds the callbacks given to checkPermission
        // in this fragment.
        PermissionUtil.onRequestPermissionResult(getActivity(), requestCode, permissions, grantResults);
    }

    /**
     * First submission step: it POSTs the assignment id to "assignment/submission", and the
     * "resource_id" and "id" from the JSON reply feed the upload task.
     */
    class SubmitAssignment extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The non-cancelable dialog is created only when none exists, so a second submit while
            // one is showing reuses it.
            if (pDialog == null) {
                pDialog = new ProgressDialog(getActivity());
                pDialog.setCancelable(false);
                pDialog.setMessage("Please wait...");
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                Map assignmentDetailsParams = new HashMap();
                assignmentDetailsParams.put("assignment_id", String.valueOf(assignment.getId()));

                String assignmentDetailsUrl = getActivity().getResources().
                        getText(R.string.API_ENDPOINT) + "assignment/submission";
                // Any exception while building or sending the request makes this return null.
                return WeltebexServiceHandler.execute(getActivity(), assignmentDetailsUrl, WeltebexServiceHandler.POST, assignmentDetailsParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            try {
                // A null or non-JSON response throws here and is handled by the catch below, which
                // shows a toast and closes the dialog.
                JSONObject jsonObj = new JSONObject(jsonStr);
                // A JSON object with an "error" key is treated as a failure and shows the
                // server's message.
                if (jsonObj.has("error")) {
                    String error = jsonObj.getString("error");
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    pDialog.dismiss();
                    pDialog = null;
                } else {
                    // Missing keys leave empty strings, so the upload still runs with an empty
                    // resource id or submission id; the dialog stays open until the upload task
                    // finishes.
                    String resourceId = "", id = "";
                    if(jsonObj.has("resource_id"))
                        resourceId = jsonObj.getString("resource_id");
                    if(jsonObj.has("id"))
                        id = jsonObj.getString("id");
                    SubmitResourcesForAssignment submitResourcesForAssignment = new SubmitResourcesForAssignment(resourceId, id);
                    submitResourcesForAssignment.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Something went wrong, please try again later.", Toast.LENGTH_LONG).show();
                // a failed or unreadable response must not leave the non-cancelable dialog open
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                    pDialog = null;
                }
            }
        }
    }

    /**
     * Second submission step: it uploads the chosen file as a multipart request, with type
     * "assignment" and the submission id from the first step.
     */
    class SubmitResourcesForAssignment extends AsyncTask<Void, Void, String> {
        String resourceId;
        String id;
        public SubmitResourcesForAssignment(String resourceId, String id) {
            this.resourceId = resourceId;
            this.id = id;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                Map resourceSumissionParams = new HashMap();
                resourceSumissionParams.put("type", AssignmentFragment.ASSIGNMENT_TYPE);
                resourceSumissionParams.put("submission_id", id);

                CharSequence baseAPIUrl = getActivity().getResources().getText(R.string.API_ENDPOINT);
                // For a resource id of "42" the upload URL is the API endpoint followed by
                // "resource/42".
                String resourceAPIConstantUrl = "resource/".concat(resourceId);
                String materialSubmitUrl = baseAPIUrl + resourceAPIConstantUrl;
                // The MIME type comes from the content resolver and may be null when the provider
                // does not report one.
                String fileType = getActivity().getContentResolver().getType(uri);
                return UploadFile.multipartRequest(getActivity(), materialSubmitUrl, resourceSumissionParams, uri, filePath, "file", fileType);
            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is closed before the response is checked, so it never outlives the upload
            // whatever the outcome.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
                pDialog = null;
            }
            try {
                // Success means the response starts with "{" and contains "id" anywhere. The
                // status is then updated locally with the current time without reloading the
                // assignment; a null result throws here and is handled by the catch.
                if (result.startsWith("{") && result.contains("id")) {
                    Date date = new Date();
                    subStatus.setText("Submitted on " + WeltebexUtils.formatDateObj(date));
                    subStatus.setTextColor(Color.parseColor("#868686"));
                } else {
                    // The response is only parsed, so a non-JSON body falls into the catch; both
                    // paths show the same toast.
                    JSONObject jsonObject = new JSONObject(result);
                    Toast.makeText(getActivity(), "Something went wrong, please try again later.", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Something went wrong, please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
