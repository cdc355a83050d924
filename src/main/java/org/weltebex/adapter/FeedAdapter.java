/*
 * Turns a list of Feed items into RecyclerView rows that use ten different layouts.
 * getItemViewType maps each feed's type string, or the presence of a poll, to a number from 0 to
 * 9. onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder hands the
 * feed to that holder's bind. Most holders extend FeedViewHolder, whose bind fills the shared
 * title, course colour and name, timeline, comments and related materials, and stores the feed for
 * later clicks. Material, post, notice and poll rows start downloads, permission requests, service
 * calls or an inline YouTube player through the hosting context. The adapter tracks the one player
 * it last loaded, so a new video replaces the old one.
 */
package org.weltebex.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.CourseActivity;
import org.weltebex.weltebex.CourseworkDetailActivity;
import org.weltebex.weltebex.PostActivity;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.download.WeltebexDownloadManager;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.fragments.WeltebexYoutubeFragment;
import org.weltebex.fragments.FeedFragment;
import org.weltebex.models.Author;
import org.weltebex.models.WeltebexFeed;
import org.weltebex.models.Course;
import org.weltebex.models.Feed;
import org.weltebex.models.Material;
import org.weltebex.models.Poll;
import org.weltebex.models.PollChoice;
import org.weltebex.models.UserInfo;
import org.weltebex.models.library.PollContentItem;
import org.weltebex.permissions.WeltebexPermissionManager;
import org.weltebex.services.WeltebexServiceCallerAsyncTask;
import org.weltebex.services.DeleteWeltebexNoticeAsyncTask;
import org.weltebex.services.DeletePost;
import org.weltebex.services.IWeltebexServiceCaller;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.DateUtil;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.StringUtil;
import org.weltebex.util.UIUtils;
import org.weltebex.view.RoundedImageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.evberex.MaterialActionsMenuOnClickListener;

