/*
 * Gives subclass screens shared helpers: image loading through a per-instance WeltebexImageLoader,
 * a class-wide key/value LruCache, loading-panel toggles and a full-screen web dialog.
 * Connectivity is checked on each resume. When offline, it shows a throttled alert and registers a
 * connectivity receiver that hides the no-network view once WeltebexServiceHandler.isOnline
 * reports a connection. That receiver is unregistered before finishing, before starting another
 * activity and on destroy. Download and profile-image work after a permission prompt depends on
 * state stored earlier through the setters, which onRequestPermissionsResult reads back.
 */
package org.weltebex.weltebex;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Date;

import org.weltebex.dialogs.ChangeProfileImageActivity;
import org.weltebex.download.WeltebexDownloadManager;
import org.weltebex.fragments.UserSettingsFragment;
import org.weltebex.models.Feed;
import org.weltebex.permissions.PermissionUtil;
import org.weltebex.util.WeltebexImageLoader;
import org.weltebex.util.UIUtils;

public class WeltebexActivity extends AppCompatActivity implements ComponentCallbacks2 {

	/**
	 * Static, so the first instance's onCreate creates it and every later WeltebexActivity in the
	 * process reuses it; addToCache and getFromCache need onCreate to have run first.
	 */
	private static LruCache<String, Object> weltebexLruCache;
	private WeltebexImageLoader imageLoader;
	/**
	 * Non-null only while registered; removeNoNetworkIcon resets it so addNoNetworkIcon can
	 * register a fresh receiver later.
	 */
	BroadcastReceiver networkListener = null;
	MenuItem item;
	ImageView viewIcon;
	String materialId;
	RelativeLayout materialActions;
	String downloadLocation;
	UserSettingsFragment usf;
	/**
	 * Request codes matched in onRequestPermissionsResult; REQUEST_C2DM triggers no action there.
	 */
	public static final int REQUEST_CAMERA = 1;
	public static final int REQUEST_C2DM = 2;
	public static final int REQUEST_STORAGE = 3;
	/**
	 * When cleared by turnOffAnimation, finish skips its slide-out transition.
	 */
	boolean animation = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = new WeltebexImageLoader(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			UIUtils.setStatusBarColor(getResources().getColor(R.color.core_status_bar), getWindow(), false, false);
		}
		// LruCache with the default sizeOf counts each entry as 1, so the 1024 * 512 limit means
		// 524,288 entries, not bytes; past that the least recently used entry is evicted.
		if (weltebexLruCache == null) {
			final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			final int maxAndroidCache = 1024 * 512;
			weltebexLruCache = new LruCache<String, Object>(maxAndroidCache);

		}
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		removeNoNetworkIcon();
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every String loadImage overload ends here, and the shorter ones fill in defaults: fade in
	 * on, 100 for the fade duration, no progress dialog.
	 */
	public void loadImage(String imageURL, ImageView imageView, int placeholderImageId, boolean fadeIn, int fadingDuration, ProgressDialog progressDialog) {
		imageLoader.display(imageURL, imageView, placeholderImageId, fadeIn, fadingDuration, progressDialog);
	}

	public void loadImage(String imageURL, ImageView imageView, int placeholderImageId, boolean fadeIn) {
		loadImage(imageURL, imageView, placeholderImageId, fadeIn, 100, null);
	}

	public void loadImage(String imageURL, ImageView imageView, int placeholderImageId) {
		loadImage(imageURL, imageView, placeholderImageId, true);
	}

	public void loadImage(File fileToLoad, ImageView imageView, int placeholderImageId, boolean fadeIn, int fadingDuration) {
		imageLoader.display(fileToLoad, imageView, placeholderImageId, fadeIn, fadingDuration);
	}

	public void loadDensityAdjustedImage(File fileToLoad, ImageView imageView, int reqirdWidth) {
		imageLoader.displayDensityAdjusted(fileToLoad, imageView, reqirdWidth);
	}

	public void clearImageFromCache(String imageURL) {
		imageLoader.clear(imageURL);
	}

