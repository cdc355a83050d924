package org.weltebex.weltebex;

import android.app.Application;
import android.os.StrictMode;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.Date;

import org.weltebex.db.WeltebexDatabaseOpener;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.view.LatoTypefaceHolder;

/**
 * Process-wide setup. The static fields are read by activities and other classes.
 */
public class WeltebexApplication extends Application {

	public static WeltebexDatabaseOpener dbHelper;

	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	/**
	 * Stays null until the first no-network alert. WeltebexActivity uses it to throttle that alert to
	 * once per hour.
	 */
	public static Date networkErrorShownDate;

	@Override
	public void onCreate() {
		super.onCreate();
		// initialize the Firebase Framework
		FirebaseApp.initializeApp(this);

		// Obtain the GoogleAnalytics instance.
		analytics = GoogleAnalytics.getInstance(this);
		// The period is in seconds: 1800 means queued hits are sent every 30 minutes.
		analytics.setLocalDispatchPeriod(1800);
		dbHelper = new WeltebexDatabaseOpener(this);

		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

		tracker = analytics.newTracker(getString(R.string.ga_account));
		tracker.enableExceptionReporting(true);
		// Screens are not reported automatically.
		tracker.enableAutoActivityTracking(false);



		// font initialization
		IcomoonTypefaceHolder.init(getAssets(), "fonts/icomoon.ttf");

		// initialize the file downloader
		FileDownloader.init(getApplicationContext());

		LatoTypefaceHolder.init(getAssets());

		// replace the VM policy with one that detects nothing
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	}


	public static void setNetworkErrorShownDate() {
		networkErrorShownDate = new Date();
	}

	public static Date getNetworkErrorShownDate() {
		return networkErrorShownDate;
	}
}
