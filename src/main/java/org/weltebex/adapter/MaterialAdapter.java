/*
 * Binds course materials into RecyclerView cards, using a vertical or horizontal row layout chosen
 * at construction. Each card shows an icon chosen from the material and file type, the title, and,
 * where the layout has them, the course name and a circle in the course colour. The action area
 * opens a popup menu of actions when the material has a download URI. Otherwise it starts a
 * download into a documents or images storage directory, asking for storage permission first.
 * Holders are recycled, so bind resets per-row state before filling it.
 */
package org.weltebex.adapter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.download.WeltebexDownloadManager;
import org.weltebex.fragments.FeedFragment;
import org.weltebex.models.Course;
import org.weltebex.models.Material;
import org.weltebex.models.UserInfo;
import org.weltebex.permissions.WeltebexPermissionManager;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;
import org.evberex.MaterialActionsMenuOnClickListener;

public class MaterialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Selects the horizontal row layout in onCreateViewHolder; only the three-argument constructor
     * sets it.
     */
    boolean horizantal = false;
    Context context;
    ArrayList<Material> materials;
    UserInfo userInfo;

    public MaterialAdapter(ArrayList<Material> materials, Context context) {
        this.materials = materials;
        this.context = context;
        // User info supplies the courses and institution name used when binding each row.
        this.userInfo = UserInfo.getInstance(context);

    }

    public MaterialAdapter(ArrayList<Material> materials, Context context, boolean horizontal) {
        this(materials, context);
        this.horizantal = horizontal;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (horizantal)
            return new MaterialViewHolder(LayoutInflater.from(context).inflate(R.layout.list_material_horizantal, parent, false));
        else
            return new MaterialViewHolder(LayoutInflater.from(context).inflate(R.layout.list_material, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only MaterialViewHolder instances.
        MaterialViewHolder materialViewHolder = (MaterialViewHolder) holder;
        Material item = materials.get(position);
        materialViewHolder.bind(item);

    }

    @Override
    public int getItemCount() {
        return materials != null ? materials.size() : 0;
    }

    private class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Material currently bound. onClick reads it to open the material; reset sets it to null.
         */
        Material material;
        View view;
        ImageView materialIcon;
        TextView title, courseName;
        View courseCircle;
        RelativeLayout materialActions;
        ImageView spinAnimation;
        Icon materialActionIcon;

        public MaterialViewHolder(View view) {
            super(view);

            materialIcon = (ImageView) view.findViewById(R.id.material_icon);
            title = (TextView) view.findViewById(R.id.item_title);
            courseName = (TextView) view.findViewById(R.id.course_name);
            courseCircle = (View) view.findViewById(R.id.course_circle);
            materialActions = (RelativeLayout) view.findViewById(R.id.material_actions);
            spinAnimation = (ImageView) view.findViewById(R.id.spin_animation);
            materialActionIcon = (Icon) view.findViewById(R.id.material_action_icon);
            // The action icon draws glyphs from the icon font, so the typeface is set once here
            // and the glyph text is chosen on each bind.
            materialActionIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
            this.view = view;
        }

        /**
         * Clears what an earlier binding may have left on a recycled holder: the bound material, a
         * visible spinner, a hidden action icon and the course name.
         */
        private void reset() {
            this.material = null;
            this.spinAnimation.setVisibility(View.GONE);
            this.materialActionIcon.setVisibility(View.VISIBLE);
            if (this.courseName != null)
                this.courseName.setText("");
        }

        public void bind(final Material m) {
            reset();
            // A null item leaves the row reset and unfilled.
            if (m == null)
                return;
            this.material = m;

            // Only layouts that contain both course views show the course; the material's course
            // id is looked up in the user's courses.
            if (this.courseCircle != null && this.courseName != null) {
                int courseId = m.getCourseId();
                Course course = userInfo.getCourses().get(courseId);
                if (course == null) {
                    // Materials whose course is not among the user's courses show the institution
                    // name instead.
                    courseName.setText(userInfo.getInstitutionName());
                } else {
                    this.courseName.setText(course.getName());
                    GradientDrawable drawable = (GradientDrawable) courseCircle.getBackground();
                    // The course colour is stored without '#', so "92cd62" becomes "#92cd62".
                    // Color.parseColor throws on a malformed value, and the circle's background
                    // must be a GradientDrawable for the cast above.
                    drawable.setColor(Color.parseColor("#" + course.getColor()));
                }
            }

            // Files of an image type get the image icon, other files an icon chosen by file type,
            // URLs the hyperlink icon, and anything else the document icon.
            if ("file".equals(m.getMaterialType())) {
                if (m.getFileType() != null && m.getFileType().startsWith("image")) {
                    this.materialIcon.setImageResource((R.drawable.material_image));
                } else {
                    this.materialIcon.setImageResource((WeltebexUtils.getResourceForMaterialIcon(m.getFileType())));
                }
            } else {
                if ("url".equals(m.getMaterialType())) {
                    this.materialIcon.setImageResource((R.drawable.material_hyperlink));
                } else {
                    this.materialIcon.setImageResource((R.drawable.material_doc));
                }
            }

            // Syllabus materials override both the icon chosen above and the title.
            if ("syllabus".equals(m.getRelatedType())) {
                this.materialIcon.setImageResource((R.drawable.material_syllabus));
                this.title.setText("Syllabus");
            } else {
                this.title.setText(m.getTitle());
            }
            if ("file".equals(m.getMaterialType())) {

                // A download URI that is non-blank after trimming selects the actions menu; a
                // null, empty or whitespace-only one selects the download button.
                if ((m.getDownloadUri() != null) && !(m.getDownloadUri().trim().equals(""))) {
                    materialActionIcon.setText(R.string.ic_circledown);
                    this.materialActions.setEnabled(true);

                    if (m.getFileType() != null && m.getFileType().startsWith("image")) {
                        try {
                            // For images, a thumbnail is loaded from the path derived from the
                            // download location. Any exception falls back to the generic image
                            // icon.
                            Bitmap bitmap = UIUtils.getThumbnail(WeltebexUtils.getThumbnailLocation(m.getDownloadLocation()));
                            this.materialIcon.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            this.materialIcon.setImageResource((R.drawable.material_image));
                        }

                    }

                    // setOnClickListener also makes the view clickable again after a non-file
                    // binding cleared that flag.
                    this.materialActions.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Logs the menu click with the material id before the popup is
                                    // built.
                                    GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) context.getApplicationContext(), FeedFragment.SCREEN_NAME, "download_actions_menu_click", m.getId(), 0);

                                    PopupMenu popup = new PopupMenu(context, v);
                                    MenuInflater inflater = popup.getMenuInflater();
                                    inflater.inflate(R.menu.menu_material_actions, popup.getMenu());
                                    // Whichever menu item is chosen is handled by
                                    // MaterialActionsMenuOnClickListener for this material.
                                    popup.setOnMenuItemClickListener(new MaterialActionsMenuOnClickListener(context, m));
                                    popup.show();
                                }
                            }
                    );
                } else {
                    this.materialActionIcon.setText(R.string.ic_clouddownload);

                    this.materialActions.setEnabled(true);
                    this.materialIcon.setVisibility(View.VISIBLE);
                    this.materialActions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without writable external storage, the click only logs an event and
                            // shows an error dialog; nothing is downloaded.
                            if (!WeltebexDownloadManager.isExternalStorageWritable()) {
                                GoogleAnalyticsHelper.sendEvent((WeltebexApplication) context.getApplicationContext(), FeedFragment.SCREEN_NAME, "download_no_storage");
                                AlertDialog alertDialog = new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.download_error))
                                        .setMessage(context.getString(R.string.external_storage_not_writable))
                                        .create();
                                alertDialog.show();
                                return;
                            }
                            GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) context.getApplicationContext(), FeedFragment.SCREEN_NAME, "download_click", m.getId(), 0);

                            // Images go to the images directory; everything else, including a null
                            // file type, goes to the documents directory.
                            String dir = m.getFileType() == null || !m.getFileType().startsWith("image") ?
                                    WeltebexDownloadManager.getDocumentsStorageDir("weltebex") :
                                    WeltebexDownloadManager.getImagesStorageDir("weltebex");


                            if (WeltebexPermissionManager.checkPermission(
                                    context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // The action icon is hidden, and the spinner and action views are
                                // handed to the download task together with the directory and
                                // material id.
                                materialActionIcon.setVisibility(View.GONE);
                                (new WeltebexDownloadManager(context, dir, m.getId(), MaterialAdapter.MaterialViewHolder.this.spinAnimation, materialActions)).execute();
                            } else {

                                // Without permission, the material id, views and directory are
                                // stored on the activity so the download can continue after the
                                // permission result. The context must be a WeltebexActivity or this
                                // cast throws.
                                WeltebexActivity bydneActivity = (WeltebexActivity) context;
                                bydneActivity.setMaterialId(m.getId());
                                bydneActivity.setViewIcon(spinAnimation);
                                bydneActivity.setMaterialActions(materialActions);
                                bydneActivity.setDownloadLocation(dir);
                                WeltebexPermissionManager.requestPermission(bydneActivity, v, new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},

                                        R.string.download_rationale, WeltebexActivity.REQUEST_STORAGE);
                            }


                        }
                    });

                }

            } else {
                // Non-file rows have no action. The listener is removed and clickable cleared so a
                // recycled holder does not keep the listener from a file row.
                this.spinAnimation.setVisibility(View.GONE);
                this.materialActionIcon.setVisibility(View.GONE);
                this.materialActions.setOnClickListener(null);
                this.materialActions.setClickable(false);
            }
            // Tapping the row opens the material. This also needs context to be a WeltebexActivity.
            this.view.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // Opens whatever material is bound when the click happens, read from the field rather
            // than captured at bind time.
            WeltebexUtils.openMaterial((WeltebexActivity) context, this.material);
        }
    }
}
