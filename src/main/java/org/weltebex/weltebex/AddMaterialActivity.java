/*
 * Lets the user attach a document, an image or a hyperlink to a course, then either return it to
 * the caller or post it. Every tap goes through onClick, which records the chosen kind in
 * materialType and in a shared Bundle. The file kinds go through the storage permission check to
 * openFileChooser, and onActivityResult stores the picked Uri and shows its path. The post button
 * validates the choice and fills the Bundle with course, module, topic and material details. It
 * then hands the Bundle back with setResult when started with IS_FROM_POST_TO_COURSE, or passes it
 * to PostMaterial.
 */
package org.weltebex.weltebex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.weltebex.services.PostMaterial;
import org.weltebex.util.PathUtils;

public class AddMaterialActivity extends WeltebexActivity implements View.OnClickListener {

  private static final int REQUEST_FILE_CHOOSER = 5;
  private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 6;
  /**
   * Extra and Bundle keys shared with callers and with PostMaterial; the string values are the
   * keys themselves, not labels.
   */
  public static final String MESSAGE = "Message";
  public static final String IS_FROM_POST_TO_COURSE = "IsFromPostToCourse";
  public static final String COURSE_ID = "courseId";
  public static final String ATTACHED_FILEPATH = "AttachedFilePath";
  public static final String MATERIAL_TITLE = "ItemURLTitle";
  public static final String MATERIAL_TYPE = "MaterialType";
  public static final String MATERIAL_URL = "ItemURL";
  public static final String FILE_NAME = "FileName";
  public static final String BUNDLE_PARAMS = "BundleParams";
  public static final String IS_PUBLIC_VISIBLE = "IsVisible";
  public static final String URI = "uri";
  public static final String CONTENT_TYPE = "DocType";
  public static final String MODULE_ID = "ModuleId";
  public static final String TOPIC_ID = "TopicId";
  public static final String MATERIAL_ID = "MaterialID";
  public static final String MATERIAL_ID_BY_COURSE = "MaterialIdByCourse";
  /**
   * materialType is "file", "url" or "" for nothing selected, and the post branch of onClick
   * rejects "".
   */
  String materialType = "", materialTitle = "", filename = "";
  LinearLayout itemUploadDoc, itemUploadImage, itemUrl, hyperlinkLayout, attachmentLayout;
  FrameLayout dividerLine1;
  TextView hyperlinkTitle, postButton, attachedFilePath;
  EditText urlET, titleET;
  Uri uri;
  ProgressDialog pDialog;
  /**
   * docType is "application" or "image", set by the last upload tap, and picks the MIME filter in
   * openFileChooser; contentType records the filter that was applied.
   */
  String courseId, contentType, docType = "";
  boolean isFromPostToCourse;
  int moduleID, topicID;
  /**
   * Built up across taps and never cleared, so keys from an earlier choice, such as a previous
   * URI, stay in it until they are overwritten.
   */
  Bundle bundle = new Bundle();
  CheckBox publishCB;


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_add_material);
    bindViews();
    courseId = getIntent().getStringExtra(COURSE_ID);
    // Both ids default to 0 when the extra is missing, and they are later sent as strings such as
    // "0".
    moduleID = getIntent().getIntExtra(MODULE_ID, 0);
    topicID = getIntent().getIntExtra(TOPIC_ID, 0);
    isFromPostToCourse = getIntent().getBooleanExtra(IS_FROM_POST_TO_COURSE, false);
    // When the attachment goes back to the caller, the button reads Attach and the publish
    // checkbox is hidden, since that branch of the post handler always sets IS_PUBLIC_VISIBLE to
    // true.
    if (isFromPostToCourse) {
      postButton.setText(getString(R.string.attach));
      publishCB.setVisibility(View.GONE);
      getSupportActionBar().setTitle(getString(R.string.attach_file));
    } else {
      postButton.setText(getString(R.string.post));
      publishCB.setVisibility(View.VISIBLE);
      getSupportActionBar().setTitle(getString(R.string.add_material));
    }
  }

  /**
   * Registers this activity as the click listener of each tappable view, so every tap is routed
   * through onClick by view id.
   */
  private void bindViews() {
    itemUploadDoc = (LinearLayout) findViewById(R.id.item_upload_doc);
    itemUploadDoc.setOnClickListener(this);
    itemUploadImage = (LinearLayout) findViewById(R.id.item_upload_image);
    itemUploadImage.setOnClickListener(this);
    itemUrl = (LinearLayout) findViewById(R.id.item_url);
    itemUrl.setOnClickListener(this);
    dividerLine1 = (FrameLayout) findViewById(R.id.divider_line_1);
    hyperlinkLayout = (LinearLayout) findViewById(R.id.hyperlink_layout);
    hyperlinkTitle = (TextView) findViewById(R.id.hyperlink_title);
    hyperlinkTitle.setOnClickListener(this);
    titleET = (EditText) findViewById(R.id.title_ET);
    urlET = (EditText) findViewById(R.id.url_ET);
    postButton = (TextView) findViewById(R.id.post_button);
    postButton.setOnClickListener(this);
    attachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
    attachedFilePath = (TextView) findViewById(R.id.attached_file_path);
    attachedFilePath.setOnClickListener(this);
    publishCB = (CheckBox) findViewById(R.id.publish_CB);
  }

  @Override public void onClick(View view) {
    switch (view.getId()) {
      // Both upload choices clear the link and attachment panels and set materialType to "file";
      // only docType differs, and it selects the picker's MIME filter.
      case R.id.item_upload_doc:
        hyperlinkLayout.setVisibility(View.GONE);
        attachmentLayout.setVisibility(View.GONE);
        materialType = "file";
        docType = "application";
        // The chooser opens asynchronously, so the bundle write below still happens before any
        // file is picked.
        requestPermissions();
        bundle.putString(MATERIAL_TYPE, materialType);
        break;
      case R.id.item_upload_image:
        hyperlinkLayout.setVisibility(View.GONE);
        attachmentLayout.setVisibility(View.GONE);
        materialType = "file";
        docType = "image";
        bundle.putString(MATERIAL_TYPE, materialType);
        requestPermissions();
        break;
      // A link needs no file, so FILE_NAME is blanked to drop any name left over from an earlier
      // file choice.
      case R.id.item_url:
        hyperlinkLayout.setVisibility(View.VISIBLE);
        attachmentLayout.setVisibility(View.GONE);
        materialType = "url";
        filename = "";
        bundle.putString(MATERIAL_TYPE, materialType);
        bundle.putString(FILE_NAME, filename);
        break;
      // Tapping the link title or the attached path works as a remove: materialType goes back to
      // "", so posting is refused until something is chosen again.
      case R.id.hyperlink_title:
        hyperlinkLayout.setVisibility(View.GONE);
        attachmentLayout.setVisibility(View.GONE);
        materialType = "";
        filename = "";
        bundle.putString(MATERIAL_TYPE, "");
        bundle.putString(FILE_NAME, filename);
        break;
      case R.id.attached_file_path:
        attachmentLayout.setVisibility(View.GONE);
        materialType = "";
        filename = "";
        bundle.putString(MATERIAL_TYPE, materialType);
        bundle.putString(FILE_NAME, filename);
        break;
      case R.id.post_button:

        // Course, topic and module ids are added for every post, whatever the material type.
        bundle.putString(COURSE_ID, courseId);
        bundle.putString(TOPIC_ID, String.valueOf(topicID));
        bundle.putString(MODULE_ID, String.valueOf(moduleID));

        if (!materialType.isEmpty()) {
          if ("url".equalsIgnoreCase(materialType)) {
            // Both fields must be non-empty; text made only of spaces passes this length check.
            if (TextUtils.isEmpty(titleET.getText()) || TextUtils.isEmpty(urlET.getText())) {
              Toast.makeText(this, "Please enter both Title and URL of material to post.",
                  Toast.LENGTH_LONG).show();
              return;
            } else {
              materialTitle = titleET.getText().toString();
              bundle.putString(MATERIAL_TITLE, titleET.getText().toString());
              bundle.putString(MATERIAL_URL, urlET.getText().toString());
            }
          } else {
            // A file choice with no picked Uri is rejected, which covers tapping upload and then
            // backing out of the chooser.
            if (uri == null) {
              Toast.makeText(this, "Please select a material to post.", Toast.LENGTH_LONG).show();
              return;
            }
            // The name comes from the path shown on screen: "/storage/x/notes.pdf" gives
            // "notes.pdf", which is used as both FILE_NAME and the title.
            File file = new File(attachedFilePath.getText().toString());
            file.getName().split("\\.");
            // This local shadows the docType field: it holds the resolver's full MIME type for the
            // Uri, which can be null for content of unknown type.
            String docType = getContentResolver().getType(uri);
            bundle.putParcelable(URI, uri);
            bundle.putString(CONTENT_TYPE, docType);
            bundle.putString(FILE_NAME, file.getName());
            bundle.putString(MATERIAL_TITLE, file.getName());
            bundle.putString(ATTACHED_FILEPATH, attachedFilePath.getText().toString());
          }

          // Returning to the caller finishes this screen with RESULT_OK and the bundle as extras.
          // Otherwise the upload goes to PostMaterial together with the state of the publish
          // checkbox.
          if (isFromPostToCourse) {
            bundle.putBoolean(IS_PUBLIC_VISIBLE, true);
            Intent returnIntent = new Intent();
            returnIntent.putExtras(bundle);
            setResult(RESULT_OK, returnIntent);
            finish();
          } else {
            bundle.putBoolean(IS_PUBLIC_VISIBLE, publishCB.isChecked());
            bundle.putParcelable(URI, uri);
            PostMaterial postMaterial = new PostMaterial(this, bundle, pDialog);
            postMaterial.execute();
          }
        } else {
          Toast.makeText(this, "Please select a material to post.", Toast.LENGTH_LONG).show();
          return;
        }
        break;
    }
  }

  /**
   * Same three-way flow as in the other screens: a granted permission opens the chooser, an
   * earlier denial shows a non-cancelable explanation whose OK button asks again, and otherwise
   * the system prompt shows. After a prompt, the chooser opens only from
   * onRequestPermissionsResult.
   */
  private void requestPermissions() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.READ_EXTERNAL_STORAGE)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
            .setMessage(getString(R.string.read_storage_warning))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                ActivityCompat.requestPermissions(AddMaterialActivity.this, new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    }, MY_PERMISSIONS_REQUEST_READ_STORAGE);
              }
            })
            .show();
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
            MY_PERMISSIONS_REQUEST_READ_STORAGE);
      }
    } else {
      openFileChooser();
    }
  }

  private void openFileChooser() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    if (!docType.isEmpty() && docType.equalsIgnoreCase("image")) {
      contentType = "image/*";
      intent.setType(contentType);
    } else if (!docType.isEmpty() && docType.equalsIgnoreCase("application")) {
      String[] mimeTypes =
          { "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml"
              + ".document", // .doc & .docx
              "application/vnd.ms-powerpoint",
              "application/vnd.openxmlformats-officedocument.presentationml"
                  + ".presentation", // .ppt & .pptx
              "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml"
              + ".sheet", // .xls & .xlsx
              "text/plain",
              "application/pdf",
              "application/zip" };
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Android 4.4+
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes.length > 0) {
          intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        contentType = "application/*";
        intent.setType(contentType);
      } else {
        // Older versions get one pipe-joined string: for "text/plain" and "application/pdf" the
        // loop builds "text/plain|application/pdf|", and substring drops the trailing bar.
        String mimeTypesStr = "";
        for (String mimeType : mimeTypes) {
          mimeTypesStr += mimeType + "|";
        }
        contentType = mimeTypesStr.substring(0, mimeTypesStr.length() - 1);
        intent.setType(contentType);
      }
    } else {
      contentType = "*/*";
      intent.setType(contentType);
    }
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_FILE_CHOOSER);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_READ_STORAGE:
        // An empty result array, sent when the prompt is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          openFileChooser();
        } else {
          Toast.makeText(this,
              "Cannot add any attachments, since you denied to access the storage",
              Toast.LENGTH_LONG).show();
        }
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      if (requestCode == REQUEST_FILE_CHOOSER) {
        try {
          // The uri with the location of the file
          uri = data.getData();
          // The Uri is saved in both the field and the bundle before the readability check, so it
          // is kept even if opening fails.
          bundle.putParcelable(URI, uri);
          InputStream inputStream = getContentResolver().openInputStream(uri);
          // A readable Uri reveals the attachment row and the post button; a null stream hides
          // both.
          if (inputStream != null) {
            inputStream.close();
            attachmentLayout.setVisibility(View.VISIBLE);
            postButton.setVisibility(View.VISIBLE);
            try {
              // If the path lookup fails, the error is logged and the row stays visible with its
              // previous text or none. Posting later takes the file name from that text.
              String path = PathUtils.getPath(this, uri);
              attachedFilePath.setText(path);
            } catch (Exception e) {
              e.printStackTrace();
            }
          } else {
            attachmentLayout.setVisibility(View.GONE);
            postButton.setVisibility(View.GONE);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
}
