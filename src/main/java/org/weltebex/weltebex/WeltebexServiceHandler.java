/*
 * Sends one HTTP request to the API and returns the response body as a string. execute first
 * requires a connection per isOnline, then adds shared parameters, gates on the stored version
 * code and encodes everything with format. The parameters go in the query string for GET and
 * DELETE or in the body for POST. Error statuses either yield the error body as the result or
 * become typed exceptions, and the connection is disconnected on every path after it opens.
 */
package org.weltebex.weltebex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.weltebex.exception.DuplicateResourceException;
import org.weltebex.exception.InvalidRequestException;
import org.weltebex.exception.NoInternetConnectionException;
import org.weltebex.exception.SessionExpiredExeption;
import org.weltebex.exception.UnauthorizedException;
import org.weltebex.models.UserInfo;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.UIUtils;

public class WeltebexServiceHandler {

	public final static int GET = 0;
	public final static int POST = 1;
	public final static int DELETE = 2;
	public final static String API_VERSION = "2.2";
	/**
	 * Not final: a change applies to every later call; values are milliseconds, 4 s to connect and
	 * 8 s to read.
	 */
	public static int CONNECTION_TIMEOUT = 4000;
	public static int READ_TIMEOUT = 8000;

	public static String execute(Context context, String api_url, int method, Map<String, String> params) throws Exception {
		// check network connection
		if (!isOnline(context)) {
			throw new NoInternetConnectionException();
		}
		UserInfo userInfo = UserInfo.getInstance(context);
		String apiKey = userInfo.getApiKey();
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Writes into the caller's map, so it must be mutable and keeps these entries afterwards;
		// a null apiKey is left out, and a null deviceId is put but then dropped by format.
		params.put("apiVersion", API_VERSION);
		if (null != apiKey) {
			params.put("apiKey", apiKey);
		}
		params.put("deviceId", deviceId);

		int appVersion = 48;

		// A stored version code below 48 clears the saved course list, sends the user to login and
		// returns null without any request.
		if (appVersion > userInfo.getVersionCode()) {
			UIUtils.saveCoursesList(context, null);
			WeltebexUtils.sendToLogin(context);
			return null;
		} else {
			params.put("appVersion", "2.2.3");
		}
		String paramString = format(params, "utf-8");

		Log.d("API CALL", "API URL:::::" + api_url);
		// by default we assume url has already some parameter
		String urlParameterPreFix = "&";
		// if url has not been configured with any parameter
		if (!api_url.contains("?"))
			urlParameterPreFix = "?";

		if (method == GET || method == DELETE) {
			api_url += urlParameterPreFix + paramString;
		}
		URL url = new URL(api_url);
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			if (method == DELETE) {
				connection.setRequestMethod("DELETE");
			}
		} catch (IOException e) {
			throw new NoInternetConnectionException();
		}
		InputStream stream;
		try {
			if (method == POST) {
				connection.setDoOutput(true);
				connection.setChunkedStreamingMode(0);

				OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
				outputStream.write(paramString.getBytes());
				outputStream.flush();
				outputStream.close();
			}
			int r = connection.getResponseCode();
			// 400, 403, 404 and 500 return the error body as a normal result; 401 and 409 throw
			// here, are caught below and rethrown as the same exception types.
			switch (r) {
				case HttpURLConnection.HTTP_BAD_REQUEST:
					stream = new BufferedInputStream(connection.getErrorStream());
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					stream = new BufferedInputStream(connection.getErrorStream());
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					throw new SessionExpiredExeption();
				case HttpURLConnection.HTTP_NOT_FOUND:
					stream = new BufferedInputStream(connection.getErrorStream());
					break;
				case HttpURLConnection.HTTP_CONFLICT:
					throw new DuplicateResourceException();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					stream = new BufferedInputStream(connection.getErrorStream());
					break;
				default:
					stream = new BufferedInputStream(connection.getInputStream());
			}
			// Lines are joined without separators, so a multi-line body comes back as one line.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
			StringBuilder builder = new StringBuilder();
			String inputString;
			while ((inputString = bufferedReader.readLine()) != null) {
				builder.append(inputString);
			}
			bufferedReader.close();
			Log.d("API CALL", "Response::::" + builder.toString());
			return builder.toString();

		} catch (Exception e) {
			e.printStackTrace();
			// The status is read again to map failures: 400 becomes InvalidRequestException and
			// 403 UnauthorizedException, reached only when reading their error body failed; other
			// codes rethrow the original exception.
			int errorCode = connection.getResponseCode();
			if (errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new InvalidRequestException();
			} else if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new SessionExpiredExeption();
			} else if (errorCode == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new UnauthorizedException();
			} else if (errorCode == HttpURLConnection.HTTP_CONFLICT) {
				throw new DuplicateResourceException();
			} else {
				throw e;
			}
		} finally {
			connection.disconnect();
		}
	}

	public static String format(Map<String, String> params, String encode) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			// Null values are skipped, only values are URL-encoded and each pair ends with "&",
			// e.g. {q="a b"} gives "q=a+b&"; order follows the map's iteration, and on an unknown
			// encoding the pairs built so far are returned.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					stringBuilder.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), encode)).append("&");
				}
			}
		} catch (UnsupportedEncodingException e) {
		}
		return stringBuilder.toString();
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Only the active network counts; with none active this returns false.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

}