	public void addNoNetworkIcon() {
		// The alert is throttled by whole hours. Integer division turns 59 minutes since the last
		// alert into 0, so nothing shows, while 61 minutes gives 1, so the alert shows and the
		// timestamp resets. With no timestamp yet in this process it always shows.
		if (null != WeltebexApplication.getNetworkErrorShownDate()) {
			Date date = new Date();
			long hours = (date.getTime() - WeltebexApplication.getNetworkErrorShownDate().getTime()) / (60 * 60 * 1000);
			if (hours >= 1) {
				new AlertDialog.Builder(this).setTitle(getString(R.string.no_network_title)).setMessage(getString(R.string.no_network_warning))
						.create().show();
				WeltebexApplication.setNetworkErrorShownDate();
			}

		} else {
			new AlertDialog.Builder(this).setTitle(getString(R.string.no_network_title)).setMessage(getString(R.string.no_network_warning)).create().show();
			WeltebexApplication.setNetworkErrorShownDate();
		}
		// Registered at most once per instance; the receiver acts only when a connection returns
		// and then unregisters itself through removeNoNetworkIcon.
		if (null == networkListener) {
			networkListener = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					boolean isConnected = WeltebexServiceHandler.isOnline(WeltebexActivity.this);
					if (isConnected) {
						removeNoNetworkIcon();
					}
				}
			};
			IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			registerReceiver(networkListener, filter);
		}

	}

	public void removeNoNetworkIcon() {
		// The null check lets this run repeatedly, e.g. from finish and then onDestroy, without
		// unregistering twice; it also hides the no_network_icon view when the layout has one.
		if (null != networkListener) {
			unregisterReceiver(networkListener);
		}
		networkListener = null;
		View viewNoNetwork = findViewById(R.id.no_network_icon);
		if (null != viewNoNetwork) {
			viewNoNetwork.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the receiver before the screen closes and, unless turnOffAnimation was called,
	 * replaces the default close transition with the slide-out pair.
	 */
	public void finish() {
		removeNoNetworkIcon();
		super.finish();
		if (animation) {
			super.overridePendingTransition(R.anim.slide_out__start, R.anim.slide_out__end);
		}
	}

	/**
	 * Unlike the Bundle variant, this one sets no transition override here.
	 */
	public void startActivity(Intent intent) {
		removeNoNetworkIcon();
		super.startActivity(intent);
	}

	public void startActivity(Intent intent, Bundle option) {
		removeNoNetworkIcon();
		super.startActivity(intent, option);
		// A null bundle animates; a bundle holding "animation" set to false suppresses the
		// slide-in.
		if (option == null || option.getBoolean("animation", true))
			super.overridePendingTransition(R.anim.slide_in__start, R.anim.slide_in__end);
	}

	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to a screen while offline repeats the check and the
		// hourly throttle in addNoNetworkIcon.
		boolean isConnected = WeltebexServiceHandler.isOnline(this);
		if (!isConnected)
			addNoNetworkIcon();
	}

	/**
	 * Only the home (up) button is handled, closing the screen; false is returned for every item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				super.overridePendingTransition(R.anim.slide_out__start, R.anim.slide_out__end);
				break;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		// Requests made through PermissionUtil get their callbacks, granted or not.
		PermissionUtil.onRequestPermissionResult(this, requestCode, permissions, grantResults);
		// If request is cancelled, the result arrays are empty.
		for (int i = 0; i < grantResults.length; i++) {
			// One denied entry ends the callback, so the follow-up actions below run only when no
			// entry in grantResults is denied.
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				return;
		}
		switch (requestCode) {
			// Needs setUserSettingsFragment beforehand; the picker's result goes to that fragment
			// under request code 1.
			case REQUEST_CAMERA:
				if (usf != null) {
					Intent photoPickerIntent = new Intent(this, ChangeProfileImageActivity.class);
					usf.startActivityForResult(photoPickerIntent, 1);
				}
				break;
			case REQUEST_C2DM:
				break;
			case REQUEST_STORAGE:
				// Needs setDownloadLocation and setMaterialId beforehand. When setViewIcon and
				// setMaterialActions were also called, the view-based download starts; otherwise
				// the one tied to the item from setMenuItem does. With neither set, nothing
				// happens.
				if (downloadLocation != null && materialId != null && viewIcon != null && materialActions != null) {
					new WeltebexDownloadManager(this, downloadLocation, materialId, viewIcon, materialActions).execute();
				} else if (downloadLocation != null && materialId != null && item != null) {
					new WeltebexDownloadManager(this, downloadLocation, materialId, item).execute();
				}
				break;
		}
	}

	/**
	 * cancels showing when loading an activity.
	 */
	public void hideLoadingAnimation() {
		// Both panel helpers do nothing on layouts without a loadingPanel view.
		final View loadingPanel = findViewById(R.id.loadingPanel);
		if (loadingPanel != null && loadingPanel.getVisibility() == View.VISIBLE)
			loadingPanel.setVisibility(View.GONE);
	}

	/**
	 * shows the loading panel.
	 */
	public void showLoadingAnimation() {
		final View loadingPanel = findViewById(R.id.loadingPanel);
		if (loadingPanel != null)
			loadingPanel.setVisibility(View.VISIBLE);
	}

	public void turnOffAnimation() {
		animation = false;
	}

	public void setMaterialId(String materialId) {
		this.materialId = materialId;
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

	public void reloadComments(Feed feed) {

	}

	public void removeFeedEntry(Feed feed) {

	}

	public void setUserSettingsFragment(UserSettingsFragment userSettingsFragment) {
		this.usf = userSettingsFragment;

	}

	/**
	 * The cache is static, so entries are visible to every WeltebexActivity and are dropped on low
	 * memory or trim.
	 */
	public void addToCache(String key, Object data) {
		weltebexLruCache.put(key, data);
	}

	public Object getFromCache(String key) {
		// Returns null for a key never added or already evicted by size or by the memory
		// callbacks.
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
		// TRIM_MEMORY_BACKGROUND and the higher levels clear the cache; the running-state levels
		// and UI_HIDDEN keep it.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
			weltebexLruCache.evictAll();
		}
	}

	public void showDailog(String link, String webLink) {
		// Builds a full-screen dialog showing webLink in a JavaScript-enabled WebView under a
		// header set to link; the close icon dismisses it.
		final Dialog dialog = new Dialog(this, R.style.AppTheme_FloatingDialog);
		// no title for the dialog
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_legal_section);

		ImageView iVClose = (ImageView) dialog.findViewById(R.id.iv_close);
		iVClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		TextView headerTitle = (TextView) dialog.findViewById(R.id.header_title);
		headerTitle.setText(link);
		WebView webView = (WebView) dialog.findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Keeps followed links inside this WebView rather than handing them to another app.
		webView.setWebViewClient(new WebViewController());
		webView.loadUrl(webLink);
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				WebView webView = (WebView) v;
				// a touched e-mail link opens a mail chooser
				WebView.HitTestResult result = webView.getHitTestResult();
				Log.i("CLICK", "getExtra = " + result.getExtra() + "\t\t Type=" + result.getType());
				String url = result.getExtra();
				int type = result.getType();
				// The dialog is dismissed before the chooser opens, with the address as recipient
				// and empty subject and text; if no app can take it, a toast says so. Returning
				// false leaves the touch to the WebView's normal handling.
				if (url != null && !TextUtils.isEmpty(url) && type == 4) {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url});
					intent.putExtra(Intent.EXTRA_SUBJECT, "");
					intent.putExtra(Intent.EXTRA_TEXT, "");
					try {
						startActivity(Intent.createChooser(intent, "Send mail..."));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(WeltebexActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}
		});
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.show();

	}

	/**
	 * Loading each URL into the same view and returning true keeps all navigation inside the
	 * dialog.
	 */
	public class WebViewController extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);

		}


	}
}
