/*
 * Builds the screen for writing a course post, or a student's message to the professor, with an
 * optional file or link attachment picked in AddMaterialActivity. onCreate reads the course,
 * module and topic ids from the launching intent. If the course id has no entry in UserInfo's
 * course map, a spinner lets the user choose a course and writes its id back into courseId.
 * Sending by button or by the keyboard's Go action looks the course up again and runs
 * PostToCourse, except that a teacher holding an attachment bundle runs PostMaterial instead.
 * onActivityResult sets that bundle, and tapping either attachment preview blanks its material
 * values.
 */
package org.weltebex.weltebex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import org.weltebex.adapter.CourseSelectorAdapter;
import org.weltebex.models.Course;
import org.weltebex.models.PostMaterialResponse;
import org.weltebex.models.UserInfo;
import org.weltebex.services.PostMaterial;
import org.weltebex.services.PostToCourse;
import org.weltebex.util.GoogleAnalyticsHelper;

public class PostActivity extends WeltebexActivity {

    /**
     * These keys name extras read from the launching intent and extras sent to
     * AddMaterialActivity; COURSE_ID and IS_FROM_POST_TO_COURSE are also written into the
     * attachment bundle before PostMaterial runs.
     */
    public static final String COURSE_ID = "courseId";
    public static final String MODULE_ID = "ModuleId";
    public static final String TOPIC_ID = "TopicId";
    public static final String IS_FROM_POST_TO_COURSE = "IsFromPostToCourse";
    private static final String SCREEN_NAME = "post_to_course";
    /**
     * onActivityResult matches this request code to recognise the attachment screen's result.
     */
    private static final int ATTACH_REQUEST = 15;
    /**
     * Holds the extras returned by the attachment screen and stays null until such a result
     * arrives; for a teacher, a non-null bundle is what routes sending through PostMaterial.
     */
    Bundle bundle;

    View courseCircle;
    TextView courseName;
    TextView postTo;
    ImageView profIcon;
    TextView privateMessage;
    Button postButton;
    EditText postMessage;
    Spinner courseSelector;
    LinearLayout mAttachmentLayout;

    LinearLayout hyperlinkLayout;
    TextView hyperlinkTitle;

    TextView mAttachedFilePath;

    /**
     * courseId starts from the intent (0 when the extra is absent) and is overwritten by the
     * course spinner; every send resolves it against the course map.
     */
    int courseId, moduleID, topicID;
    boolean isFromPostToCourse;
    String materialType = "";
    UserInfo userInfo;
    String filename = "";
    /**
     * Receives the "post_text" extra, which is null when absent; equalsIgnoreCase treats null as
     * no match, so the attach item then stays visible.
     */
    String postText = "";

    ProgressDialog pDialog;
    EditText titleET;
    EditText urlET;
    private PostMaterialResponse postMaterialList;
    /**
     * Shared tap handler for the link and file previews: it hides both and blanks MaterialType and
     * FileName in the bundle, which the teacher send path still hands to PostMaterial.
     */
    View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mAttachmentLayout.setVisibility(View.GONE);
            hyperlinkLayout.setVisibility(View.GONE);
            bundle.putString("MaterialType", "");
            bundle.putString("FileName", "");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        ActionBar actionBar;


        GoogleAnalyticsHelper.sendView((WeltebexApplication) getApplication(), SCREEN_NAME);
        userInfo = UserInfo.getInstance(this);
        setContentView(R.layout.post_to_course);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Must run after setContentView because it looks views up in the inflated layout; both
        // course branches below use the fields it fills.
        injectViews();

        // Students get message-style wording and teachers post-style wording.
        if ("student".equals(userInfo.getUserType())) {
            actionBar.setTitle("New Message");
        } else {
            actionBar.setTitle("New Post");
        }

