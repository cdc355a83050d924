/*
 * A bitmap drawable that also remembers the download task filling it, so whoever holds the
 * drawable can reach that task through getWorkerTask.
 */
package org.weltebex.weltebex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

import org.weltebex.util.WeltebexImageLoader;

public class AsyncDrawable extends BitmapDrawable {
    /**
     * Held weakly so the drawable does not keep the task alive; once the task is collected,
     * getWorkerTask returns null.
     */
    private final WeakReference<WeltebexImageLoader.DownloadImage> workerTask;

    public AsyncDrawable(Resources res, Bitmap bitmap,
        WeltebexImageLoader.DownloadImage workerTask) {
        super(res, bitmap);
        this.workerTask = new WeakReference<WeltebexImageLoader.DownloadImage>(workerTask);
    }

    public WeltebexImageLoader.DownloadImage getWorkerTask() {
        return workerTask.get();
    }
}
