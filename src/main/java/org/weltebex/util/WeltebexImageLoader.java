/*
 * Loads images into ImageViews from a process-wide bitmap memory cache, from files in the app
 * files directory, or from the network through an AsyncTask. For a URL, the default resource is
 * shown first, then the memory cache is tried. A cached entry older than one day triggers a
 * background refresh. On a memory miss, a disk file younger than three days is used; otherwise a
 * download starts if the device is online and the view has no task attached. Only scaled downloads
 * are written back to the memory cache, the timestamp cache and the disk. Memory callbacks empty
 * both memory caches.
 */
package org.weltebex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.weltebex.weltebex.AsyncDrawable;
import org.weltebex.weltebex.WeltebexServiceHandler;

public class WeltebexImageLoader implements ComponentCallbacks2 {

    /**
     * 86,400,000 ms. After this long, a memory-cache hit still shows the bitmap but also starts a
     * refresh download.
     */
    private static final int CACHE_TIME = 1000 * 60 * 60 * 24; // 24 hr/1 day
    /**
     * Static, so it is shared by every instance. Keys are URLs or absolute file paths.
     */
    private static LruCache<String, Bitmap> cache;
    /**
     * Holds when each URL was last downloaded with scaling. It has no sizeOf, so its limit of
     * 512*1024 = 524,288 counts entries.
     */
    private static LruCache<String, Date> tsCache;
    private Context context;
    private static DiskLruCache diskLruCache;
    /**
     * Guards the one-time opening of diskLruCache in InitDiskCacheTask, together with
     * diskCacheStarting. That flag is cleared only when the open succeeds.
     */
    private final Object diskCacheLock = new Object();
    private boolean diskCacheStarting = true;
    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
    private static final String DISK_CACHE_SUBDIR = "thumbnails";
    /**
     * 259,200,000 ms, compared against the file's lastModified time, which saveImageToDisk resets
     * on every write.
     */
    private static final int DISK_CACHE_TIME = 1000 * 60 * 60 * 24*3; // 3 days

