/*
 * Wraps the HTML in a page with the app stylesheet, a fixed viewport and the escaped material
 * title. A trailing script passes the body height to MyApp.pageBottom; the page loads in the
 * WebView and the progress dialog is hidden.
 */
package org.weltebex.library.fragments;

import android.text.TextUtils;

import org.weltebex.fragments.MaterialDetailFragment;

public class LibraryHtmlFragment extends MaterialDetailFragment {

	@Override
	protected void renderStaticHtml(String html) {
		String pageContent = "<html>" +
				"<head>" +
				"<LINK href=\"file:///android_asset/css/webview_default.css\" type=\"text/css\" rel=\"stylesheet\"/>" +
				"<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1, maximum-scale=1\">" +
				"<title>" + TextUtils.htmlEncode(String.valueOf(material.getTitle())) + "</title>" +
				"</head>" +
				"<body>" +
				html +
				"<script>MyApp.pageBottom(document.body.getBoundingClientRect().height)</script>" +
				"</body>" +
				"</html>";
		// JavaScript must be enabled before loading, or the trailing script cannot run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadDataWithBaseURL(null, pageContent, "text/html", "utf-8", null);
		webView.invalidate();
		if (pDialog.isShowing())
			pDialog.hide();
	}
}
