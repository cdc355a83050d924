/*
 * Shows one course material, first built from the launching intent's extras and then refreshed
 * from the local database and a background updater service. Each onResume runs GetMaterialDetails,
 * which reads the stored copy, stamps its last-accessed time and hands it to populateBody;
 * populateBody picks a web page, an image or escaped static HTML by material type. The same
 * one-element list is given to the download receiver, and its slot is replaced with each loaded
 * copy. Receivers are registered in onResume and removed in onPause, and the download and delete
 * menu items switch on whether the material has a download URI.
 */
package org.weltebex.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.download.WeltebexDownloadManager;
import org.weltebex.download.DeleteDownloadedFileAsyncTask;
import org.weltebex.models.Course;
import org.weltebex.models.Material;
import org.weltebex.models.UserInfo;
import org.weltebex.permissions.WeltebexPermissionManager;
import org.weltebex.receiver.IDownloadBroadcastReceiver;
import org.weltebex.receiver.MaterialDownloadBroadcastReceiver;
import org.weltebex.services.MaterialDetailUpdaterService;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.UIUtils;

public class MaterialDetailFragment extends Fragment implements IDownloadBroadcastReceiver {
    /**
     * Types compared against material.getMaterialType() in populateBody; any type other than url,
     * file and external_file is rendered as static HTML.
     */
    public static final String DOCUMENT_TYPE = "document";
    public static final String LINK_TYPE = "url";
    public static final String FILE_TYPE = "file";
    public static final String EXTERNAL_FILE_TYPE = "external_file";
    public static final String STATIC_HTML_TYPE = "static_html";
    public static final String PROCESSED_STATUS = "PROCESSED";
    private static final String GOOGLE_VIEWER_PREFIX = "https://docs.google.com/viewerng/viewer?embedded=true&url=";
    private static final String SCREEN_NAME = "material";
    protected Material material;
    protected WebView webView;
    ImageView imageView;
    BroadcastReceiver mdBroadcastReceiver;
    BroadcastReceiver downloadBroadcastReceiver;
    /**
     * Set once an image is placed, so later detail refreshes return early from populateBody
     * instead of redrawing; onResume clears it.
     */
    boolean imageRendered = false;
    protected ProgressDialog pDialog;
    RelativeLayout loadingPanel;
    /** The one material the download receiver updates: the one shown, once loaded. */
    ArrayList<Material> shownMaterials = new ArrayList<Material>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras the material keeps null fields, and getInt below would give a course id
        // of 0.
        material = new Material();
        Intent intent = getActivity().getIntent();
        if (intent.getExtras() != null) {
            material.setId(intent.getExtras().getString("id"));
            material.setMaterialType(intent.getExtras().getString("materialType"));
            material.setTitle(intent.getExtras().getString("title"));
            material.setBody(intent.getExtras().getString("body"));
            material.setCourseId(intent.getExtras().getInt("courseId"));
            if (intent.hasExtra("relatedType")) {
                material.setRelatedType(intent.getExtras().getString("relatedType"));
                // A syllabus always shows the fixed title, whatever title came in the extras.
                if ("syllabus".equals(material.getRelatedType())) {
                    material.setTitle("Syllabus");
                }
            }
            material.setRelatedId(intent.getStringExtra("relatedId"));
            if (intent.hasExtra("body")) {
                material.setBody(intent.getExtras().getString("body"));
            }
            if (intent.hasExtra("fileType")) {
                material.setFileType(intent.getExtras().getString("fileType"));
            }
        }
        // Only file materials get the download and delete menu.
        if (material != null && "file".equals(material.getMaterialType()))
            setHasOptionsMenu(true);