    public WeltebexImageLoader(Context context) {
        this.context = context;
        if (cache == null) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int memClass = activityManager.getMemoryClass();
            // Sized in kilobytes through sizeOf. memClass is in MB, so a 64 MB class gives
            // 64*1024/8 = 8192 KB. Only the first instance's context sets this size.
            cache = new LruCache<String, Bitmap>(memClass * 1024 /8) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Weight in KB, so a 1000x1000 ARGB_8888 bitmap (4,000,000 bytes) counts as
                    // 3906.
                    return value.getByteCount() / 1024;
                }
            };

        }

        if (tsCache == null) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int memClass = 512;
            tsCache = new LruCache<String, Date>(memClass * 1024);
        }

    }

    /**
     * Drops the bitmap from memory and deletes its disk file, ignoring delete errors. The
     * timestamp entry is left in place.
     */
    public void clear(final String url) {

        cache.remove(url);

        try {
            File file = new File(context.getFilesDir(), getKeyFromUrl(url));
            if (file.exists())
                file.delete();
        } catch (Exception e) {
        }

    }

    /**
     * The path-keyed cache holds whatever scaled version was stored first, so a later call with
     * another edge length still gets that version.
     */
    public void display(File file, ImageView imageView, int defId, boolean scale, int edgelength) {

        if (imageView == null) return;

        Bitmap bitmap = cache.get(file.getAbsolutePath());
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        // Decoding is also attempted on a missing file when no default is given. A null decode
        // then makes LruCache.put throw, and the catch shows the default only when defId is
        // positive.
        if ((!file.isDirectory() && file.exists()) || defId <= 0) {
            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (scale) bitmap = WeltebexUtils.getScaledBitmap(bitmap, edgelength);
                imageView.setImageBitmap(bitmap);
                cache.put(file.getAbsolutePath(), bitmap);
            }
            catch (Exception e) {
                if (defId > 0) imageView.setImageResource(defId);
            }
            return;
        }

        // Reached for a directory, or for a missing file that has a positive default.
        imageView.setImageResource(defId);

    }

    public void displayDensityAdjusted(File file, ImageView imageView, int defId) {

        if (imageView == null) return;

        if (!file.exists() && defId > 0) {
            imageView.setImageResource(defId);
            return;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
            // Tags the decoded bitmap as 160 dpi, so the drawable scales it to the screen density.
            // This path never reads or fills the cache.
            options.inDensity = dm.DENSITY_DEFAULT;
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
        }
        catch (Exception e) {
            if (defId > 0) imageView.setImageResource(defId);
        }

    }

    /**
     * pdialog is hidden only in onPostExecute, so calls served from memory with fresh data or from
     * disk leave it untouched.
     */
    public void display(String url, ImageView imageView, int defId, boolean scale, int edgelength, ProgressDialog pdialog) {

        if (imageView == null) return;

        if (defId > 0) imageView.setImageResource(defId);

        if (url == null) return;

        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {

            imageView.setImageBitmap(bitmap);
            Date d = tsCache.get(url);
            // Starts a task only when the entry is older than CACHE_TIME or has no timestamp. That
            // task refreshes the caches.
            if (d == null || new Date().getTime()-d.getTime() > CACHE_TIME) {
                DownloadImage task = new DownloadImage(imageView, scale, edgelength, pdialog);
                task.execute(new String[]{url});
            }

        }
        else {

            File file = new File(context.getFilesDir(), getKeyFromUrl(url));
            if (file.exists() && new Date().getTime()-file.lastModified() < DISK_CACHE_TIME) {

                display(file, imageView, defId, scale, edgelength);

            }
            else {

                // An AsyncDrawable on the view marks a download already in progress, which stops a
                // duplicate task. Offline, the default image stays.
                if (getWorkerTask(imageView) == null && WeltebexServiceHandler.isOnline(context)) {
                    DownloadImage task = new DownloadImage(imageView, scale, edgelength, pdialog);
                    Drawable current = imageView.getDrawable();
                    // Keeps the currently shown bitmap, such as the default just set, visible
                    // while the download runs.
                    Bitmap placeholder = (current instanceof BitmapDrawable) ? ((BitmapDrawable) current).getBitmap() : null;
                    AsyncDrawable downloadedDrawable = new AsyncDrawable(null, placeholder, task);
                    imageView.setImageDrawable(downloadedDrawable);
                    task.execute(new String[]{url});
                }

            }

        }

    }

    /**
     * Null maps to the empty string. URLs that differ only by '/' versus ':' share a key.
     */
    private String getKeyFromUrl(String url) {

        if (url != null) return url.replace("/", "_").replace(":", "_");
        else return "";

    }

    private DownloadImage getWorkerTask(ImageView v) {
        Drawable d = v.getDrawable();
        if (d instanceof AsyncDrawable) return ((AsyncDrawable) d).getWorkerTask();
        else return null;
    }

    /**
     * Keeps only a weak reference, so a pending download does not keep a discarded view alive.
     */
    public class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<ImageView> imageViewReference;
        private boolean scale;
        private int scaleSize;
        private ProgressDialog pdialog;

        public DownloadImage(ImageView imageView, boolean scale, int scaleSize, ProgressDialog pdialog) {

            this.scale = scale;
            this.scaleSize = scaleSize;
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.pdialog = pdialog;

        }

        @Override
        protected Bitmap doInBackground(String... urls) {

            Object imageView = imageViewReference.get();
            // Skips the network entirely when the view has already been collected.
            if (imageView == null) return null;

            Bitmap bitmap = null;
            String url = urls[0];
            try {

                URLConnection con = new URL(url).openConnection();
                con.setConnectTimeout(WeltebexServiceHandler.CONNECTION_TIMEOUT);
                con.setReadTimeout(WeltebexServiceHandler.READ_TIMEOUT);

                InputStream in = con.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                // Only scaled results are cached and saved. Unscaled ones are just bounded by the
                // screen size and returned.
                if (scale) {
                    bitmap = WeltebexUtils.getScaledBitmap(bitmap, scaleSize);
                    cache.put(url, bitmap);
                    tsCache.put(url, new Date());
                    saveImageToDisk(url, bitmap);
                }
                else {
                    DisplayMetrics dm = new DisplayMetrics();
                    if (context instanceof Activity)
                        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int height = dm.heightPixels;
                    int width = dm.widthPixels;
                    if (height < bitmap.getHeight() || width < bitmap.getWidth())
                        bitmap = WeltebexUtils.getScaledBitmap(bitmap, (height < width) ? height : width);
                }

            }
            catch (Exception e) {
            }

            // Any failure is swallowed, so the result is null or whatever bitmap existed when the
            // error occurred.
            return bitmap;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A cancelled task never sets its bitmap, but it still hides the dialog below.
            if (isCancelled()) {
                bitmap = null;
            }

            if(pdialog != null && pdialog.isShowing()){
                pdialog.hide();
            }

            ImageView imageView = imageViewReference.get();
            if (imageView == null) return;

            // Only a view still holding this task's AsyncDrawable is updated. A refresh started
            // from a memory hit leaves the view showing a plain bitmap, so it only updates the
            // caches, and a view reused for another URL does not get a stale image.
            if (imageView != null && bitmap != null && getWorkerTask(imageView) == this) {
                imageView.setImageBitmap(bitmap);
                if (imageView.getVisibility() == View.GONE)
                    imageView.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Runs on the background thread and overwrites any earlier file for the key, which also
         * renews its three-day freshness. PNG ignores the quality value of 100.
         */
        private void saveImageToDisk(String url, Bitmap bitmap) {

            final String key = getKeyFromUrl(url);
            if (StringUtil.isEmpty(key)) return;

            FileOutputStream fos = null ;
            try {
                File filedir = context.getFilesDir();
                if (!filedir.exists()) {
                    filedir.mkdirs();
                }
                File file = new File(filedir, key);
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Empties both memory caches. Disk files are kept.
     */
    @Override
    public void onLowMemory() {

        cache.evictAll();
        tsCache.evictAll();

    }

    @Override
    public void onTrimMemory(int level) {

        // Evicts at TRIM_MEMORY_BACKGROUND and at the higher levels, such as MODERATE and
        // COMPLETE. Lower levels, which are sent while the app is running or its UI is hidden,
        // keep the caches.
        if (level >= TRIM_MEMORY_BACKGROUND) {
            cache.evictAll();
            tsCache.evictAll();
        }

    }

    /**
     * Uses the external cache directory when storage is mounted or built in, and the internal one
     * otherwise, then appends uniqueName, for example "thumbnails".
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                        !Environment.isExternalStorageRemovable() ? context.getExternalCacheDir().getPath() :
                        context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Opens the shared DiskLruCache at most once, holding diskCacheLock. It uses version 3, one
     * value per entry and a 10 MB limit. notifyAll wakes any waiters even when the open failed.
     */
    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized (diskCacheLock) {
                if (WeltebexImageLoader.diskLruCache == null){
                    File cacheDir = params[0];
                    try {
                        WeltebexImageLoader.diskLruCache = DiskLruCache.open(cacheDir, 3, 1, WeltebexImageLoader.DISK_CACHE_SIZE);
                        diskCacheStarting = false; // Finished initialization
                    } catch (IOException e) {
                    }
                    diskCacheLock.notifyAll(); // Wake any waiting threads
                }
                return null;
            }
        }
    }

}