        postMessage = ((EditText) findViewById(R.id.post_message));
        // The keyboard is forced visible only when the message field actually took focus.
        if (postMessage.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        postButton = (Button) findViewById(R.id.post_button);
        courseSelector = (Spinner) findViewById(R.id.course_selector);

        // Absent int extras default to 0 and the boolean to false.
        courseId = getIntent().getIntExtra(COURSE_ID, 0);
        moduleID = getIntent().getIntExtra(MODULE_ID, 0);
        topicID = getIntent().getIntExtra(TOPIC_ID, 0);
        isFromPostToCourse = getIntent().getBooleanExtra(IS_FROM_POST_TO_COURSE, false);
        postText = getIntent().getStringExtra("post_text");
        // A null lookup means the id has no course entry, so the header is replaced by a spinner
        // the user must pick from.
        Course c = UserInfo.getInstance(this).getCourses().get(courseId);
        if (c == null) {
            courseSelector.setVisibility(View.VISIBLE);
            ArrayList<Course> filterCourses = new ArrayList<>();
            // Placeholder at position 0, carrying only a name, so no real course is preselected.
            Course course = new Course();
            course.setName("Select Course");
            filterCourses.add(course);
            filterCourses.addAll(UserInfo.getInstance(this).getCourses().values());
            CourseSelectorAdapter adapter = new CourseSelectorAdapter(this, filterCourses);
            courseSelector.setAdapter(adapter);
            courseSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {
                    // Reads the id from the selected row's course_id text; if that text does not
                    // parse, the exception is swallowed and courseId keeps its previous value.
                    TextView c = (TextView) view.findViewById(R.id.course_id);
                    try {
                        courseId = Integer.parseInt(c.getText().toString());
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
            });
            courseName.setVisibility(View.GONE);
            courseCircle.setVisibility(View.GONE);
        } else {
            courseCircle.setVisibility(View.VISIBLE);
            courseName.setVisibility(View.VISIBLE);
            courseSelector.setVisibility(View.GONE);
            // A student addresses the course's professor: the label becomes "To: ", the
            // professor's name and icon and a private-message note are shown, the button reads
            // "Send", and the name is placed right of the icon.
            if ("student".equals(userInfo.getUserType())) {
                postTo.setText("To: ");
                courseName.setText(c.getProfessorName());
                courseCircle.setVisibility(View.GONE);
                profIcon.setVisibility(View.VISIBLE);
                privateMessage.setVisibility(View.VISIBLE);
                postButton.setText("Send");
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) courseName.getLayoutParams();
                lp.addRule(RelativeLayout.RIGHT_OF, profIcon.getId());
                // The course colour is stored without a leading '#', so one is prepended for
                // Color.parseColor; for example "3F51B5" becomes "#3F51B5".
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + c.getColor())));
            } else {
                // Teachers see the course name, and the circle's gradient background is recoloured
                // with the course colour.
                courseName.setText(c.getName());
                ((GradientDrawable) courseCircle.getBackground()).setColor(Color.parseColor("#" + c.getColor()));
            }
        }
        postMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The post button is shown only while the message is non-empty; the keyboard Go
                // action below is not gated this way.
                if (s.length() > 0) {
                    postButton.setVisibility(View.VISIBLE);
                } else {
                    postButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Handle soft keyboard go action
        postMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the Go action posts. Returning false when no course resolves leaves the
                // event unhandled; every other outcome reports it as handled.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Course c = UserInfo.getInstance(PostActivity.this).getCourses().get(courseId);
                    if (c == null) {
                        Toast.makeText(PostActivity.this, "Please select a course", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    String message = postMessage.getText().toString();
                    // The keyboard path always uses PostToCourse and ignores any attachment
                    // bundle.
                    new PostToCourse(PostActivity.this, c, message, postButton).execute();
                }
                return true;
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The course is resolved again at send time because the spinner may have changed
                // courseId since onCreate.
                Course c = UserInfo.getInstance(PostActivity.this).getCourses().get(courseId);
                if (c == null) {
                    Toast.makeText(PostActivity.this, "Please select a course", Toast.LENGTH_SHORT).show();
                    return;
                }
                String message = postMessage.getText().toString();

                // Only a teacher with a returned bundle posts material. The message, the course id
                // as a string and the post-to-course flag are added to the same bundle first;
                // students with a bundle still go through PostToCourse.
                if (bundle != null && "teacher".equals(userInfo.getUserType())) {
                    bundle.putBoolean(IS_FROM_POST_TO_COURSE, true);
                    bundle.putString("Message", message);
                    bundle.putString(COURSE_ID, String.valueOf(courseId));
                    new PostMaterial(PostActivity.this, bundle, pDialog, postButton).execute();
                } else {
                    new PostToCourse(PostActivity.this, c, message, postButton).execute();
                }
            }

        });
        // Tapping either preview runs mListener.
        mAttachedFilePath.setOnClickListener(mListener);
        hyperlinkTitle.setOnClickListener(mListener);
    }

    /**
     * Binds the header, attachment and link views used by onCreate and onActivityResult; the
     * message field, button and spinner are bound separately in onCreate.
     */
    private void injectViews() {
        courseCircle = findViewById(R.id.course_circle);
        courseName = (TextView) findViewById(R.id.course_name);
        postTo = (TextView) findViewById(R.id.post_to);
        profIcon = (ImageView) findViewById(R.id.prof_icon);
        privateMessage = (TextView) findViewById(R.id.private_message);

        //Attachment Layout
        mAttachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
        mAttachedFilePath = (TextView) findViewById(R.id.attached_file_path);

        //Hyperlink Layout
        hyperlinkLayout = (LinearLayout) findViewById(R.id.hyperlink_layout);
        hyperlinkTitle = (TextView) findViewById(R.id.hyperlink_title);
        titleET = (EditText) findViewById(R.id.title_ET);
        urlET = (EditText) findViewById(R.id.url_ET);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_attachment, menu);
        MenuItem attachMenuItem = menu.findItem(R.id.action_attach);
        // Students lose the attach item only when the post_text extra equals the
        // student_teacher_post_text string, ignoring case; every other user type always sees it.
        if ("student".equals(userInfo.getUserType())) {

            if (getString(R.string.student_teacher_post_text).equalsIgnoreCase(postText)) {
                attachMenuItem.setVisible(false);
            } else {
                attachMenuItem.setVisible(true);
            }
        } else {
            attachMenuItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.action_attach:
                // The keyboard is hidden before leaving for the attachment screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(postMessage.getWindowToken(), 0);
                Intent intent = new Intent(this, AddMaterialActivity.class);
                // The course id is sent as a string here, although this screen receives it as an
                // int.
                intent.putExtra(COURSE_ID, String.valueOf(courseId));
                intent.putExtra(MODULE_ID, moduleID);
                intent.putExtra(TOPIC_ID, topicID);
                intent.putExtra(IS_FROM_POST_TO_COURSE, isFromPostToCourse);
                // The result comes back to onActivityResult tagged with ATTACH_REQUEST.
                startActivityForResult(intent, ATTACH_REQUEST);
                break;
            case android.R.id.home: {
                onBackPressed();
                break;
            }
        }
        // Every item is reported as handled, including ids the switch does not match.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes leave the current bundle untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ATTACH_REQUEST) {
                // The bundle is replaced whole by the returned extras; null extras make it null,
                // which sends later posts through PostToCourse.
                bundle = data.getExtras();
                if (bundle != null) {
                    // "url" shows the link editor filled with the returned title and URL, "file"
                    // shows the attached path, and any other type hides both previews; type
                    // matching ignores case.
                    if ("url".equalsIgnoreCase(bundle.getString("MaterialType"))) {
                        mAttachmentLayout.setVisibility(View.GONE);
                        hyperlinkLayout.setVisibility(View.VISIBLE);
                        titleET.setText(bundle.getString("ItemURLTitle"));
                        urlET.setText(bundle.getString("ItemURL"));
                    } else if (bundle.getString("MaterialType").equalsIgnoreCase("file")) {
                        hyperlinkLayout.setVisibility(View.GONE);
                        mAttachmentLayout.setVisibility(View.VISIBLE);
                        mAttachedFilePath.setText(bundle.getString("AttachedFilePath"));
                    } else {
                        hyperlinkLayout.setVisibility(View.GONE);
                        mAttachmentLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
        // The superclass is called last, after this screen has handled the result.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
