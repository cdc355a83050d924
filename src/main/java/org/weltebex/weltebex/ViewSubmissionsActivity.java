/*
 * Lists the submissions passed in through a "bundle" intent extra and lets the user download each
 * one's attached file. onCreate reads the list and counts, then sets up the RecyclerView with a
 * SubmissionsListAdapter. The adapter's download callback builds the resource URL and calls
 * DownloadData, first asking for storage permission when it is missing. DownloadData enqueues the
 * file with the system DownloadManager and keeps its id in downloadReference, which the completion
 * receiver compares against. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package org.weltebex.weltebex;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.weltebex.adapter.SubmissionsListAdapter;
import org.weltebex.models.Course;
import org.weltebex.models.Student;
import org.weltebex.models.Submissions;
import org.weltebex.models.UserInfo;
import org.weltebex.permissions.PermissionUtil;
import org.weltebex.util.UIUtils;

public class ViewSubmissionsActivity extends WeltebexActivity {

    public static final String SUBMISSION_LIST = "submissions";
    public static final String COURSE_ID = "course_id";
    public static final String TOTAL_COUNT = "total_count";
    public static final String SUBMISSION_COUNT = "submission_count";

    RecyclerView studentsRecyclerView;
    ArrayList<Submissions> submissionsArrayList;
    SubmissionsListAdapter adapter;
    TextView submissionCountView;
    int totalCount, submissionCount, courseId;
    /**
     * Id of the most recently enqueued download; each new download overwrites it, so only that
     * download's completion is announced.
     */
    private long downloadReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_submissions);
        getSupportActionBar().setTitle(getString(R.string.view_submissions));
        bindViews();

        Bundle bundle = getIntent().getBundleExtra("bundle");
        // The bundle extra must be present; inside it, a missing list gives null and missing
        // counts give 0.
        this.submissionsArrayList = bundle.getParcelableArrayList(SUBMISSION_LIST);
        courseId = bundle.getInt(COURSE_ID, 0);
        totalCount = bundle.getInt(TOTAL_COUNT, 0);
        submissionCount = bundle.getInt(SUBMISSION_COUNT, 0);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        studentsRecyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(studentsRecyclerView.getContext(), linearLayoutManager.getOrientation());
        studentsRecyclerView.addItemDecoration(dividerItemDecoration);

        //set filter to only when download is complete and register broadcast receiver
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(onDownloadComplete, filter);

        adapter = new SubmissionsListAdapter(this, new DownloadClick() {
            @Override
            public void onDownloadClicked(Submissions submission) {
                //Start downloading the attached file using DownloadManager
                if (!PermissionUtil.hasPermission(ViewSubmissionsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Request code 7 ties the result delivered to onRequestPermissionsResult back
                    // to this request; on a grant, the callback runs the same download steps as
                    // the branch below.
                    PermissionUtil.checkPermission(ViewSubmissionsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            7,
                            getString(R.string.read_storage_warning), "",
                            new PermissionUtil.ReqPermissionCallback() {
                                @Override
                                public void onResult(boolean isGranted) {
                                    if (isGranted) {
                                        try {
                                            Student student = submission.getStudent();
                                            // A submission without a resource id has no file, so
                                            // nothing is downloaded for it.
                                            if (submission.getResourceId() != null && !submission.getResourceId().isEmpty()) {
                                                CharSequence API_ENDPOINT = getResources().getText(R.string.API_ENDPOINT);
                                                // concat binds first, so with resource id abc the
                                                // URL is the endpoint followed by resource/abc.
                                                String resourceUrl = API_ENDPOINT + "resource/".concat(submission.getResourceId());
                                                Uri link = null;
                                                try {
                                                    // Going through URL and URI checks the text as a
                                                    // well-formed URL before it is handed to Uri.parse;
                                                    // on failure link stays null.
                                                    link = Uri.parse(new URL(resourceUrl).toURI().toString());
                                                } catch (MalformedURLException e) {
                                                    e.printStackTrace();
                                                } catch (URISyntaxException e) {
                                                    e.printStackTrace();
                                                }
                                                // The file title joins the assignment id and the
                                                // student name, so assignment 12 gives 12_ followed
                                                // by the name.
                                                DownloadData(link, submission.getAssignment().getId() + "_" + student.getName());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                } else {
                    Student student = submission.getStudent();
                    if (submission.getResourceId() != null && !submission.getResourceId().isEmpty()) {
                        CharSequence API_ENDPOINT = getResources().getText(R.string.API_ENDPOINT);
                        String resourceUrl = API_ENDPOINT + "resource/".concat(submission.getResourceId());
                        Uri link = null;
                        try {
                            link = Uri.parse(new URL(resourceUrl).toURI().toString());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        DownloadData(link, submission.getAssignment().getId() + "_" + student.getName());
                    }
                }

            }
        });
        studentsRecyclerView.setAdapter(adapter);

        // With 3 submissions out of 10, this reads "Submissions (3 out of 10)".
        submissionCountView.setText("Submissions" + " (" + submissionCount + " " + "out of" + " " + totalCount + ")");

        // The course found by courseId supplies a hex color without the '#', which tints both the
        // action bar and the status bar; when no course matches, the default colors stay.
        Course course = UserInfo.getInstance(this).getCourses().get(courseId);
        if (course != null) {
            int color = Color.parseColor("#" + course.getColor());
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
            UIUtils.setStatusBarColor(color, getWindow(), true, false);
        }

        // With no list in the bundle, the adapter stays empty.
        if (submissionsArrayList != null) {
            adapter.updateSubmissionsList(submissionsArrayList);
        }
    }

    private void bindViews() {
        studentsRecyclerView = (RecyclerView) findViewById(R.id.students_recyclerview);
        submissionCountView = (TextView) findViewById(R.id.submission_count);
    }

    /**
     * Shows a toast, then enqueues the uri with a visible notification, saving it under title in
     * the app's external Downloads folder and allowing metered and roaming networks. Returns the
     * download id, which is also kept in downloadReference.
     */
    private long DownloadData(Uri uri, String title) {
        // Create request for android download manager
        Toast.makeText(this, "Downloading " + title, Toast.LENGTH_SHORT).show();
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(uri).
                setDescription("Downloading")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, title)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

        //Enqueue download and save into referenceId
        downloadReference = downloadManager.enqueue(request);

        return downloadReference;

    }

    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //Fetching the download id received with the broadcast
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            //Checking if the received broadcast is for our enqueued download by matching download id
            if (downloadReference == id) {
                Toast.makeText(context, "Download Completed", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances registerReceiver in onCreate; once it is unregistered, downloads that finish
        // later give no toast.
        unregisterReceiver(onDownloadComplete);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to PermissionUtil, which issued the request made with code 7 in the
        // download callback.
        PermissionUtil.onRequestPermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Passed to SubmissionsListAdapter; the implementation in onCreate downloads the given
     * submission's file.
     */
    public interface DownloadClick {
        void onDownloadClicked(Submissions submission);
    }
}
