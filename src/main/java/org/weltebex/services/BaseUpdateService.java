/*
 * Runs each queued intent on the IntentService worker thread through the subclass's handleIntent,
 * calling the optional caller's hooks before and after. It then sends the elapsed time to
 * analytics and, when reportCount is set, a bucketed count. Subclasses set ANALYTICS_TAG,
 * reportCount, count and result inside handleIntent, since those fields are read only afterwards.
 */
package org.weltebex.services;

import android.app.IntentService;
import android.content.Intent;

import java.util.Date;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.services.library.ILibraryUpdateServiceCaller;
import org.weltebex.util.GoogleAnalyticsHelper;

public abstract class BaseUpdateService extends IntentService {

    public static final String TAG = "";
    protected String ANALYTICS_TAG = "";
    protected boolean reportCount = true;
    protected int count = 0;

    String LABEL = "time";

    protected ILibraryUpdateServiceCaller caller;
    protected String result;

    public BaseUpdateService() {
        super(TAG);
    }

    public BaseUpdateService(ILibraryUpdateServiceCaller caller) {
        super(TAG);
        this.caller = caller;
    }

    public void setCaller(ILibraryUpdateServiceCaller caller) {
        this.caller = caller;
    }

    public abstract void handleIntent(Intent intent);

    @Override
    public void onHandleIntent(Intent intent) {
        if (caller != null) {
            caller.preHandleIntent();
        }

        long start = new Date().getTime();
        handleIntent(intent);
        long end = new Date().getTime();

        if (caller != null) {
            // result is whatever handleIntent left in the field, or null if it was never set.
            caller.postHandleIntent(result);
        }

        GoogleAnalyticsHelper.sendTimingEvent((WeltebexApplication) getApplication(), "API", ANALYTICS_TAG, LABEL, (end - start));
        if (reportCount) {
            String countLable = "EMPTY";
            // Buckets include their upper bound: count 5 gives "0-5", 6 gives "5-10" and 11 gives
            // ">10".
            if (count == 0) {
                countLable = "EMPTY";
            } else if (count <= 5) {
                countLable = "0-5";
            } else if (count <= 10) {
                countLable = "5-10";
            } else {
                countLable = ">10";
            }
            GoogleAnalyticsHelper.sendEvent((WeltebexApplication) getApplication(), ANALYTICS_TAG, countLable);
        }
    }
}
