/*
 * Fetches the signed-in user's profile from the API's user path with an empty GET request. It
 * copies the department, program, year and section from the JSON reply into the shared UserInfo
 * object and saves it. Any failure is reported to analytics and nothing is saved.
 */
package org.weltebex.services;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.WeltebexServiceHandler;
import org.weltebex.weltebex.R;
import org.weltebex.models.UserInfo;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.util.StringUtil;
import org.json.JSONObject;

public class UserInfoService extends BaseUpdateService {

	@Override
	public void handleIntent(Intent intent) {
		String serverResponse = null;
		ANALYTICS_TAG = "UserUpdateService";
		reportCount = false;
		try {
			Map<String, String> map = new HashMap<String, String>();
			String url = getResources().getText(R.string.API_ENDPOINT)+"/user";
			serverResponse = WeltebexServiceHandler.execute(this, url, WeltebexServiceHandler.GET, map);
			JSONObject objResponse = new JSONObject(serverResponse);
			UserInfo user = UserInfo.getInstance(this);
			// A key absent from the reply leaves the stored value as it is, while an empty
			// department is stored as "unavailable".
			if(objResponse.has("dept")){
				if(StringUtil.isEmpty(objResponse.getString("dept")))
					user.setDepartment("unavailable");
				else
					user.setDepartment(objResponse.getString("dept"));
			}
			if(objResponse.has("program"))
				user.setProgram(objResponse.getString("program"));
			if(objResponse.has("year"))
				user.setYear(objResponse.getString("year"));
			if(objResponse.has("section"))
				user.setSection(objResponse.getString("section"));
			user.save(this);
			
		} catch (Exception e) {
			// A network error or unparseable JSON skips the save, so the stored profile keeps its
			// earlier values.
			GoogleAnalyticsHelper.sendExceptionEvent(((WeltebexApplication)getApplication()), "", e);
		}
	}

}