        ArrayList<Material> materials = shownMaterials;
        // The list holds exactly one element; onPostExecute replaces index 0 so the receiver
        // refers to the copy loaded from the database.
        materials.add(material);
        downloadBroadcastReceiver = new MaterialDownloadBroadcastReceiver(this, materials);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_material, menu);
        // Exactly one of download and delete is visible: download when there is no download URI,
        // delete when there is one. invalidateOptionsMenu in populateBody and onDownloadComplete
        // reruns this check.
        for (int i = 0; i < menu.size(); i ++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.download) {
                if (material != null && material.getDownloadUri() != null) {
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                }
            } else if (item.getItemId() == R.id.delete) {
                if (material != null && material.getDownloadUri() != null) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            }
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GoogleAnalyticsHelper.sendView(((WeltebexApplication) getActivity().getApplication()), SCREEN_NAME);

        View rootView = inflater.inflate(R.layout.fragment_material_detail, container, false);
        ActionBar actionBar = ((WeltebexActivity)getActivity()).getSupportActionBar();
        // This title is later replaced by the page title when the web view finishes loading.
        actionBar.setTitle("  " + material.getTitle());

        UserInfo userInfo = UserInfo.getInstance(getActivity());
        Course course = userInfo.getCourses().get(material.getCourseId());

        Window window = getActivity().getWindow();

        // Course colours are stored without the leading '#', so "1E88E5" is parsed as "#1E88E5"
        // for both the action bar and the status bar.
        if (course != null) {
            int color = Color.parseColor("#" + course.getColor());
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            UIUtils.setStatusBarColor(color, window, true, false);
        } else {
            // Fallback when the course is not found; a colour of 0 is treated as "none given",
            // leaving the default bar colours.
            int color = getActivity().getIntent().getExtras().getInt("actionBarColor", 0);
            if (color != 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(color));
                UIUtils.setStatusBarColor(color, window, true, false);
            }
        }

        webView = (WebView) rootView.findViewById(R.id.material_web_view);
        // One dialog is shared by the web client, the image loader and populateBody, which all
        // hide it when their content is ready.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Loading...");

        // Constructing the client shows the dialog straight away, so it stays up until a page
        // finishes or populateBody hides it.
        webView.setWebViewClient(new WeltebexWebViewClient(pDialog));

        imageView = (ImageView) rootView.findViewById(R.id.material_image);

        loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // Handles "materialDetailUpdate" from the updater service: an expired session goes to
        // login, no network is ignored, and any other update rereads the material from the
        // database.
        mdBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("exception")) {
                    if ("session_expired".equals(intent.getStringExtra("exception"))) {
                        WeltebexUtils.sendToLogin(getActivity());
                    } else if ("no_network".equals(intent.getStringExtra("exception"))) {
                    }
                } else {
                    new GetMaterialDetails().execute();
                }
            }
        };
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so that coming back to the screen draws the image again instead of taking the
        // early return in populateBody.
        imageRendered = false;
        new GetMaterialDetails().execute();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mdBroadcastReceiver,
                new IntentFilter("materialDetailUpdate"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver,
                new IntentFilter("DownloadUpdateIntent"));
        // One receiver is registered for two actions; the single unregister call in onPause
        // removes it from both.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver,
                new IntentFilter("DELETE_DOWNLOADED_FILE"));
        // The fresh copy comes back as "materialDetailUpdate".
        Intent intent = new Intent(getActivity(), MaterialDetailUpdaterService.class);
        // The service gets the same identifiers the fragment holds, which may still be the intent
        // values if no stored copy has loaded yet.
        intent.putExtra("courseId", material.getCourseId());
        intent.putExtra("relatedType", material.getRelatedType());
        intent.putExtra("relatedId", material.getRelatedId());
        intent.putExtra("materialId", material.getId());
        getActivity().startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mdBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
        // dismiss, unlike the hide calls elsewhere, removes the dialog window as the fragment
        // leaves the foreground.
        pDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.download) {
            String directory;
            // When storage is not writable only an error alert is shown and nothing is downloaded.
            if (!WeltebexDownloadManager.isExternalStorageWritable()) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.download_error))
                        .setMessage(getString(R.string.external_storage_not_writable)).create();
                alertDialog.show();
            } else {
                // File types such as "image/png" go to the images folder; every other type,
                // including a null one, goes to documents.
                if (material.getFileType() != null && material.getFileType().startsWith("image")) {
                    directory = WeltebexDownloadManager.getImagesStorageDir("weltebex");
                } else {
                    directory = WeltebexDownloadManager.getDocumentsStorageDir("weltebex");
                }
                // With write permission already granted the download starts at once, given the
                // material id, folder and the tapped menu item.
                if (WeltebexPermissionManager.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new WeltebexDownloadManager(getActivity(),
                            directory,
                            material.getId(),
                            item).execute();
                } else {
                    ((WeltebexActivity) getActivity()).setMaterialId(material.getId());
                    ((WeltebexActivity) getActivity()).setMenuItem(item);
                    ((WeltebexActivity) getActivity()).setDownloadLocation(directory);
                    // The id, menu item and target folder are stored on the activity because the
                    // download cannot start until the permission result comes back. The request
                    // code is WeltebexActivity.REQUEST_STORAGE.
                    WeltebexPermissionManager.requestPermission((WeltebexActivity) getActivity(), getView(), new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            R.string.download_rationale,
                            WeltebexActivity.REQUEST_STORAGE);
                }
            }
        } else if (item.getItemId() == R.id.delete) {
            // Deletion ends through onDownloadDelete, which closes the screen.
            new DeleteDownloadedFileAsyncTask(getActivity(), material).execute();
        }
        // Returning false lets the activity's normal menu handling run as well.
        return false;
    }

    /**
     * Offline, this shows an alert and loads nothing; cancelling the alert closes the activity.
     * Online, it hands the URL to the activity's loader with a size of 800 and the shared dialog,
     * then marks the image as rendered as soon as that call returns.
     */
    private void loadImageFromUrl(String url) {
        if (!WeltebexServiceHandler.isOnline(getActivity())) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.no_network_title))
                    .setMessage(getString(R.string.no_network_warning)).create();
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // The alert has no buttons, so only a cancel, such as back or a touch outside,
                    // reaches this.
                    getActivity().finish();
                }
            });
            alertDialog.show();
            return;
        }
        ((WeltebexActivity) getActivity()).loadImage(url, imageView, 0, false, 800, pDialog);
        ((WeltebexActivity) getActivity()).hideLoadingAnimation();
        imageRendered = true;
    }

    private void populateBody(String body, String status) {
        // Once an image is shown, a repeat call only hides the dialog and returns, skipping the
        // menu refresh at the end.
        if (this.imageRendered) {
            if (pDialog.isShowing()) {
                pDialog.hide();
            }
            return;
        }
        if (LINK_TYPE.equals(material.getMaterialType())) {
            // For link materials the body holds the URL itself.
            webView.loadUrl(body);
            webView.invalidate();
            if (pDialog.isShowing()) {
                pDialog.hide();
            }
        } else if (FILE_TYPE.equals(material.getMaterialType())) {
            String uri = WeltebexUtils.getMaterialUrl(getActivity(), material);

            if (material.getFileType() != null && material.getFileType().startsWith("image")) {
                webView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                // Reset so that only the local-file or network path below can mark the image as
                // shown.
                imageRendered = false;
                // The local copy is tried only when a positive download reference and a download
                // URI are both set; a missing file or an undecodable one falls back to the network
                // URL.
                if (material.getDownloadReference() > 0 && material.getDownloadUri() != null) {
                    File file = new File(material.getDownloadLocation());
                    if (file.exists()) {
                        Drawable d = imageView.getDrawable();
                        if (d != null && d instanceof BitmapDrawable) {
                            BitmapDrawable bd = (BitmapDrawable) d;
                            Bitmap bitmap = bd.getBitmap();
                        }
                        // Decodes the saved file at size 600; a null result means it could not be
                        // read.
                        Bitmap bitmapFromFile = WeltebexUtils.decodeFile(file, 600);
                        if (bitmapFromFile == null) {
                            loadImageFromUrl(uri);
                        } else {
                            imageView.setImageBitmap(bitmapFromFile);
                            imageRendered = true;
                            if (pDialog.isShowing()) {
                                pDialog.hide();
                            }
                        }
                    } else {
                        loadImageFromUrl(uri);
                    }
                } else {
                    // Materials that were never downloaded skip the block above and load the
                    // image from the server URL.
                    loadImageFromUrl(uri);
                }
            } else {
                // Non-image files open in the embedded Google viewer, with the encoded material URL
                // added to the end of the prefix.
                webView.loadUrl(GOOGLE_VIEWER_PREFIX + Uri.encode(uri));
            }
        } else if (EXTERNAL_FILE_TYPE.equals(material.getMaterialType())) {
            webView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // For external files the body is the image URL.
            loadImageFromUrl(body);
        } else {
            // Every remaining type, including a null type, is shown as static HTML.
            renderStaticHtml(body);
        }
        // Refreshes the menu so download and delete match the download URI of the material just
        // loaded.
        getActivity().invalidateOptionsMenu();
    }

    protected void renderStaticHtml(String body) {
        // The body is parsed and then escaped, so its tags are shown only as plain text:
        // "<b>Hi</b> &amp; bye" becomes "Hi &amp; bye", which displays as "Hi & bye". A null title
        // is written as "null".
        String html = "<html><head><title>" + Html.escapeHtml(String.valueOf(material.getTitle())) + "</title>" +
                "</head><body>" +
                Html.escapeHtml(Html.fromHtml(body)) + "</body></html>";
        webView.loadData(html, "text/html", "utf-8");
        webView.invalidate();
        if (pDialog.isShowing()) {
            pDialog.hide();
        }
    }

    @Override
    public void onDownloadComplete() {
        // Returns without effect when the fragment is no longer attached to an activity.
        if (getActivity() == null) {
            return;
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDownloadDelete() {
        if (getActivity() == null) {
            return;
        }
        // After the file is deleted the whole screen closes rather than redrawing.
        getActivity().finish();
    }

    private class WeltebexWebViewClient extends WebViewClient {
        private ProgressDialog progressBar;

        public WeltebexWebViewClient(ProgressDialog progressDialog) {
            this.progressBar = progressDialog;
            if (this.progressBar != null) {
                this.progressBar.show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link tapped in the page loads in this same web view; returning true marks the
            // URL as handled here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (getActivity() != null) {
                ((WeltebexActivity) getActivity()).getSupportActionBar().setTitle(view.getTitle());
            }
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.hide();
            }
        }
    }

    private class GetMaterialDetails extends AsyncTask<Void, Void, Material> {
        @Override
        protected Material doInBackground(Void... params) {

            // Runs on a background thread, so the database read does not block the UI.
            Material localMaterial = WeltebexDatabaseHelper.getMaterial(material.getId());

            if (localMaterial != null) {
                // Pattern with a numeric zone offset such as +0100, taken from the device's
                // default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                String dateStr = dateFormat.format(new Date());
                localMaterial.setLastAccessedDate(dateStr);
                ArrayList<Material> materials = new ArrayList<Material>();
                materials.add(localMaterial);
                // saveMaterial takes a list, so the single updated material is wrapped in one.
                WeltebexDatabaseHelper.saveMaterial(materials);
                return localMaterial;
            }
            // When the database has no row for the id, the intent-built material comes back
            // unchanged and no access time is saved.
            return material;
        }

        @Override
        protected void onPostExecute(Material updatedMaterial) {
            if (getActivity() == null) {
                return;
            }
            ((WeltebexActivity) getActivity()).hideLoadingAnimation();
            material = updatedMaterial;
            // Keeps the receiver's list pointing at the same object the fragment now uses.
            shownMaterials.set(0, material);
            // Guards against a null result, leaving the current view as it is.
            if (material != null) {
                populateBody(material.getBody(), material.getStatus());
            }
        }
    }
}
