/*
 * Runs one API request off the main thread against API_ENDPOINT plus a relative uri. It reports
 * the outcome to the caller on the main thread, tagged with type so one caller can tell its
 * requests apart.
 */
package org.weltebex.services;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.Map;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;

public class WeltebexDatabaseServiceCallerAsyncTask extends AsyncTask<Void, Void, String> {

    WeltebexActivity activity;
    Map<String, String> params;
    int method;
    String uri;
    String type;
    IWeltebexServiceCaller caller;
    Exception exception;
    ProgressDialog pDialog;

    public WeltebexDatabaseServiceCallerAsyncTask(WeltebexActivity activity, String uri, Map<String, String> params, int method, String type, IWeltebexServiceCaller caller) {
        this.activity = activity;
        this.uri= uri;
        this.params = params;
        this.method = method;
        this.type = type;
        this.caller = caller;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (caller != null) {
            // Runs on the main thread before the request starts, so the caller can show progress.
            caller.preServiceCallerExecute();
        }
    }

    @Override
    protected String doInBackground(Void... args) {
        String url;
        try {
            // The uri is relative: "user/profile" becomes the endpoint followed by "user/profile".
            url = activity.getString(R.string.API_ENDPOINT) + this.uri;
            return WeltebexServiceHandler.execute(activity, url, method, params);
        } catch (Exception ex) {
            // Kept in a field because doInBackground can only return the body; onPostExecute reads
            // it afterwards.
            exception = ex;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Without a caller, the result is dropped.
        if (caller == null) return;

        // The flag is false on failure, which also comes with a null result or an exception.
        if (result != null && exception == null) {
            caller.postServiceCallerExecute(type, true, result, null);
        } else {
            caller.postServiceCallerExecute(type, false, result, exception);
        }
    }

}