/**
 * Rows read the shared feeds list by position. The adapter keeps the list reference it is given
 * and does not copy it, so changes made by the caller show up at the next bind.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read by getItemCount and every bind, so it must not be null. Positions index straight into
     * it.
     */
    private ArrayList<Feed> feeds;
    /**
     * Used to inflate rows, start activities and build dialogs. Many paths cast it to
     * WeltebexActivity or Activity, so it must be an instance of the hosting WeltebexActivity.
     */
    private Context context;
    /**
     * Its child fragment manager hosts the YouTube player. Its getCourseId() decides whether the
     * course badge in a row links to the course screen.
     */
    private FeedFragment fragment;

    private boolean renderImages = true;

    /**
     * Container of the player loaded last. setVideoFragment hides it before showing a player in
     * another row.
     */
    private FrameLayout loadedYoutubeFragmentView = null;

    /**
     * Player fragment loaded last. setVideoFragment removes it before adding a new one, so only
     * one player stays attached.
     */
    private Fragment loadedYoutubeFragment = null;

    /**
     * Compared with Feed.getType() in getItemViewType. FeedViewHolder.bind also places them into
     * row titles.
     */
    public static final String COURSE_TYPE = "course";
    public static final String ASSIGNMENT_TYPE = "assignment";
    public static final String MATERIAL_TYPE = "material";
    public static final String QUIZ_TYPE = "quiz";
    public static final String EXAM_TYPE = "exam";
    public static final String POST_TYPE = "post";
    public static final String ADMIN_NOTICE_TYPE = "admin_notice";
    public static final String POST_TO_COURSE_TYPE = "post_to_course";
    public static final String WELTEBEX_NOTICE_TYPE = "weltebex_notice";
    public static final String ATTENDANCE_TYPE = "attendance";
    public static final String GRADE_TYPE = "grade";

    /**
     * Compared with Feed.getAction() to pick titles and header layouts. ACTION_ABSENT stops
     * FeedViewHolder.bind from writing the title.
     */
    public static final String ACTION_ADD = "add";
    public static final String ACTION_NEW = "new";
    public static final String ACTION_COMMENT = "comment";
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_ABSENT = "absent";

    /**
     * Used when the feed's course is not in the user's course map. Color.parseColor reads it, so
     * it must keep the "#RRGGBB" form.
     */
    public static final String DEFAULT_COURSE_COLOR = "#92cd62";

    /**
     * Request code passed to startActivityForResult when a post-to-course row is tapped. The
     * hosting activity's result handler sees the result under this code.
     */
    public static final int POST_TO_COURSE_REQUEST_CODE = 101;

    /**
     * Stores the references unchanged. The fragment is used later for the YouTube child fragment
     * manager and for the course id check.
     */
    public FeedAdapter(ArrayList<Feed> f, Context c, FeedFragment fragment) {
        this.feeds = f;
        this.context = c;
        this.fragment = fragment;
    }

    public void setRenderImages(boolean renderImages) {
        this.renderImages = renderImages;
    }

    /**
     * Only swaps the list reference. The caller must notify the adapter afterwards so that
     * RecyclerView re-reads counts and rows.
     */
    public void setFeeds(ArrayList<Feed> feeds) {
        this.feeds = feeds;
    }

    /**
     * Picks the layout number from the feed type. Course, assignment and unknown types share 0.
     * Quiz and exam share 1. The numbers must match the cases in onCreateViewHolder. For example,
     * a "material" feed gives 2, and a "quiz" feed gives 1 unless it carries a poll.
     */
    @Override
    public int getItemViewType(int position) {

        int type = 0;

        switch (feeds.get(position).getType()) {
            case COURSE_TYPE:
                type = 0;
                break;
            case ASSIGNMENT_TYPE:
                type = 0;
                break;
            case MATERIAL_TYPE:
                type = 2;
                break;
            case QUIZ_TYPE:
                type = 1;
                break;
            case EXAM_TYPE:
                type = 1;
                break;
            case POST_TYPE:
                type = 3;
                break;
            case ATTENDANCE_TYPE:
                type = 4;
                break;
            case ADMIN_NOTICE_TYPE:
                type = 5;
                break;
            case POST_TO_COURSE_TYPE:
                type = 6;
                break;
            case WELTEBEX_NOTICE_TYPE:
                type = 7;
                break;
            case GRADE_TYPE:
                type = 8;
                break;
            default:
                type = 0;
                break;

        }

        // Runs after the switch, so a poll overrides any type. A "post" feed with a non-null poll
        // gets 9 and the poll layout instead of 3.
        if (feeds.get(position).getPoll() != null) {
            type = 9;
        }

        return type;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself. Each case
     * pairs a layout with the holder class that looks up that layout's view ids.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);

        switch (viewType) {
            case 0:
                return new AssignmentViewHolder(inflater.inflate(R.layout.feed_item_assignment, parent, false));
            case 1:
                return new ExamViewHolder(inflater.inflate(R.layout.feed_item_exam, parent, false));
            case 2:
                return new MaterialViewHolder(inflater.inflate(R.layout.feed_item_material, parent, false));
            case 3:
                return new PostViewHolder(inflater.inflate(R.layout.feed_item_post, parent, false));
            case 4:
                return new AttendanceViewHolder(inflater.inflate(R.layout.feed_item_attendance, parent, false));
            case 5:
                return new AdminNoticeViewHolder(inflater.inflate(R.layout.feed_item_admin_notice, parent, false));
            case 6:
                return new PostToCourseViewHolder(inflater.inflate(R.layout.feed_item_post_to_course, parent, false));
            case 7:
                return new WeltebexNoticeViewHolder(inflater.inflate(R.layout.feed_item_weltebex_message, parent, false));
            case 8:
                return new GradeViewHolder(inflater.inflate(R.layout.feed_item_grade, parent, false));
            case 9:
                return new PollViewHolder(inflater.inflate(R.layout.feed_item_poll, parent, false));
        }

        // Reached only for a view type outside 0 to 9. It falls back to the assignment row.
        return new AssignmentViewHolder(inflater.inflate(R.layout.feed_item_assignment, parent, false));

    }

    /**
     * A null feed skips binding, so the holder keeps whatever it showed before. Admin notice,
     * post-to-course and weltebex notice holders get their own bind. All other holders go through
     * the FeedViewHolder branch.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Feed feed = feeds.get(position);

        if (feed != null) {

            if (holder instanceof GradeViewHolder) {
                GradeViewHolder gradeItem = (GradeViewHolder) holder;
                gradeItem.bind(feed);
            }

            if (holder instanceof AdminNoticeViewHolder) {
                AdminNoticeViewHolder adminNoticeHolder = (AdminNoticeViewHolder) holder;
                adminNoticeHolder.bind(feed);
            } else if (holder instanceof PostToCourseViewHolder) {
                PostToCourseViewHolder postToCourseViewHolder = (PostToCourseViewHolder) holder;
                postToCourseViewHolder.bind(feed);
            } else if (holder instanceof WeltebexNoticeViewHolder) {
                WeltebexNoticeViewHolder weltebexMessageHolder = (WeltebexNoticeViewHolder) holder;
                weltebexMessageHolder.bind(feed);
            } else {
                // The cast works because the holders for types 0 to 4, 8 and 9 all extend
                // FeedViewHolder. A new holder type outside that hierarchy needs its own branch
                // above.
                FeedViewHolder feedHolder = (FeedViewHolder) holder;
                feedHolder.bind(feed);
            }

        }

    }

    /**
     * Uses the size of the current list, so setFeeds must not pass null.
     */
    public int getItemCount() {
        return this.feeds.size();
    }

    /**
     * Row for view type 0, used by course, assignment and unknown feed types. It adds a due date
     * to the clickable base row.
     */
    private class AssignmentViewHolder extends ClickableFeedViewHolder {
        TextView dueDate;

        public AssignmentViewHolder(View view) {
            super(view);
            this.dueDate = (TextView) view.findViewById(R.id.feed_due_date);
        }

        public void bind(Feed feed) {
            super.bind(feed);
            // A null due date leaves the text view untouched, so it keeps what the layout or an
            // earlier bind set.
            if (feed.getDueDate() != null) {
                this.dueDate.setText(DateUtil.dueDateAbbr(feed.getDueDate(), ASSIGNMENT_TYPE));
            }
        }
    }

    /**
     * Grade rows have no detail screen. They extend FeedViewHolder directly and set their own
     * title and icon.
     */
    private class GradeViewHolder extends FeedViewHolder {
        TextView gradeFraction;
        TextView gradePercentage;
        TextView date;
        TextView title;
        Icon icon;

        public GradeViewHolder(View view) {
            super(view);
            this.date = (TextView) view.findViewById(R.id.feed_date);
            this.title = (TextView) view.findViewById(R.id.item_title);
            this.icon = (Icon) view.findViewById(R.id.type_icon);
            this.gradeFraction = (TextView) view.findViewById(R.id.grade_fraction);
            this.gradePercentage = (TextView) view.findViewById(R.id.grade_percentage);
        }

        public void bind(Feed feed) {
            super.bind(feed);

            this.title.setText(feed.getTitle());

            // The icon is a font glyph, so both the glyph string and the icon typeface are needed
            // for it to draw.
            this.icon.setText(FeedAdapter.this.context.getString(R.string.ic_grade));
            this.icon.setTypeface(IcomoonTypefaceHolder.getTypeface());

            // The leading "" makes this string concatenation. A score of 8 out of 10 shows "8/10",
            // and the percentage goes in a separate view as, for example, "80%".
            this.gradeFraction.setText("" + feed.getGradeScore() + "/" + feed.getMaxGradeScore());
            this.gradePercentage.setText(feed.getGradePercentage() + "%");
        }
    }

    /**
     * Row for quiz and exam feeds. It differs from the assignment row only in the layout and in
     * the type passed to dueDateAbbr.
     */
    private class ExamViewHolder extends ClickableFeedViewHolder {
        TextView dueDate;

        public ExamViewHolder(View view) {
            super(view);
            this.dueDate = (TextView) view.findViewById(R.id.feed_due_date);
        }

        public void bind(Feed feed) {
            super.bind(feed);
            if (feed.getDueDate() != null) {
                this.dueDate.setText(DateUtil.dueDateAbbr(feed.getDueDate(), EXAM_TYPE));
            }
        }
    }

    /**
     * Base for rows that open a detail screen. The holder itself is the click listener, and
     * onClick tells the clicked views apart by their class.
     */
    private abstract class ClickableFeedViewHolder extends FeedViewHolder {
        Icon icon;
        TextView title;
        protected RelativeLayout clickableView;

        protected Icon rightArrow;

        public ClickableFeedViewHolder(View view) {
            super(view);
            this.rightArrow = (Icon) view.findViewById(R.id.right_arrow_icon);
            this.icon = (Icon) view.findViewById(R.id.type_icon);
            this.title = (TextView) view.findViewById(R.id.item_title);
            this.clickableView = (RelativeLayout) view.findViewById(R.id.feed_preview);
            // The preview click is wired only when the layout has a feed_preview container.
            if (this.clickableView != null) {
                this.clickableView.setOnClickListener(this);
            }

        }

        /**
         * Runs the shared bind first. The icon glyph comes from the layout; only the typeface is
         * applied here.
         */
        public void bind(Feed feed) {

            super.bind(feed);
            if (icon != null)
                this.icon.setTypeface(IcomoonTypefaceHolder.getTypeface());

            title.setText(feed.getTitle());

            if (this.rightArrow != null) {
                this.rightArrow.setTypeface(IcomoonTypefaceHolder.getTypeface());
            }
        }

        /**
         * Uses the feed stored by the latest bind. The preview RelativeLayout opens
         * CourseworkDetailActivity with type, id, course id, material type, title, file type and
         * parent type as extras. Any other clicked view, such as the course name, goes to the
         * course screen through FeedViewHolder.onClick.
         */
        public void onClick(View v) {
            if (v instanceof RelativeLayout) {
                Intent intent = new Intent(context, CourseworkDetailActivity.class);
                intent.putExtra("type", feed.getType());
                intent.putExtra("id", feed.getId());
                intent.putExtra("courseId", feed.getCourseId());
                intent.putExtra("materialType", feed.getMtype());
                intent.putExtra("title", feed.getTitle());
                intent.putExtra("fileType", feed.getFileType());
                intent.putExtra("relatedType", feed.getParentType());

                context.startActivity(intent);
            } else {
                super.onClick(v);
            }
        }
    }

    /**
     * Absence row. FeedViewHolder.bind skips the title for the absent action, so this holder
     * writes its own fixed title.
     */
    private class AttendanceViewHolder extends FeedViewHolder {
        TextView date;
        TextView title;
        Icon icon;

        public AttendanceViewHolder(View view) {
            super(view);
            this.date = (TextView) view.findViewById(R.id.feed_date);
            this.title = (TextView) view.findViewById(R.id.item_title);
            this.icon = (Icon) view.findViewById(R.id.type_icon);

        }

        public void bind(Feed feed) {
            super.bind(feed);

            this.title.setText("Marked Absent");

            this.icon.setTypeface(IcomoonTypefaceHolder.getTypeface());

            if (feed.getDueDate() != null) {
                // The absence date is stored in the due date field and is formatted with an empty
                // type string.
                this.date.setText(DateUtil.dueDateAbbr(feed.getDueDate(), ""));
            }
        }
    }

    /**
     * Material row. It chooses an icon from the material kind and, for files, offers a download
     * button or an actions menu. Web links that point to YouTube play inline in this row.
     */
    private class MaterialViewHolder extends ClickableFeedViewHolder {
        ImageView spinAnimation;
        ImageView materialIcon;
        Icon materialActionIcon;
        YouTubeThumbnailView youTubeThumbnailView;
        FrameLayout weltebexYoutubeFragment;
        RelativeLayout materialActions;
        LinearLayout miniProviderWrap;
        View bottomDivider;
        View feedPreview;

        public MaterialViewHolder(View view) {
            super(view);
            this.spinAnimation = (ImageView) view.findViewById(R.id.spin_animation);
            this.materialIcon = (ImageView) view.findViewById(R.id.material_icon);
            this.materialActionIcon = (Icon) view.findViewById(R.id.material_action_icon);
            this.youTubeThumbnailView = (YouTubeThumbnailView) view.findViewById(R.id.youtube_thumbnail_view);
            this.weltebexYoutubeFragment = (FrameLayout) view.findViewById(R.id.weltebex_youtube_fragment);
            // The action icon's glyph changes with each bind, but its font does not, so the
            // typeface is set once here.
            this.materialActionIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
            this.materialActions = (RelativeLayout) view.findViewById(R.id.material_actions);
            this.miniProviderWrap = (LinearLayout) view.findViewById(R.id.mini_provider_wrap);
            this.bottomDivider = view.findViewById(R.id.bottom_divider);
            this.feedPreview = view.findViewById(R.id.feed_preview);
            // Hides the coloured course circle inside this row's preview. FeedViewHolder.bind
            // still tints it.
            if (this.feedPreview != null) {
                View courseCircle = this.feedPreview.findViewById(R.id.course_circle);
                if (courseCircle != null) {
                    courseCircle.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Recycled rows may still show the spinner from a download started on an earlier item.
         * This puts the spinner and the action icon back to their idle state.
         */
        private void reset() {
            this.spinAnimation.setVisibility(View.GONE);
            this.materialActionIcon.setVisibility(View.VISIBLE);
        }

        /**
         * Icon choice follows a fixed order. A syllabus parent type comes first, then files (an
         * image thumbnail or an icon by file type), then URLs (YouTube or a hyperlink), and
         * anything else gets the document icon. Only file materials get a working action area.
         */
        public void bind(final Feed feed) {
            super.bind(feed);

            reset();

            // Hides the provider strip, the thumbnail and the player container on every bind.
            // Otherwise a recycled row could still show the previous item's video.
            this.miniProviderWrap.setVisibility(View.GONE);
            this.youTubeThumbnailView.setVisibility(View.GONE);
            this.weltebexYoutubeFragment.setVisibility(View.GONE);

            if (this.bottomDivider != null) {
                this.bottomDivider.setVisibility(View.GONE);
            }

            if ("syllabus".equals(feed.getParentType())) {
                materialIcon.setImageResource(R.drawable.material_syllabus);
                // Reads the course name that super.bind has just written, so super.bind must run
                // before this line.
                this.title.setText("Syllabus: " + this.courseName.getText().toString());
            } else if ("file".equals(feed.getMtype())) {
                if (feed.getFileType() != null && feed.getFileType().startsWith("image")) {
                    if (feed.getDownloadLocation() != null) {
                        // Any failure while loading the thumbnail from the download location falls
                        // back to the generic image icon.
                        try {
                            Bitmap imageBitmap = UIUtils.getThumbnail(WeltebexUtils.getThumbnailLocation(feed.getDownloadLocation()));
                            materialIcon.setImageBitmap(imageBitmap);
                        } catch (Exception e) {
                            materialIcon.setImageResource(R.drawable.material_image);
                        }
                    } else {
                        materialIcon.setImageResource(R.drawable.material_image);
                    }
                } else {
                    materialIcon.setImageResource(WeltebexUtils.getResourceForMaterialIcon(feed.getFileType()));
                }
            } else if ("url".equals(feed.getMtype())) {

                String pattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
                Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                Matcher matcher = compiledPattern.matcher(feed.getHref());

                if (matcher.find() && !StringUtil.isEmpty(matcher.group(1))) {
                    materialIcon.setImageResource(R.drawable.youtube_icon);
                } else {
                    materialIcon.setImageResource(R.drawable.material_hyperlink);
                }

            } else {
                materialIcon.setImageResource(R.drawable.material_doc);
            }

            // Only file materials get download handling. Every other kind has its action area
            // disabled in the else branch below.
            if ("file".equals(feed.getMtype())) {

                // Copies the feed's file and download fields into a Material for the actions menu
                // listener. The body is set to the file type.
                final Material m = new Material();

                m.setDownloadLocation(feed.getDownloadLocation());
                m.setDownloadReference(feed.getDownloadReference());
                m.setDownloadContentType(feed.getDownloadContentType());
                m.setDownloadUri(feed.getDownloadUri());
                m.setId(feed.getId());
                m.setFileType(feed.getFileType());
                m.setMaterialType(feed.getMtype());
                m.setTitle(feed.getTitle());
                m.setBody(feed.getFileType());

                this.materialActions.setEnabled(true);

                // A non-blank download URI marks the file as already fetched, so the icon becomes
                // the down-circle glyph and a tap opens the actions menu. Otherwise the cloud icon
                // starts a download.
                if (feed.getDownloadUri() != null && !feed.getDownloadUri().trim().equals("")) {
                    this.materialActionIcon.setText(R.string.ic_circledown);
                    this.materialActions.setEnabled(true);

                    // Repeats the thumbnail lookup using the Material's copy of the download
                    // location. A failure again falls back to the generic image icon.
                    if (m.getFileType() != null && m.getFileType().startsWith("image")) {
                        try {
                            Bitmap imageBitmap = UIUtils.getThumbnail(WeltebexUtils.getThumbnailLocation(m.getDownloadLocation()));
                            materialIcon.setImageBitmap(imageBitmap);
                        } catch (Exception e) {
                            materialIcon.setImageResource(R.drawable.material_image);
                        }
                    }

                    // A new listener is set on every bind and captures the final feed and m. A
                    // recycled row therefore acts on the item it currently shows.
                    this.materialActions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) FeedAdapter.this.context.getApplicationContext(), FeedFragment.SCREEN_NAME, "download_actions_click", feed.getId(), 0);
                            // Anchors the popup on the tapped action area.
                            // MaterialActionsMenuOnClickListener handles the chosen item with the
                            // Material built above.
                            PopupMenu actionsPopupMenu = new PopupMenu(context, view);
                            actionsPopupMenu.inflate(R.menu.menu_material_actions);
                            actionsPopupMenu.setOnMenuItemClickListener(new MaterialActionsMenuOnClickListener(context, m));
                            actionsPopupMenu.show();
                        }
                    });

                } else {
                    // Not yet fetched. The listener checks storage and permission before it
                    // downloads anything.
                    this.materialActionIcon.setText(R.string.ic_clouddownload);

                    this.materialActions.setEnabled(true);
                    this.materialActions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) FeedAdapter.this.context.getApplicationContext(), FeedFragment.SCREEN_NAME, "download_click", feed.getId(), 0);
                            String downloadLocation;

                            // If external storage is not writable, only an alert is shown and no
                            // download or permission request follows.
                            if (!WeltebexDownloadManager.isExternalStorageWritable()) {
                                AlertDialog storageAlert = new AlertDialog.Builder(context).setTitle(context.getString(R.string.download_error)).setMessage(context.getString(R.string.external_storage_not_writable)).create();
                                storageAlert.show();
                            } else {

                                // Images go to the images storage directory, everything else to
                                // the documents directory, both under "weltebex".
                                if (feed.getFileType() != null && feed.getFileType().startsWith("image")) {
                                    downloadLocation = WeltebexDownloadManager.getImagesStorageDir("weltebex");
                                } else {
                                    downloadLocation = WeltebexDownloadManager.getDocumentsStorageDir("weltebex");
                                }

                                // With write permission, the action icon is hidden and
                                // WeltebexDownloadManager gets the spinner and action views so it
                                // can show progress in this row.
                                if (WeltebexPermissionManager.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    materialActionIcon.setVisibility(View.GONE);
                                    WeltebexDownloadManager bdm = new WeltebexDownloadManager(context, downloadLocation, feed.getId(), spinAnimation, materialActions);
                                    bdm.execute();
                                } else {
                                    // Without permission, the download parameters are stored on
                                    // the activity so its permission-result handler can start the
                                    // same download. Context must be a WeltebexActivity; the request
                                    // code is 3.
                                    WeltebexActivity activity = (WeltebexActivity) context;
                                    activity.setMaterialId(feed.getId());
                                    activity.setViewIcon(spinAnimation);
                                    activity.setMaterialActions(materialActions);
                                    activity.setDownloadLocation(downloadLocation);

                                    // Read and write storage permissions are requested together,
                                    // with a rationale string for requestPermission to show.
                                    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    WeltebexPermissionManager.requestPermission(activity, v, permissions, R.string.download_rationale, WeltebexActivity.REQUEST_STORAGE);

                                }
                            }
                        }
                    });

                }
            } else {
                // Non-file materials have no download action. setClickable(false) must come after
                // setOnClickListener(null), because setting any listener, null included, marks the
                // view as clickable again.
                this.spinAnimation.setVisibility(View.GONE);
                this.materialActionIcon.setVisibility(View.GONE);
                this.materialActions.setOnClickListener(null);
                this.materialActions.setClickable(false);
            }

        }

        /**
         * Click handling goes in order. A YouTube URL plays inline. A fetched image opens the
         * detail screen. Any other fetched file opens in an external viewer. Everything else goes
         * to the base click.
         */
        public void onClick(View v) {

            // Reapplies the same pattern used in bind to get the video id at click time.
            if ("url".equals(feed.getMtype())) {

                String pattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
                Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                Matcher matcher = compiledPattern.matcher(feed.getHref());

                if (matcher.find() && !StringUtil.isEmpty(matcher.group(1))) {
                    String videoId = matcher.group(1);
                    try {
                        setVideoFragment(videoId, weltebexYoutubeFragment);
                        // Returns only when the player was set up. An exception is swallowed, and
                        // the click falls through to the download checks.
                        return;
                    } catch (Exception e) {
                    }
                }
            }

            if (feed.getDownloadUri() != null && !feed.getDownloadUri().trim().equals("")) {

                // Fetched images are shown by the detail screen inside the app, not by an external
                // viewer.
                if (feed.getDownloadContentType() != null && feed.getDownloadContentType().startsWith("image")) {
                    super.onClick(v);
                    return;
                }

                Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                fileIntent.setDataAndType(Uri.parse(feed.getDownloadUri()), feed.getDownloadContentType());
                // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the user
                // leaves it.
                fileIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                Intent chooserIntent = Intent.createChooser(fileIntent, "Open Material");

                // The plain view intent is queried here, not the chooser. The chooser intent
                // resolves to the system chooser even when no app can open the content type.
                List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(fileIntent, 0);

                // With no matching viewer, an alert is shown, and its OK button opens the detail
                // screen instead.
                if (resolveInfoList.size() == 0) {
                    AlertDialog notValidAlert = new AlertDialog.Builder(context).setTitle(context.getString(R.string.no_viewer_app_title)).setMessage(context.getString(R.string.no_viewer_app_message)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The qualified super call reaches ClickableFeedViewHolder.onClick
                            // from inside the anonymous dialog listener. The captured v decides
                            // which screen opens.
                            MaterialViewHolder.super.onClick(v);
                        }
                    }).create();
                    notValidAlert.show();
                    return;
                }

                try {
                    context.startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    AlertDialog notValidAlert = new AlertDialog.Builder(context).setTitle(context.getString(R.string.no_viewer_app_title)).setMessage(context.getString(R.string.no_viewer_app_message)).create();
                    notValidAlert.show();
                    super.onClick(v);
                }

            } else {
                super.onClick(v);
            }

        }

    }

    /**
     * Post row. It shows the author's picture and name, an optional sender-to-recipient line, a
     * delete icon for the user's own posts and an inline player for a YouTube link in the text.
     */
    private class PostViewHolder extends FeedViewHolder {

        RoundedImageView profImage;
        TextView profName, postText;
        View feedHeader;
        TextView feedTimelineInline;
        View dividerLine;
        Icon deletePost;
        TextView studentAuthorName;
        TextView p2pPointer;

        FrameLayout youtubeFragment;

        ImageView youtubeIcon;

        public PostViewHolder(View view) {
            super(view);
            this.profImage = (RoundedImageView) view.findViewById(R.id.prof_image);
            this.profName = (TextView) view.findViewById(R.id.prof_name);
            this.postText = (TextView) view.findViewById(R.id.post_text);
            this.feedHeader = view.findViewById(R.id.feed_header);
            this.feedTimelineInline = (TextView) view.findViewById(R.id.feed_timeline_inline);
            this.dividerLine = view.findViewById(R.id.divider_line);
            this.studentAuthorName = (TextView) view.findViewById(R.id.student_author_name);
            this.p2pPointer = (TextView) view.findViewById(R.id.p2pPointer);
            this.deletePost = (Icon) view.findViewById(R.id.post_delete);

            this.youtubeFragment = (FrameLayout) view.findViewById(R.id.weltebex_youtube_fragment);

            this.youtubeIcon = (ImageView) view.findViewById(R.id.youtube_icon);

        }

        /**
         * Clears the YouTube icon, the container and the text click listener first. A recycled row
         * must not keep the link handling of a post without a video.
         */
        public void bind(final Feed feed) {

            this.youtubeIcon.setVisibility(View.GONE);
            this.youtubeFragment.setVisibility(View.GONE);
            this.postText.setOnClickListener(null);
            this.postText.setClickable(false);

            // Comment activity shows the full header and divider, where FeedViewHolder writes the
            // commenter title. Other actions hide the header and show the time inline next to the
            // author.
            if (!ACTION_COMMENT.equals(feed.getAction())) {
                this.feedHeader.setVisibility(View.GONE);
                this.feedTimelineInline.setText(DateUtil.timelineAbbr(feed.getTimeStamp()));
                this.feedTimelineInline.setVisibility(View.VISIBLE);
                this.dividerLine.setVisibility(View.GONE);
            } else {
                this.feedHeader.setVisibility(View.VISIBLE);
                this.feedTimelineInline.setVisibility(View.GONE);
                this.dividerLine.setVisibility(View.VISIBLE);
            }

            Author feedAuthor = feed.getAuthor();

            if (feedAuthor != null && feedAuthor.getImageUrl() != null) {
                // Builds the thumbnail URL from the API endpoint. An image id of "42" gives
                // API_ENDPOINT + "resource/42/thumb". The guest image is the placeholder.
                String imageUrl = context.getResources().getText(R.string.API_ENDPOINT) + "resource/" + feed.getAuthor().getImageUrl() + "/thumb";
                ((WeltebexActivity) context).loadImage(imageUrl, this.profImage, R.drawable.guest_profile_image);
            }

            this.postText.setText(feed.getTitle());

            // super.bind runs after the post text is set and before the name logic. The reply
            // wording below must overwrite the title that super.bind writes, so this order has to
            // stay.
            super.bind(feed);
            String toName = feedAuthor != null ? feedAuthor.getToName() : null;
            // A recipient name marks a directed post. The main name shows the recipient and the
            // small name shows the sender, joined by a right-pointing triangle. Undirected posts
            // show the author and clear both extras so recycled text does not remain.
            if (toName != null) {
                this.profName.setText(feedAuthor.getToName());
                this.studentAuthorName.setText(feedAuthor.getName());
                this.p2pPointer.setText("\u25b6");

                if (ACTION_COMMENT.equals(feed.getAction())) {
                    String titleText;
                    String titleTextSuffix = "";
                    // Uses the author of the last comment in the list. If the last comment's
                    // author is named "X", the header reads "X replied to this message". With no
                    // comments or no author, a generic line is shown.
                    if (feed.getComments() != null && feed.getComments().size() > 0 && feed.getComments().get(feed.getComments().size() - 1).getAuthor() != null) {
                        titleText = feed.getComments().get(feed.getComments().size() - 1).getAuthor().getName();
                        titleTextSuffix = " replied to this message";
                    } else {
                        titleText = "New reply to this message ";
                    }
                    this.feedTitle.setText(titleText);
                    this.feedTitleSuffix.setText(titleTextSuffix);
                }
            } else {
                this.profName.setText(feedAuthor != null ? feedAuthor.getName() : "");
                this.studentAuthorName.setText("");
                this.p2pPointer.setText("");
            }
            final UserInfo info = UserInfo.getInstance(context);
            // The delete icon appears only when the post author's id matches the signed-in user's
            // id from UserInfo. In every other case it is hidden.
            if (feed.getAuthor() != null && feed.getAuthor().getId() == info.getId()) {
                this.deletePost.setTypeface(IcomoonTypefaceHolder.getTypeface());
                this.deletePost.setVisibility(View.VISIBLE);
                this.deletePost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion runs only after the user confirms. "No" has an empty handler,
                        // so the dialog just closes.
                        new AlertDialog.Builder(context)
                                .setMessage("Are you sure you want to delete the post?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        new DeletePost((WeltebexActivity) context, feed).execute();
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
                    }
                });
            } else {
                this.deletePost.setVisibility(View.GONE);
            }

            // Scans the post text with the YouTube pattern. A match shows the play icon, and
            // tapping either the icon or the text loads that video into this row's container.
            String pattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
            Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = compiledPattern.matcher(feed.getTitle());

            if (matcher.find() && !StringUtil.isEmpty(matcher.group(1))) {
                final String videoId = matcher.group(1);

                this.youtubeIcon.setVisibility(View.VISIBLE);

                View.OnClickListener youtubeClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeedAdapter.this.setVideoFragment(videoId, youtubeFragment);
                    }
                };

                this.youtubeIcon.setOnClickListener(youtubeClick);
                this.postText.setOnClickListener(youtubeClick);
            }
        }
    }

    /**
     * Prompt row that opens the post composer. It is not a FeedViewHolder, so it has no course
     * header, comments or timeline.
     */
    private class PostToCourseViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView postText;
        Icon iconPost;
        Icon rightArrow;

        public PostToCourseViewHolder(View view) {
            super(view);
            this.view = view;
            this.iconPost = (Icon) view.findViewById(R.id.icon_post);
            this.rightArrow = (Icon) view.findViewById(R.id.right_arrow_icon);
            this.postText = (TextView) view.findViewById(R.id.post_text);
            // The prompt depends only on the signed-in user's type, so it is set once here and not
            // on each bind.
            String userType = UserInfo.getInstance(FeedAdapter.this.context).getUserType();
            if ("student".equals(userType)) {
                this.postText.setText(R.string.student_teacher_post_text);
            } else {
                this.postText.setText(R.string.teacher_post_text);
            }
        }

        /**
         * Each bind sets a new row listener that captures the current feed's course id. The result
         * comes back to the activity under POST_TO_COURSE_REQUEST_CODE.
         */
        public void bind(final Feed feed) {
            if (feed == null) {
                return;
            }
            this.iconPost.setTypeface(IcomoonTypefaceHolder.getTypeface());
            this.rightArrow.setTypeface(IcomoonTypefaceHolder.getTypeface());
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PostActivity.class);
                    intent.putExtra("courseId", feed.getCourseId());
                    intent.putExtra("post_text", postText.getText().toString());
                    intent.putExtra("IsFromPostToCourse", true);
                    ((Activity) context).startActivityForResult(intent, POST_TO_COURSE_REQUEST_CODE);
                }
            });
        }
    }

    /**
     * Shared base for feed rows. It looks up the common header views, keeps the bound feed for
     * click handlers and hides the soft keyboard when a touch begins on the row.
     */
    private abstract class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView feedTitle;
        protected TextView feedTitleSuffix;
        protected View courseCircle;
        protected TextView courseName;
        protected TextView timeline;
        protected LinearLayout comments;
        /**
         * Set by bind and read by onClick in this class and its subclasses. It stays null until
         * the first bind with a non-null feed.
         */
        protected Feed feed;
        LinearLayout relatedMaterials;

        public FeedViewHolder(View view) {
            super(view);
            this.feedTitle = (TextView) view.findViewById(R.id.feed_title);
            this.feedTitleSuffix = (TextView) view.findViewById(R.id.feed_title_suffix);
            this.courseCircle = view.findViewById(R.id.course_circle);
            this.courseName = (TextView) view.findViewById(R.id.course_name);
            this.timeline = (TextView) view.findViewById(R.id.feed_timeline);

            this.comments = (LinearLayout) view.findViewById(R.id.comment_list);
            this.relatedMaterials = (LinearLayout) view.findViewById(R.id.related_material_list);

            // Hides the soft keyboard when a touch starts on the row. The cast needs the context
            // to be an Activity.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        UIUtils.hideSoftKeyboard((Activity) context);
                    }
                    return true;
                }
            });
        }

        /**
         * Opens the course screen with the stored feed's course id and name. bind wires this to
         * the course circle and course name.
         */
        public void onClick(View v) {
            Intent intent = new Intent(context, CourseActivity.class);
            intent.putExtra("course_id", feed.getCourseId());
            intent.putExtra("course_name", feed.getCourseName());
            context.startActivity(intent);
        }

        /**
         * Builds the header text from the action and type. For example, "add" with type "quiz"
         * gives "New " + toCamelCase("quiz") + " Added", and "update" gives the converted type + "
         * Updated". An action that matches none of these leaves both strings empty.
         */
        public void bind(Feed feed) {

            if (feed == null) {
                return;
            }

            this.feed = feed;

            String title = "";
            String titleSuffix = "";
            if (ACTION_ADD.equals(feed.getAction()) || ACTION_NEW.equals(feed.getAction())) {
                // New posts get no generated title. The post layout shows the author and text
                // instead.
                if (POST_TYPE.equals(feed.getType())) {

                } else {
                    title = "New " + StringUtil.toCamelCase(feed.getType()) + " Added";
                }
            } else if (ACTION_UPDATE.equals(feed.getAction())) {
                title = StringUtil.toCamelCase(feed.getType()) + " Updated";

            } else if (ACTION_COMMENT.equals(feed.getAction())) {
                // Uses the author of the last comment. An author named "X" on a quiz gives "X"
                // with the suffix "commented on this quiz". With no usable author it reads "New
                // Comment on this quiz".
                if (feed.getComments() != null && feed.getComments().size() > 0 && feed.getComments().get(feed.getComments().size() - 1).getAuthor() != null) {
                    title = feed.getComments().get(feed.getComments().size() - 1).getAuthor().getName();
                    titleSuffix = "commented on this " + feed.getType();
                } else {
                    title = "New Comment on this " + feed.getType();
                }
            }

            // Absence rows set their own title, so the generated text is not written for them.
            if (!ACTION_ABSENT.equals(feed.getAction())) {
                this.feedTitle.setText(title);
                this.feedTitleSuffix.setText(titleSuffix);
            }

            // Colour and name come from the user's course map, keyed by course id. A stored colour
            // of "3fa9f5" becomes "#3fa9f5". An unknown course keeps the default green and an
            // empty name. Color.parseColor throws on a malformed colour.
            String cColor = DEFAULT_COURSE_COLOR;
            String cName = "";
            UserInfo info = UserInfo.getInstance(context);
            Course relatedCourse = info.getCourses().get(feed.getCourseId());

            if (relatedCourse != null) {
                cColor = "#" + relatedCourse.getColor();
                cName = relatedCourse.getName();
            }

            int colour = Color.parseColor(cColor);
            // The cast needs course_circle's background to be a GradientDrawable. setColor tints
            // that drawable in place.
            GradientDrawable drawable = (GradientDrawable) courseCircle.getBackground();
            drawable.setColor(colour);

            // Prefers the course name carried by the feed and falls back to the name from the
            // user's course map.
            this.courseName.setText((feed.getCourseName() != null) ? feed.getCourseName() : cName);

            // A course id of 0 means the list is not scoped to one course. Only then do the badge
            // and the name link to the course screen.
            if (fragment.getCourseId() == 0) {
                this.courseCircle.setOnClickListener(this);
                this.courseName.setOnClickListener(this);
            }

            this.timeline.setText(DateUtil.timelineAbbr(feed.getTimeStamp()));

            // Comments are filled only when the layout has a comment list.
            if (this.comments != null) {
                WeltebexUtils.populateComments(this.comments, context, feed.getComments(), feed, false);
            }

            if (this.relatedMaterials != null) {
                // Old material previews are removed before new ones are added, so recycled rows do
                // not stack previews.
                if (feed.getMaterials() != null && feed.getMaterials().size() > 0) {
                    this.relatedMaterials.removeAllViews();
                    WeltebexUtils.populateMaterialPreview((WeltebexActivity) context, feed.getMaterials(), this.relatedMaterials, 0);
                    this.relatedMaterials.setVisibility(View.VISIBLE);
                } else {
                    this.relatedMaterials.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Institution or user notice row with a sender line, picture, text, related materials and
     * optional comments. It does not extend FeedViewHolder, so none of the shared header logic
     * applies.
     */
    private class AdminNoticeViewHolder extends RecyclerView.ViewHolder {

        ImageView instImage;
        TextView author;
        TextView postText;
        TextView feedTimelineInline;
        LinearLayout comments;
        LinearLayout relatedMaterials;

        public AdminNoticeViewHolder(View view) {
            super(view);

            this.instImage = (ImageView) view.findViewById(R.id.inst_image);
            this.author = (TextView) view.findViewById(R.id.inst_name);
            this.postText = (TextView) view.findViewById(R.id.post_text);
            this.feedTimelineInline = (TextView) view.findViewById(R.id.feed_timeline_inline);
            this.comments = (LinearLayout) view.findViewById(R.id.comment_list);
            this.relatedMaterials = (LinearLayout) view.findViewById(R.id.related_material_list);
        }

        public void bind(Feed feed) {

            this.feedTimelineInline.setText(DateUtil.timelineAbbr(feed.getTimeStamp()));

            // The sender line and picture are set only when the author has an image URL.
            if (feed.getAuthor() != null && feed.getAuthor().getImageUrl() != null) {

                this.author.setText("Message from " + feed.getAuthor().getName());

                String imageUrl = feed.getAuthor().getImageUrl();
                // Images of "user" authors go through the API resource path. Other author types
                // use the image URL exactly as given.
                if ("user".equals(feed.getAuthor().getType())) {
                    imageUrl = context.getResources().getText(R.string.API_ENDPOINT) + "resource/" + feed.getAuthor().getImageUrl() + "/thumb";
                }

                ((WeltebexActivity) context).loadImage(imageUrl, this.instImage, R.drawable.guest_profile_image, true, 200, null);
            }

            this.postText.setText(feed.getTitle());

            // Previews are cleared before the emptiness check, so a recycled row loses old
            // previews even when the new notice has none.
            if (this.relatedMaterials != null) {
                this.relatedMaterials.removeAllViews();
                if (feed.getMaterials() != null && feed.getMaterials().size() > 0) {
                    WeltebexUtils.populateMaterialPreview((WeltebexActivity) context, feed.getMaterials(), this.relatedMaterials, 0);
                    this.relatedMaterials.setVisibility(View.VISIBLE);
                } else {
                    this.relatedMaterials.setVisibility(View.GONE);
                }
            }

            // Comments show only when getAllowComments returns the exact string "true".
            if (this.comments != null && "true".equals(feed.getAllowComments())) {
                this.comments.setVisibility(View.VISIBLE);
                WeltebexUtils.populateComments(this.comments, context, feed.getComments(), feed, false);
            } else {
                this.comments.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Notice row with HTML messages, checkbox options that may include free text, an action button
     * that posts feedback, and a close icon that deletes the notice.
     */
    private class WeltebexNoticeViewHolder extends RecyclerView.ViewHolder implements IWeltebexServiceCaller {

        TextView weltebexMessageTitle;
        Icon weltebexMessageClose;
        LinearLayout weltebexMessageMessages;
        LinearLayout weltebexMessageOptions;
        Button weltebexMessageActionButton;
        TextView feedbackResponseText;
        /**
         * One response map per option, in display order. Each map holds name, value ("true" or
         * "false") and, when free text is allowed, an addl_text key.
         */
        List<Map<String, String>> params = new ArrayList<>();
        /**
         * Holds the edit text inflated last while bind builds the options. bind adds it right
         * after its checkbox.
         */
        EditText additionalText;
        /**
         * Keyed by map identity, not by equality. The response maps change after they are stored
         * as keys, when value flips between "true" and "false", and two options can have equal
         * contents. A HashMap would then fail to find the right edit text.
         */
        Map<Map<String, String>, EditText> additionalTexts = new IdentityHashMap<>();
        /**
         * Cast view of the bound feed. The service callbacks and removeNotice read the action URI
         * and response texts from it.
         */
        WeltebexFeed feed;
        ProgressDialog progressDialog;

        public WeltebexNoticeViewHolder(View view) {
            super(view);

            this.weltebexMessageTitle = (TextView) view.findViewById(R.id.weltebex_message_title);
            this.weltebexMessageClose = (Icon) view.findViewById(R.id.icon_delete);
            this.weltebexMessageMessages = (LinearLayout) view.findViewById(R.id.weltebex_message_messages);
            this.weltebexMessageOptions = (LinearLayout) view.findViewById(R.id.weltebex_message_options);
            this.weltebexMessageActionButton = (Button) view.findViewById(R.id.weltebex_message_action_button);
            this.feedbackResponseText = (TextView) view.findViewById(R.id.feedback_response_text);
        }

        /**
         * Runs before the feedback request. Only notices with an action URI disable the button and
         * show a progress dialog that the user cannot cancel.
         */
        @Override
        public void preServiceCallerExecute() {
            if (StringUtil.isEmpty(feed.getActionURI())) {
                return;
            }

            this.weltebexMessageActionButton.setEnabled(false);
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage("Submitting Feedback...");
            this.progressDialog.show();
        }

        /**
         * On success, the options are replaced by the response text and the button becomes a close
         * button that removes the notice. On failure, an alert names either a network problem or a
         * general error, and the button is enabled again so the user can retry.
         */
        @Override
        public void postServiceCallerExecute(String id, boolean serviceStatus, String response, Exception e) {

            if (StringUtil.isEmpty(feed.getActionURI())) {
                return;
            }

            if (serviceStatus) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                this.weltebexMessageActionButton.setEnabled(true);
                // Empty custom texts fall back to built-in defaults for the button label and the
                // HTML thank-you message.
                if (StringUtil.isEmpty(feed.getFeedbackResponseButtonText())) {
                    this.weltebexMessageActionButton.setText("Got it, Thanks");
                } else {
                    this.weltebexMessageActionButton.setText(feed.getFeedbackResponseButtonText());
                }
                this.feedbackResponseText.setVisibility(View.VISIBLE);
                this.weltebexMessageOptions.setVisibility(View.GONE);
                if (StringUtil.isEmpty(feed.getFeedbackResponseText())) {
                    this.feedbackResponseText.setText(Html.fromHtml("<b>Thanks for your feedback!</b><br/><br/> We are continously working to make Weltebex better, and your feedback is very valuable."));
                } else {
                    this.feedbackResponseText.setText(Html.fromHtml(feed.getFeedbackResponseText()));
                }

                this.weltebexMessageActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeNotice();
                    }
                });

            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                final AlertDialog alert = new AlertDialog.Builder(context).create();


                alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        alert.dismiss();
                    }
                });
                // NoInternetConnectionException gets its own title and message. Any other failure
                // shows a general error.
                if (e != null && e instanceof NoInternetConnectionException) {
                    alert.setTitle(context.getString(R.string.no_network_error));
                    alert.setMessage("Please check your internet connection and try again.");
                } else {
                    alert.setTitle("Error");
                    alert.setMessage("There was an error submitting your feedback.");
                }
                alert.show();
                this.weltebexMessageActionButton.setEnabled(true);
            }
        }

        /**
         * Starts the server-side delete and removes the entry from the activity's list right away,
         * without waiting for the task to finish.
         */
        public void removeNotice() {
            DeleteWeltebexNoticeAsyncTask task = new DeleteWeltebexNoticeAsyncTask(feed);
            task.execute();
            ((WeltebexActivity) context).removeFeedEntry(feed);
        }

        /**
         * Clears the responses and the edit text map first. A recycled row must not submit options
         * left from a previous notice.
         */
        public void bind(final Feed feed) {

            this.params.clear();
            this.additionalTexts.clear();
            // Feeds of type weltebex_notice must be WeltebexFeed instances, or this cast throws
            // ClassCastException.
            this.feed = (WeltebexFeed) feed;
            this.feedbackResponseText.setVisibility(View.GONE);
            this.weltebexMessageClose.setTypeface(IcomoonTypefaceHolder.getTypeface());
            this.weltebexMessageTitle.setText(feed.getTitle());
            this.weltebexMessageClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A notice with an action URI is closed by sending the current option state
                    // without a callback. In every case the notice is then deleted and removed
                    // from the list.
                    if (!StringUtil.isEmpty(WeltebexNoticeViewHolder.this.feed.getActionURI())) {
                        WeltebexNoticeViewHolder.this.submitFeedback(false);
                    }
                    removeNotice();
                }
            });

            // Each message is rendered from HTML into its own text view, inflated with no parent.
            // The container is emptied first.
            if (this.feed.getMessages() != null && this.feed.getMessages().size() > 0) {
                LayoutInflater inflater = LayoutInflater.from(context);
                this.weltebexMessageMessages.removeAllViews();
                this.weltebexMessageMessages.setVisibility(View.VISIBLE);
                for (String message : this.feed.getMessages()) {
                    TextView view = (TextView) inflater.inflate(R.layout.component_text_view, null);
                    view.setText(Html.fromHtml(message));
                    this.weltebexMessageMessages.addView(view);
                }
            } else {
                this.weltebexMessageMessages.setVisibility(View.GONE);
            }

            if (this.feed.getOptions() != null && this.feed.getOptions().size() > 0) {
                LayoutInflater inflater = LayoutInflater.from(context);
                this.weltebexMessageOptions.removeAllViews();
                this.weltebexMessageOptions.setVisibility(View.VISIBLE);
                // Each option starts unchecked, with value "false". If addl_text is exactly
                // "true", a hidden edit text is created and linked to the option's map, and the
                // map gets an empty addl_text placeholder that submitFeedback recognises.
                for (final Map<String, String> option : this.feed.getOptions()) {
                    final CheckBox optionView = (CheckBox) inflater.inflate(R.layout.component_checkbox_item, null);
                    optionView.setText(option.get("title"));
                    final Map<String, String> optionResponseMap = new HashMap<>();
                    optionResponseMap.put("name", option.get("name"));
                    optionResponseMap.put("value", "false");
                    boolean gotAddlText = false;
                    if (option.get("addl_text") != null && "true".equals(option.get("addl_text"))) {
                        this.additionalText = (EditText) inflater.inflate(R.layout.component_edit_text, null);
                        this.additionalText.setVisibility(View.GONE);
                        additionalTexts.put(optionResponseMap, this.additionalText);
                        optionResponseMap.put("addl_text", "");
                        gotAddlText = true;
                    }
                    params.add(optionResponseMap);
                    // A tap writes the checkbox state into the map as a string. An option with
                    // free text shows its edit text when checked and hides it when unchecked.
                    optionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (optionView.isChecked()) {
                                optionResponseMap.put("value", "true");
                                if (optionResponseMap.get("addl_text") != null) {
                                    additionalTexts.get(optionResponseMap).setVisibility(View.VISIBLE);
                                }
                            } else {
                                optionResponseMap.put("value", "false");
                                if (optionResponseMap.get("addl_text") != null) {
                                    additionalTexts.get(optionResponseMap).setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                    this.weltebexMessageOptions.addView(optionView);
                    if (gotAddlText) {
                        this.weltebexMessageOptions.addView(this.additionalText);
                    }
                }

            } else {
                this.weltebexMessageOptions.setVisibility(View.GONE);
            }

            // Notices without an action URI have no submit button. They can only be closed.
            if (StringUtil.isEmpty(this.feed.getActionURI())) {
                this.weltebexMessageActionButton.setVisibility(View.GONE);
            } else {
                this.weltebexMessageActionButton.setVisibility(View.VISIBLE);
                this.weltebexMessageActionButton.setText(this.feed.getActionButtonText());
                this.weltebexMessageActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitFeedback(true);
                    }
                });
            }

        }

        /**
         * Builds the form payload weltebex_notice_id plus "response", a JSON array string such as
         * [{"name":"a","value":"true","addl_text":"..."}]. With withCallback false, no progress
         * dialog or result handling runs.
         */
        protected void submitFeedback(boolean withCallback) {
            // For example, two options where only "a" is checked and has the text "hi" send
            // response=[{"name":"a","value":"true","addl_text":"hi"},{"name":"b","value":"false"}].
            // Key order within each object follows the map.
            Map<String, String> payload = new HashMap<>();
            payload.put("weltebex_notice_id", feed.getId());

            JSONArray responseOptions = new JSONArray();
            for (Map<String, String> option : params) {
                JSONObject jsonOption = new JSONObject();

                for (String key : option.keySet()) {
                    try {
                        // Free text is read from the linked edit text at submit time. The empty
                        // placeholder in the map only marks that the key exists.
                        if ("addl_text".equals(key)) {
                            jsonOption.put(key, additionalTexts.get(option).getText().toString());
                        } else {
                            jsonOption.put(key, option.get(key));
                        }
                    } catch (JSONException e) {

                    }
                }
                responseOptions.put(jsonOption);
            }
            payload.put("response", responseOptions.toString());

            // The request URL is the API endpoint followed by the notice's action URI. The id
            // argument is an empty string, and the listener is this holder only when withCallback
            // is true.
            WeltebexServiceCallerAsyncTask task = new WeltebexServiceCallerAsyncTask((WeltebexActivity) context, context.getString(R.string.API_ENDPOINT) + this.feed.getActionURI(), payload, WeltebexServiceHandler.POST, "", withCallback ? this : null);
            task.execute();
        }
    }

    /**
     * Poll row. Requests are chained and told apart by their type string. A poll without a
     * question goes poll_get, then player_get, then report_get. A choice tap goes question_submit,
     * then poll_submit. Results are saved to the database and re-rendered.
     */
    private class PollViewHolder extends FeedViewHolder implements IWeltebexServiceCaller {

        RoundedImageView profImage;
        TextView profName, postText;
        View feedHeader;
        TextView feedTimelineInline;
        View dividerLine;
        Icon deletePost;
        TextView studentAuthorName;
        TextView p2pPointer;

        LinearLayout pollQuestion;
        LinearLayout answerChoices;
        Icon pollIcon;

        TextView changeAnswers;

        /**
         * The poll currently shown. callerFor compares against it to drop responses meant for a
         * poll this row no longer shows.
         */
        Poll poll;
        ProgressDialog pDialog;
        /**
         * Set when a choice is tapped. It is reused in the poll_submit payload after
         * question_submit succeeds.
         */
        String answeredChoice;

        @Override
        public void preServiceCallerExecute() {

        }

        /**
         * Runs on each chained response. Any exception, including a JSON parse error, is logged
         * with the request type and closes the progress dialog. Only a failed question_submit also
         * shows a toast.
         */
        @Override
        public void postServiceCallerExecute(String type, boolean serviceStatus, String moreInfo, Exception e) {
            try {
                switch (type) {
                    // Fills the existing poll object from the fetched JSON, saves it, then fetches
                    // the player content from the poll URL.
                    case "poll_get":
                        if (e != null) {
                            return;
                        }

                        JSONObject json = new JSONObject(moreInfo);
                        poll.parseFromJson(json);

                        if (poll != null) {
                            WeltebexDatabaseHelper.savePoll(poll, true);

                            WeltebexServiceCallerAsyncTask playerTask = new WeltebexServiceCallerAsyncTask(
                                    (WeltebexActivity) context,
                                    FeedAdapter.this.context.getString(R.string.LIBRARY_API_ENDPOINT) + poll.getPollUrl(),
                                    new HashMap<String, String>(),
                                    WeltebexServiceHandler.GET,
                                    "player_get",
                                    callerFor(poll)
                            );

                            playerTask.execute();
                        }

                        break;

                    // Adds the child content, saves, requests the report, and renders the question
                    // and choices before the report data arrives.
                    case "player_get":
                        if (e != null) {
                            return;
                        }
                        json = new JSONObject(moreInfo);
                        poll.parseChildren(json);

                        WeltebexDatabaseHelper.savePoll(poll, true);

                        // Request Report
                        WeltebexServiceCallerAsyncTask reportTask = new WeltebexServiceCallerAsyncTask((WeltebexActivity) context, FeedAdapter.this.context.getString(R.string.LIBRARY_API_ENDPOINT) + poll.getReportUrl(), new HashMap<String, String>(), WeltebexServiceHandler.GET, "report_get", callerFor(poll));
                        reportTask.execute();

                        populateQuestion();
                        populateAnswerChoices();

                        break;

                    // The dialog is closed before the error check, so it closes whether or not the
                    // report loaded. Choices are drawn again so they show the report data.
                    case "report_get":
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }

                        if (e != null) {
                            return;
                        }

                        json = new JSONObject(moreInfo);
                        poll.parseReportData(json);

                        WeltebexDatabaseHelper.savePoll(poll, false);
                        populateAnswerChoices();

                        break;

                    // The question answer has been stored. The same choice is now posted against
                    // the poll activity. This holder is passed directly, not through callerFor, so
                    // the response is handled even if the row was rebound meanwhile.
                    case "question_submit":
                        if (e != null) {
                            Toast.makeText(context, "There was an error submitting your response", Toast.LENGTH_LONG).show();
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }
                            return;
                        }

                        // The data field is JSON with mid, action "submit", nodeId, activity
                        // "Poll" and activityId, and payload is a nested JSON string. A choice id
                        // of "c2" gives the payload {"answers":{"c2":true}}. enrollId is sent as a
                        // separate form field.
                        Map<String, String> params = new HashMap<>();
                        JSONObject jsonData = new JSONObject();
                        try {
                            jsonData.put("mid", poll.getMilestoneId());
                            jsonData.put("action", "submit");
                            jsonData.put("nodeId", poll.getPollNodeId());
                            jsonData.put("activity", "Poll");
                            jsonData.put("activityId", poll.getPollActivityId());

                            JSONObject payload = new JSONObject();
                            JSONObject answers = new JSONObject();

                            if (answeredChoice != null) {
                                answers.put(answeredChoice, true);
                            }

                            payload.put("answers", answers);
                            jsonData.put("payload", payload.toString());
                            params.put("data", jsonData.toString());
                        } catch (JSONException ignored) {

                        }
                        params.put("enrollId", String.valueOf(poll.getEnrollId()));

                        WeltebexServiceCallerAsyncTask pollTask = new WeltebexServiceCallerAsyncTask(
                                (WeltebexActivity) context,
                                FeedAdapter.this.context.getString(R.string.LIBRARY_API_ENDPOINT) + poll.getSubmitUrl(),
                                params,
                                WeltebexServiceHandler.POST,
                                "poll_submit",
                                this
                        );

                        pollTask.execute();
                        break;

                    // On success the poll is marked submitted, the report from the response is
                    // applied and saved, and the choices are drawn again as results.
                    case "poll_submit":
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }

                        if (e != null) {
                            Toast.makeText(context, "There was an error submitting your response", Toast.LENGTH_LONG).show();
                            return;
                        }

                        Toast.makeText(context, "Your response has been submitted.", Toast.LENGTH_LONG).show();

                        json = new JSONObject(moreInfo);
                        poll.setSubmitted(true);
                        poll.parseReportData(json);
                        WeltebexDatabaseHelper.savePoll(poll, false);
                        populateAnswerChoices();

                        break;
                }
            } catch (Exception ex) {
                Log.e("FeedAdapter", "Poll request failed: " + type, ex);
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                if ("question_submit".equals(type)) {
                    Toast.makeText(context, "There was an error submitting your response", Toast.LENGTH_LONG).show();
                }
            }

        }

        /**
         * The poll icon's font is set once, because its glyph comes from the layout and does not
         * change per bind.
         */
        public PollViewHolder(View view) {

            super(view);

            this.profImage = (RoundedImageView) view.findViewById(R.id.prof_image);
            this.profName = (TextView) view.findViewById(R.id.prof_name);
            this.postText = (TextView) view.findViewById(R.id.post_text);
            this.feedHeader = view.findViewById(R.id.feed_header);
            this.feedTimelineInline = (TextView) view.findViewById(R.id.feed_timeline_inline);
            this.dividerLine = view.findViewById(R.id.divider_line);
            this.studentAuthorName = (TextView) view.findViewById(R.id.student_author_name);
            this.p2pPointer = (TextView) view.findViewById(R.id.p2pPointer);
            this.deletePost = (Icon) view.findViewById(R.id.post_delete);

            this.pollQuestion = (LinearLayout) view.findViewById(R.id.poll_question);
            this.answerChoices = (LinearLayout) view.findViewById(R.id.answer_choices);
            this.pollIcon = (Icon) view.findViewById(R.id.poll_icon);
            this.pollIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());

            this.changeAnswers = (TextView) view.findViewById(R.id.change_answers);
        }

        /**
         * Sets poll to null first, so responses for the previously bound poll fail the identity
         * check in callerFor. Clears the question and choice views left from the last poll.
         */
        public void bind(Feed feed) {

            this.poll = null;

            this.changeAnswers.setVisibility(View.GONE);

            this.pollQuestion.removeAllViews();
            this.answerChoices.removeAllViews();

            // Same header and inline time handling as the post row, so polls inside comments show
            // the full header.
            if (!ACTION_COMMENT.equals(feed.getAction())) {
                this.feedHeader.setVisibility(View.GONE);
                this.feedTimelineInline.setText(DateUtil.timelineAbbr(feed.getTimeStamp()));
                this.feedTimelineInline.setVisibility(View.VISIBLE);
                this.dividerLine.setVisibility(View.GONE);
            } else {
                this.feedHeader.setVisibility(View.VISIBLE);
                this.feedTimelineInline.setVisibility(View.GONE);
                this.dividerLine.setVisibility(View.VISIBLE);
            }

            Author feedAuthor = feed.getAuthor();

            if (feedAuthor != null && feedAuthor.getImageUrl() != null) {
                String imageUrl = context.getResources().getText(R.string.API_ENDPOINT) + "resource/" + feed.getAuthor().getImageUrl() + "/thumb";
                ((WeltebexActivity) context).loadImage(imageUrl, this.profImage, R.drawable.guest_profile_image);
            }

            // The post text is set before super.bind. The reply wording below must come after
            // super.bind so that it overwrites the generated title.
            this.postText.setText(feed.getTitle());

            super.bind(feed);
            String toName = feedAuthor != null ? feedAuthor.getToName() : null;
            if (toName != null) {
                this.profName.setText(feedAuthor.getToName());
                this.studentAuthorName.setText(feedAuthor.getName());
                this.p2pPointer.setText("\u25b6");
                if (ACTION_COMMENT.equals(feed.getAction())) {
                    String titleText;
                    String titleTextSuffix = "";
                    if (feed.getComments() != null && feed.getComments().size() > 0 && feed.getComments().get(feed.getComments().size() - 1).getAuthor() != null) {
                        titleText = feed.getComments().get(feed.getComments().size() - 1).getAuthor().getName();
                        titleTextSuffix = " replied to this message";
                    } else {
                        titleText = "New reply to this message ";
                    }
                    this.feedTitle.setText(titleText);
                    this.feedTitleSuffix.setText(titleTextSuffix);
                }
            } else {
                this.profName.setText(feedAuthor != null ? feedAuthor.getName() : "");
                this.studentAuthorName.setText("");
                this.p2pPointer.setText("");
            }
            final UserInfo info = UserInfo.getInstance(context);
            // The delete icon appears only for the signed-in user's own poll post. Confirmation
            // works as in the post row.
            if (feed.getAuthor() != null && feed.getAuthor().getId() == info.getId()) {
                this.deletePost.setTypeface(IcomoonTypefaceHolder.getTypeface());
                this.deletePost.setVisibility(View.VISIBLE);
                this.deletePost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setMessage("Are you sure you want to delete the post?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        new DeletePost((WeltebexActivity) context, feed).execute();
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
                    }
                });
            } else {
                this.deletePost.setVisibility(View.GONE);
            }

            // This holder is created only for view type 9, which getItemViewType gives only to
            // feeds with a non-null poll. A question that is already loaded is drawn at once and
            // only the report is refreshed.
            this.poll = feed.getPoll();
            if (this.poll.getQuestion() != null && this.poll.getQuestion().size() > 0) {
                populateQuestion();
                populateAnswerChoices();

                // Request Report
                WeltebexServiceCallerAsyncTask reportTask = new WeltebexServiceCallerAsyncTask((WeltebexActivity) context, FeedAdapter.this.context.getString(R.string.LIBRARY_API_ENDPOINT) + this.poll.getReportUrl(), new HashMap<String, String>(), WeltebexServiceHandler.GET, "report_get", callerFor(this.poll));
                reportTask.execute();
            } else {
                // Fetches the poll at LIBRARY_API_ENDPOINT + "content/poll/<id>"; the poll_get
                // branch continues from there.
                WeltebexServiceCallerAsyncTask pollTask = new WeltebexServiceCallerAsyncTask((WeltebexActivity) context, FeedAdapter.this.context.getString(R.string.LIBRARY_API_ENDPOINT) + "content/poll/" + String.valueOf(this.poll.getId()), new HashMap<String, String>(), WeltebexServiceHandler.GET, "poll_get", callerFor(this.poll));
                pollTask.execute();
            }
        }

        /**
         * Wraps the holder so that a response is passed on only while this row still shows the
         * same poll object. For example, if the row is rebound to another poll before the report
         * arrives, the report is ignored.
         */
        private IWeltebexServiceCaller callerFor(final Poll requestPoll) {
            return new IWeltebexServiceCaller() {
                @Override
                public void preServiceCallerExecute() {
                }

                @Override
                public void postServiceCallerExecute(String type, boolean serviceStatus, String moreInfo, Exception e) {
                    if (poll == requestPoll) {
                        PollViewHolder.this.postServiceCallerExecute(type, serviceStatus, moreInfo, e);
                    }
                }
            };
        }

        /**
         * Each question item gets its own view. "Text" items show text, and any other content type
         * is loaded as an image from CONTENT_MEDIA_ENDPOINT + url + "/download".
         */
        private void populateQuestion() {
            this.pollQuestion.removeAllViews();
            if (this.poll.getQuestion() != null && this.poll.getQuestion().size() > 0) {
                LayoutInflater li = LayoutInflater.from(context);
                for (PollContentItem item : this.poll.getQuestion()) {
                    // inflate without attaching returns the item view itself, which is then added
                    // to pollQuestion.
                    View questionView = li.inflate(R.layout.poll_question_view, this.pollQuestion, false);
                    this.pollQuestion.addView(questionView);

                    if ("Text".equals(item.getContentType())) {
                        TextView pollText = (TextView) questionView.findViewById(R.id.poll_text);
                        pollText.setVisibility(View.VISIBLE);
                        pollText.setText(item.getContent());
                    } else {
                        ImageView pollImage = (ImageView) questionView.findViewById(R.id.poll_image);
                        pollImage.setVisibility(View.VISIBLE);
                        String imageUrl = context.getString(R.string.CONTENT_MEDIA_ENDPOINT) + item.getUrl() + "/download";
                        ((WeltebexActivity) context).loadImage(imageUrl, pollImage, R.drawable.weltebex_logo, false);
                    }
                }
            }
        }

        /**
         * Each content item of each choice becomes a row. If the poll is submitted or the user is
         * not a student, rows show percentages and bars. Otherwise each row's radio button submits
         * that choice.
         */
        private void populateAnswerChoices() {
            final UserInfo info = UserInfo.getInstance(context);

            this.answerChoices.removeAllViews();
            if (this.poll.getChoices() != null && this.poll.getChoices().size() > 0) {
                for (PollChoice choice : this.poll.getChoices()) {
                    for (final PollContentItem item : choice.getContentItems()) {
                        LayoutInflater li = LayoutInflater.from(context);
                        View choiceView = li.inflate(R.layout.poll_answer_choice, this.answerChoices, false);
                        ImageView radioButton = (ImageView) choiceView.findViewById(R.id.poll_radio);

                        if (this.poll.isSubmitted() || !"student".equals(info.getUserType())) {
                            radioButton.setVisibility(View.GONE);

                            FrameLayout bgFiller = (FrameLayout) choiceView.findViewById(R.id.poll_background_filler);
                            bgFiller.setVisibility(View.VISIBLE);

                            TextView answerPercent = (TextView) choiceView.findViewById(R.id.poll_answer_percentage);
                            // Rounds the percentage to a whole number. 42.6 shows as "43%".
                            answerPercent.setText(String.format("%.0f", choice.getPercentage()) + "%");
                            answerPercent.setVisibility(View.VISIBLE);

                            FrameLayout progressBar = (FrameLayout) choiceView.findViewById(R.id.poll_progress_filler);
                            final float scale = context.getResources().getDisplayMetrics().density;
                            // Subtracts two 20dp margins converted to pixels. With density 2 and a
                            // 1080px screen, the padding is 80px and the track is 1000px, so 42.6%
                            // gives a bar of 426px.
                            int padding = (int) (20 * scale + 20 * scale);

                            int totalWidth = context.getResources().getDisplayMetrics().widthPixels - padding;
                            int progressWidth = (int) ((choice.getPercentage() * totalWidth) / 100);

                            // Keeps the filler's own height from the layout and replaces only its
                            // width.
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(progressWidth, progressBar.getLayoutParams().height);

                            int colour = Color.parseColor(DEFAULT_COURSE_COLOR);
                            // Uses the feed stored by FeedViewHolder.bind, so the bar takes the
                            // same course colour as the row's badge, or the default green.
                            Course relatedCourse = info.getCourses().get(feed.getCourseId());

                            if (relatedCourse != null) {
                                colour = Color.parseColor("#" + relatedCourse.getColor());
                            }

                            progressBar.setBackgroundColor(colour);
                            progressBar.setLayoutParams(params);
                            progressBar.setVisibility(View.VISIBLE);

                        } else {
                            // A tap shows a progress dialog that the user cannot cancel, remembers
                            // the choice, and posts it as a "Question" activity with the question
                            // node and id. The question_submit response then posts the poll
                            // activity.
                            radioButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pDialog = new ProgressDialog(context);
                                    pDialog.setMessage("Submitting ...");
                                    pDialog.setCancelable(false);
                                    pDialog.show();
                                    answeredChoice = item.getItemId();

                                    Map<String, String> params = new HashMap<>();
                                    JSONObject jsonData = new JSONObject();
                                    try {
                                        jsonData.put("mid", poll.getMilestoneId());
                                        jsonData.put("action", "submit");
                                        jsonData.put("nodeId", poll.getQuestionNodeId());
                                        jsonData.put("activity", "Question");
                                        jsonData.put("activityId", poll.getQuestionId());

                                        JSONObject payload = new JSONObject();
                                        JSONObject answers = new JSONObject();
                                        answers.put(item.getItemId(), true);
                                        payload.put("answers", answers);

                                        jsonData.put("payload", payload.toString());
                                        params.put("data", jsonData.toString());
                                    } catch (JSONException ignored) {

                                    }
                                    params.put("enrollId", String.valueOf(poll.getEnrollId()));

                                    WeltebexServiceCallerAsyncTask pollTask = new WeltebexServiceCallerAsyncTask((WeltebexActivity) context, FeedAdapter.this.context.getString(R.string.LIBRARY_API_ENDPOINT) + poll.getSubmitUrl(), params, WeltebexServiceHandler.POST, "question_submit", PollViewHolder.this);
                                    pollTask.execute();
                                }
                            });
                        }

                        // Choice content is rendered the same way as question content: text for
                        // "Text" items, a downloaded image otherwise.
                        if ("Text".equals(item.getContentType())) {
                            TextView pollText = (TextView) choiceView.findViewById(R.id.poll_text);
                            pollText.setVisibility(View.VISIBLE);
                            pollText.setText(item.getContent());
                        } else {
                            ImageView pollImage = (ImageView) choiceView.findViewById(R.id.poll_image);
                            pollImage.setVisibility(View.VISIBLE);
                            String imageUrl = context.getString(R.string.CONTENT_MEDIA_ENDPOINT) + item.getUrl() + "/download";
                            ((WeltebexActivity) context).loadImage(imageUrl, pollImage, R.drawable.weltebex_logo, false);
                        }

                        this.answerChoices.addView(choiceView);
                    }
                }
            }

            // Students who have submitted get a control that clears the submitted flag only on
            // this device and draws radio buttons again. Nothing is sent until a new choice is
            // tapped.
            if (this.poll.isSubmitted() && "student".equals(info.getUserType())) {
                this.changeAnswers.setVisibility(View.VISIBLE);
                this.changeAnswers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        poll.setSubmitted(false);
                        populateAnswerChoices();
                        changeAnswers.setVisibility(View.GONE);
                    }
                });
            }
        }

    }

    /**
     * Hides the previous player container, removes any player fragment found under the layout id
     * and the one loaded last, then adds a new player for videoId in the given container. The
     * fields are updated last, so the next call knows what to remove.
     */
    private void setVideoFragment(String videoId, FrameLayout youtubeFragment) {

        if (this.loadedYoutubeFragmentView != null) {
            this.loadedYoutubeFragmentView.setVisibility(View.GONE);
        }

        // Looks up a fragment by the layout id that every row's container carries.
        Fragment videoFragment = this.fragment.getChildFragmentManager().findFragmentById(R.id.weltebex_youtube_fragment);
        if (videoFragment != null) {
            this.fragment.getChildFragmentManager().beginTransaction().remove(videoFragment).commit();
        }
        if (this.loadedYoutubeFragment != null) {
            this.fragment.getChildFragmentManager().beginTransaction().remove(this.loadedYoutubeFragment).commit();
        }

        // Every row inflates its container with the same layout id, weltebex_youtube_fragment. The
        // container is given a new id so that replace() below puts the player in this row and not
        // in the first view carrying the shared id.
        int uniqueId = getUniqueId();

        youtubeFragment.setId(uniqueId);

        // replace puts the new WeltebexYoutubeFragment into the container that now has the new id,
        // and commit schedules the change asynchronously.
        FragmentTransaction transaction = this.fragment.getChildFragmentManager().beginTransaction();
        videoFragment = new WeltebexYoutubeFragment();
        ((WeltebexYoutubeFragment) videoFragment).setVideoId(videoId);

        youtubeFragment.setVisibility(View.VISIBLE);
        transaction.replace(uniqueId, videoFragment);
        transaction.commit();

        this.loadedYoutubeFragmentView = youtubeFragment;
        this.loadedYoutubeFragment = videoFragment;

    }

    /**
     * Returns the calling thread's CPU time in milliseconds, cast to int, for use as a view id.
     */
    public int getUniqueId() {
        return (int) SystemClock.currentThreadTimeMillis();
    }

}
