/*
 * Makes one request to the library API, built from the intent's path, method and parameters. It
 * then broadcasts the response, together with an echo bundle, under the action name the caller
 * supplied.
 */
package org.weltebex.services.library;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.services.BaseUpdateService;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.StringUtil;

public class LibraryUpdateService extends BaseUpdateService {

	@Override
	public void handleIntent(Intent intent) {
		Bundle echoBundle = new Bundle();
		String uri = intent.getStringExtra("uri");
		// The method defaults to GET when the intent has no method extra.
		int method = intent.getIntExtra("method", WeltebexServiceHandler.GET);
		String intentName = intent.getStringExtra("intentName");
		Map<String, String> map = new HashMap<String, String>();
		ArrayList<String> paramNames = new ArrayList<String>();
		ArrayList<String> paramValues = new ArrayList<String>();
		// names and values are parallel lists, so values needs at least as many entries as names.
		// Example: names [a, b] and values [1, 2] give {a=1, b=2}, and a repeated name keeps its
		// last value.
		if(intent.hasExtra("params")){
			Bundle bundle = intent.getBundleExtra("params");
			paramNames = bundle.getStringArrayList("names");
			paramValues = bundle.getStringArrayList("values");
			for (int i = 0; i < paramNames.size(); i++) {
				map.put(paramNames.get(i), paramValues.get(i));
			}
		}
		// The echo bundle is sent back unchanged in the broadcast. An empty Bundle is sent when
		// the caller gave none.
		if(intent.hasExtra("echo_bundle")) {
			echoBundle = intent.getBundleExtra("echo_bundle");
		}
		try {
			String url = getResources().getText(R.string.LIBRARY_API_ENDPOINT)+uri;
			result = WeltebexServiceHandler.execute(this, url, method, map);
		} catch (Exception e) {
			GoogleAnalyticsHelper.sendExceptionEvent(((WeltebexApplication)getApplication()), "", e);
			// A failed request is broadcast with an empty result rather than none.
			result = "";
		}
		Intent broadcastIntent = new Intent(intentName);
		broadcastIntent.putExtra("result", result);
		broadcastIntent.putExtra("echo_bundle", echoBundle);
		// No broadcast is sent when StringUtil.isEmpty reports the action name empty.
		if (!StringUtil.isEmpty(intentName))
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
