/*
 * Starts downloading one material's file and reports whether the start worked. doInBackground
 * checks connectivity, loads the material by id and registers a FileDownloader task that targets
 * the target directory plus the material title. Its completion and error callbacks each hand off
 * to DownloadCompleteAsynTask, which records the result. Any exception while starting, including
 * being offline, is reported to analytics and kept in the exception field. onPostExecute reads
 * that field to show either an error toast, or a spinner on the icon followed by a Downloading
 * toast. The static helpers check external storage state and create public picture or document
 * folders.
 */
package org.weltebex.download;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.Material;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class WeltebexDownloadManager extends AsyncTask<Void, Void, Long> {
    public  static final String PDF_CONTENT_TYPE                 = "application/pdf";
    public static final String  DOWNLOAD_MANAGER_SCREEN_NAME = "download_manager";


    /**
     * Each constructor fills only its own kind of view and wraps null for the rest, so every get()
     * may return null.
     */
    WeakReference<MenuItem> menuItem;
    WeakReference<ImageView> icon;

    WeakReference<RelativeLayout> clickableArea;

    Context context;
    String taregtLocation;
    String materialId;
    Material material;

    /**
     * Set in doInBackground when starting fails; onPostExecute branches on it.
     */
    Exception exception;


    /**
     * View variant: animates an image icon and passes the clickable area on to
     * DownloadCompleteAsynTask.
     */
    public WeltebexDownloadManager (Context context, String dest, String materialId, ImageView icon, RelativeLayout clickableArea) {
        this.context = context;
        this.taregtLocation = dest;
        this.materialId = materialId;
        this.icon = new WeakReference<ImageView>(icon);
        this.clickableArea = new WeakReference<RelativeLayout>(clickableArea);
        this.menuItem = new WeakReference<MenuItem>(null);
    }

    public WeltebexDownloadManager (Context context, String dest, String materialId, MenuItem icon) {
        this.context = context;
        this.taregtLocation = dest;
        this.materialId = materialId;
        this.menuItem = new WeakReference<MenuItem>(icon);
        this.icon = new WeakReference<ImageView>(null);
        this.clickableArea = new WeakReference<RelativeLayout>(null);

    }

    /**
     * True only for MEDIA_MOUNTED; read-only media count as unwritable.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the writable check, read-only mounted media also count.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the absolute path of a named folder under the public Pictures directory, creating it
     * when absent. Returns null if it is absent and mkdirs fails.
     */
    public static String getImagesStorageDir(String dirName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), dirName);
        if (!file.exists() && !file.mkdirs()) {
            return null;
        }
        return file.getAbsolutePath();
    }

    public static String getDocumentsStorageDir(String dirName) {
        // Get the directory for the user's public documents directory.
	    String environmentType;
	    // DIRECTORY_DOCUMENTS exists from KitKat on; older releases get the literal folder name.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    environmentType = Environment.DIRECTORY_DOCUMENTS;
	    }else{
		    environmentType = "Documents";
	    }
        File file = new File(Environment.getExternalStoragePublicDirectory(
		        environmentType), dirName);
        if (!file.exists() && !file.mkdirs()) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Builds base/name and throws IOException when that path's canonical form does not start with
     * base's canonical form plus a separator. For example, name ../x resolves beside base and is
     * refused, while a/b stays inside. The uncanonicalized path is returned, matching how
     * DownloadCompleteAsynTask rebuilds the location.
     */
    private static String resolveTargetPath(String base, String name) throws IOException {
        String path = base + "/" + name;
        String baseDir = new File(base + "/").getCanonicalPath();
        // The trailing separator stops a sibling such as /data/docs2 from passing the prefix test
        // for /data/docs.
        if (!baseDir.endsWith(File.separator)) {
            baseDir = baseDir + File.separator;
        }
        if (!new File(path).getCanonicalPath().startsWith(baseDir)) {
            throw new IOException("Invalid file name: " + name);
        }
        return path;
    }

    @Override
    protected Long doInBackground(Void... void1) {
        // Always returned as 0. Failure is signalled through the exception field, not the result.
        long reference = 0l;

        try {
            if (WeltebexServiceHandler.isOnline(context)) {

                material = WeltebexDatabaseHelper.getMaterial(materialId);
                Uri uri = Uri.parse(WeltebexUtils.getMaterialUrl(context, material));

                // The download runs asynchronously inside FileDownloader, so this returns once the
                // task starts. Outcomes arrive later through the listener.
                FileDownloader.getImpl().create(WeltebexUtils.getMaterialUrl(context, material))
                        .setListener(new FileDownloadListener() {
                            @Override
                            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            }

                            @Override
                            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                            }

                            @Override
                            protected void completed(BaseDownloadTask task) {
                                (new DownloadCompleteAsynTask(context, material, taregtLocation, icon.get(), clickableArea.get(), menuItem.get())).execute();
                            }

                            @Override
                            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                            }

                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                                (new DownloadCompleteAsynTask(context, material, taregtLocation, icon.get(), clickableArea.get(), menuItem.get(), e)).execute();
                            }

                            @Override
                            protected void warn(BaseDownloadTask task) {

                            }
                        }).setPath(resolveTargetPath(taregtLocation, material.getTitle()))
                        .start();
            }else{
                // Being offline is raised as an exception so it takes the shared failure path.
                // onPostExecute checks connectivity again to choose its message.
                throw new IllegalStateException();
            }
        }catch (Exception e) {
            GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) context.getApplicationContext(),
                    DOWNLOAD_MANAGER_SCREEN_NAME, e);

            exception = e;
        }
        return reference;
    }

	@Override
	protected void onPostExecute(Long aLong) {
		// The title is blank when the material was never loaded, for example when offline.
		String message = "Downloading " + (material != null ? material.getTitle() : "");
		if (exception != null) {
			GoogleAnalyticsHelper.sendExceptionEvent((WeltebexApplication) context.getApplicationContext(),
					DOWNLOAD_MANAGER_SCREEN_NAME, exception);

			GoogleAnalyticsHelper.sendEvent((WeltebexApplication) context.getApplicationContext(),
					DOWNLOAD_MANAGER_SCREEN_NAME, "download_init_failed");

			// The connectivity check is repeated here, so the message reflects the state at this
			// moment.
			message = WeltebexServiceHandler.isOnline(context)? "There was an error initiating the download" : "You are offline.";
		} else {
			ImageView anim = icon.get();
			if (anim != null) {
				// Swaps the image for the spin_animation background and starts it. Any failure,
				// such as the background not being an AnimationDrawable, is swallowed so the toast
				// still shows.
				try {
					anim.setImageDrawable(null);
					anim.setVisibility(View.VISIBLE);
					anim.setBackgroundResource(R.drawable.spin_animation);
					AnimationDrawable animationDrawable = (AnimationDrawable) anim.getBackground();
					animationDrawable.start();
					// The icon is left disabled; nothing in this class enables it again.
					anim.setEnabled(false);
				} catch (Exception iae) {

				}
			}

			GoogleAnalyticsHelper.sendEvent((WeltebexApplication) context.getApplicationContext(),
					DOWNLOAD_MANAGER_SCREEN_NAME, "download_init_success");
		}
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
