/*
 * Sets the status bar colour on KitKat and later, creates a per-instance image loader and, on the
 * first onCreate in the process, a class-wide LruCache that later instances reuse. The loadImage
 * overloads fill in defaults (fade in, duration 100, no progress dialog) and delegate to the
 * loader. Cache reads and writes need onCreate to have run, and both memory callbacks empty the
 * whole cache. The setters only store views, paths and the fragment in fields.
 */
package org.weltebex.weltebex;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.LruCache;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import org.weltebex.fragments.UserSettingsFragment;
import org.weltebex.util.WeltebexImageLoader;
import org.weltebex.util.UIUtils;

/**
 * Same helpers as WeltebexActivity for screens built on FragmentActivity. Its static cache is a
 * separate field, so entries are not shared with WeltebexActivity.
 */
public class WeltebexFragmentActivity extends FragmentActivity {


	/**
	 * The default sizeOf counts entries, so the 1024 * 512 cap is 524,288 entries rather than
	 * bytes.
	 */
	private static LruCache<String, Object> weltebexLruCache;
	private WeltebexImageLoader imageLoader;
	MenuItem item;
	ImageView viewIcon;
	RelativeLayout materialActions;
	String downloadLocation;
	UserSettingsFragment usf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = new WeltebexImageLoader(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			UIUtils.setStatusBarColor(getResources().getColor(R.color.core_status_bar), getWindow(), false, false);
		}
		if (weltebexLruCache == null) {
			final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			final int maxAndroidCache = 1024 * 512;
			weltebexLruCache = new LruCache<String, Object>(maxAndroidCache);
		}
	}

	public void loadImage(String imageURL, ImageView imageView, int placeholderImageId, boolean fadeIn, int fadingDuration, ProgressDialog progressDialog) {
		imageLoader.display(imageURL, imageView, placeholderImageId, fadeIn, fadingDuration, progressDialog);
	}

	public void loadImage(String imageURL, ImageView imageView, int placeholderImageId, boolean fadeIn) {
		// Same defaults as the three-argument overload below passes through: fade duration 100 and
		// no progress dialog.
		loadImage(imageURL, imageView, placeholderImageId, fadeIn, 100, null);
	}

	public void loadImage(String imageURL, ImageView imageView, int placeholderImageId) {
		loadImage(imageURL, imageView, placeholderImageId, true);
	}

	public void loadImage(File fileToLoad, ImageView imageView, int placeholderImageId, boolean fadeIn, int fadingDuration) {
		imageLoader.display(fileToLoad, imageView, placeholderImageId, fadeIn, fadingDuration);
	}

	public void clearImageFromCache(String imageURL) {
		imageLoader.clear(imageURL);
	}

	public void setViewIcon(ImageView viewIcon) {
		this.viewIcon = viewIcon;
	}

	public void setMaterialActions(RelativeLayout materialActions) {
		this.materialActions = materialActions;
	}

	public void setDownloadLocation(String downloadLocation) {
		this.downloadLocation = downloadLocation;
	}

	public void setMenuItem(MenuItem item) {
		this.item = item;
	}


	public void setUserSettingsFragment(UserSettingsFragment userSettingsFragment) {
		this.usf = userSettingsFragment;

	}

	public void addToCache(String key, Object data) {
		weltebexLruCache.put(key, data);
	}

	/**
	 * Returns null on a miss or after an eviction.
	 */
	public Object getFromCache(String key) {
		return weltebexLruCache.get(key);
	}

	/**
	 * clears cache if low on memory.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		weltebexLruCache.evictAll();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Cleared from TRIM_MEMORY_BACKGROUND upward; the running-state and UI_HIDDEN levels keep
		// entries.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
			weltebexLruCache.evictAll();
		}
	}


}
