/*
 * Builds one list row per material for a course, in an ArrayAdapter whose row layout subclasses
 * can change through viewResourceId. Each row shows an icon chosen by material and file type, the
 * title, and an action area. That area opens a popup menu of material actions when the download
 * URI is non-blank, and shows a download button for other files. The download checks for writable
 * storage and picks a documents or images directory. It then either starts WeltebexDownloadManager
 * or stores the request on the WeltebexActivity and asks for storage permission.
 */
package org.weltebex.adapter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class MaterialListAdapter extends ArrayAdapter<Material> {
    Context context;
    ArrayList<Material> materials;
    int courseId;
    /**
     * Row layout read by getView; a subclass assigns it in its constructor to use another layout.
     */
    protected int viewResourceId = R.layout.list_material;
    /**
     * Default circle colour, replaced in the constructor by the course's own colour when the
     * course is found.
     */
    String courseColor = "#92cd62";

    public MaterialListAdapter(Context context, ArrayList<Material> materials, int courseId) {
        super(context, R.layout.list_material, materials);
        this.context = context;
        this.materials = materials;
        this.courseId = courseId;
        // The course id is looked up in the user's courses, and the stored colour gets a '#'
        // prepended, so "92cd62" becomes "#92cd62".
        Course course = UserInfo.getInstance(context).getCourses().get(courseId);
        if (course != null) {
            courseColor = "#" + course.getColor();
        }

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Material material = materials.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(this.viewResourceId, parent, false);

        // A null material gets the bare inflated row.
        if (material == null)
            return rowView;
        ImageView iconView = (ImageView) rowView.findViewById(R.id.material_icon);

        final RelativeLayout materialActions = (RelativeLayout) rowView.findViewById(R.id.material_actions);
        final Icon materialActionIcon = (Icon) rowView.findViewById(R.id.material_action_icon);

        materialActionIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
        final ImageView spinAnimation = (ImageView) rowView.findViewById(R.id.spin_animation);
        spinAnimation.setVisibility(View.GONE);
        materialActionIcon.setVisibility(View.VISIBLE);
        if ("file".equals(material.getMaterialType())) {
            if (material.getFileType() != null && material.getFileType().startsWith("image")) {
                // Image files show a thumbnail only when a download location is known. Without
                // one, or when loading the thumbnail throws, the generic image icon is used.
                if (material.getDownloadLocation() != null) {
                    try {
                        Bitmap bitmap = UIUtils.getThumbnail(WeltebexUtils.getThumbnailLocation(material.getDownloadLocation()));
                        iconView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        iconView.setImageResource((R.drawable.material_image));
                    }
                } else {
                    iconView.setImageResource((R.drawable.material_image));
                }
            } else {
                iconView.setImageResource((WeltebexUtils.getResourceForMaterialIcon(material.getFileType())));
            }
        } else {
            if ("url".equals(material.getMaterialType())) {
                iconView.setImageResource((R.drawable.material_hyperlink));
            } else {
                iconView.setImageResource((R.drawable.material_doc));
            }
        }

        TextView title = (TextView) rowView.findViewById(R.id.item_title);
        // Syllabus materials replace the icon chosen above and always show "Syllabus" as the
        // title.
        if ("syllabus".equals(material.getRelatedType())) {
            iconView.setImageResource((R.drawable.material_syllabus));
            title.setText("Syllabus");
        } else {
            title.setText(material.getTitle());
        }
        if ("file".equals(material.getMaterialType())) {

            // A download URI that is non-blank after trimming selects the actions popup; a null,
            // empty or spaces-only one gets the download button.
            if ((material.getDownloadUri() != null) && !(material.getDownloadUri().trim().equals(""))) {
                materialActionIcon.setText(R.string.ic_circledown);
                materialActions.setEnabled(true);
                materialActions.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Logs the menu click with the material id on the feed screen
                                // before the popup is built.
                                GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) context.getApplicationContext(), FeedFragment.SCREEN_NAME, "download_actions_menu_click", material.getId(), 0);

                                PopupMenu popup = new PopupMenu(context, v);
                                MenuInflater inflater = popup.getMenuInflater();
                                inflater.inflate(R.menu.menu_material_actions, popup.getMenu());
                                // Menu item clicks are handled by
                                // MaterialActionsMenuOnClickListener for this material.
                                popup.setOnMenuItemClickListener(new MaterialActionsMenuOnClickListener(context, material));
                                popup.show();
                            }
                        }
                );
            } else {
                materialActionIcon.setText(R.string.ic_clouddownload);
                materialActions.setEnabled(true);
                materialActions.setEnabled(true);

                materialActions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When external storage is not writable, an event is logged and an error
                        // dialog is shown, and the click ends without downloading.
                        if (!WeltebexDownloadManager.isExternalStorageWritable()) {
                            GoogleAnalyticsHelper.sendEvent((WeltebexApplication) context.getApplicationContext(), FeedFragment.SCREEN_NAME, "download_no_storage");
                            AlertDialog alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.download_error))
                                    .setMessage(context.getString(R.string.external_storage_not_writable))
                                    .create();
                            alertDialog.show();
                            return;
                        }
                        // The download click is logged only after the storage check passes.
                        GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) context.getApplicationContext(), FeedFragment.SCREEN_NAME, "download_click", material.getId(), 0);

                        // A null or non-image file type goes to the documents directory; types
                        // starting with "image" go to the images directory.
                        String dir = material.getFileType() == null || !material.getFileType().startsWith("image") ?
                                WeltebexDownloadManager.getDocumentsStorageDir("weltebex") :
                                WeltebexDownloadManager.getImagesStorageDir("weltebex");


                        if (WeltebexPermissionManager.checkPermission(
                                context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // The action icon is hidden, and the spinner and action area are
                            // passed to the download task with the directory and material id.
                            materialActionIcon.setVisibility(View.GONE);
                            (new WeltebexDownloadManager(context, dir, material.getId(), spinAnimation, materialActions)).execute();
                        } else {

                            // The material id, views and directory are stored on the activity so
                            // the download can continue once permission is granted. The context
                            // must be a WeltebexActivity or this cast throws.
                            WeltebexActivity bydneActivity = (WeltebexActivity) context;
                            bydneActivity.setMaterialId(material.getId());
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
            // Non-file materials have no action, so both the spinner and the action icon are
            // hidden.
            spinAnimation.setVisibility(View.GONE);
            materialActionIcon.setVisibility(View.GONE);
        }
        View courseCircle = (View) rowView.findViewById(R.id.course_circle);
        // The course circle exists only in some layouts, so it is hidden when present and no row
        // shows a course colour.
        if (courseCircle != null) {
            courseCircle.setVisibility(View.GONE);
        }

        return rowView;

    }


}
