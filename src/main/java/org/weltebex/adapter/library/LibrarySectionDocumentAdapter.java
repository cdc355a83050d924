/*
 * Shows the parts of a library document in a RecyclerView, one row per LibraryItem, as either a
 * text row or an image row. getItemViewType picks the row kind from the item's content type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder back to
 * that kind before binding it. Text rows render HTML in a WebView whose height is set from
 * JavaScript through the "MyApp" bridge once the page has loaded; items that are not HTML go to a
 * TextView instead. When a listener is given, each text row reports readiness through
 * onAdapterViewReady, and link taps leave the WebView for an external viewer.
 */
package org.weltebex.adapter.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.R;
import org.weltebex.library.models.LibraryItem;
import org.weltebex.library.running.LcDocumentAdapterInterface;
import org.weltebex.util.StringUtil;

public class LibrarySectionDocumentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<LibraryItem> document_parts;
    Context context;
    /**
     * Null when the two-argument constructor is used; every call site checks it before use.
     */
    LcDocumentAdapterInterface fragmentInterface;

    public LibrarySectionDocumentAdapter(ArrayList<LibraryItem> $document_parts, Context $context, LcDocumentAdapterInterface $fragmentInterface) {
        this.document_parts = $document_parts;
        this.context = $context;
        this.fragmentInterface = $fragmentInterface;
    }

    public LibrarySectionDocumentAdapter(ArrayList<LibraryItem> $document_parts, Context $context) {
        this.document_parts = $document_parts;
        this.context = $context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int viewType = getItemViewType(position);

        // instanceof is false only for a null entry, so a null part stays unbound here;
        // getItemViewType also gives it type 0.
        if (!(this.document_parts.get(position) instanceof LibraryItem)) {
            return;
        }
        switch (viewType) {
            // The cast holds because getItemViewType and onCreateViewHolder map the same numbers
            // to the same holder classes; changing one mapping without the other makes this throw
            // ClassCastException.
            case 0:
                ((ComponentTEXT) holder).bind(document_parts.get(position));
                return;
            case 1:
                ((ComponentIMAGE) holder).bind(document_parts.get(position));
                return;
            default:
                return;
        }

    }

    @Override
    public int getItemViewType(int position) {
        if (!(document_parts.get(position) instanceof LibraryItem)) {
            return 0;
        }
        LibraryItem item = document_parts.get(position);
        // Only the exact string "Image" selects the image row; "Text", null and any other value,
        // such as "image" in lower case, fall back to 0.
        if ("Text".equals(item.getItemContentType())) {

            return 0;
        } else if ("Image".equals(item.getItemContentType())) {
            return 1;
        } else
            return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (viewType) {
            case 0:
                return new ComponentTEXT(inflater.inflate(R.layout.lc_component_text,
                        parent, false));

            case 1:
                return new ComponentIMAGE(inflater.inflate(R.layout.lc_component_image,
                        parent, false));
            default:
                // Not reached for types from getItemViewType, which returns only 0 or 1.
                return null;
        }

    }

    @Override
    public int getItemCount() {
        if (this.document_parts != null)
            return this.document_parts.size();
        else
            return 0;
    }

    /**
     * One part, shown either as HTML in the WebView or as plain text in the title. Whichever view
     * is unused is hidden, and bind shows the needed one again.
     */
    private class ComponentTEXT extends RecyclerView.ViewHolder {
        View view;
        WebView webView;
        TextView title;
        LibraryItem item;

        public ComponentTEXT(View itemView) {
            super(itemView);
            this.view = itemView;
            webView = (WebView) view.findViewById(R.id.html);
            title = (TextView) itemView.findViewById(androidx.media.R.id.text);

        }

        public void bind(LibraryItem item) {

            // reset has an empty body, so nothing from the item bound earlier to this recycled
            // holder is cleared before the new one is applied.
            reset();

            if (item == null) {
                return;
            }
            this.item = item;

            if (item.isHTML()) {

                // JavaScript must be on for the resize call injected after page load to run.
                webView.getSettings().setJavaScriptEnabled(true);

                webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        // Measures the rendered body height in CSS pixels and hands it to resize
                        // through the object registered as "MyApp" below; readiness is reported
                        // only after this, once the page has finished loading.
                        webView.loadUrl("javascript:MyApp.resize(document.body.getBoundingClientRect().height)");
                        super.onPageFinished(view, url);
                        if (fragmentInterface != null) {
                            fragmentInterface.onAdapterViewReady();
                        }
                    }
                    // Every link tap becomes an ACTION_VIEW intent, and returning true stops the
                    // WebView from loading the URL itself.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                        return true;
                    }
                });
                webView.loadDataWithBaseURL(null, item.getHTML(), "text/html", "utf-8",
                        null);
                webView.addJavascriptInterface(this, "MyApp");

                if (title != null) {
                    title.setVisibility(View.GONE);
                }
                webView.setVisibility(View.VISIBLE);

            } else {
                // The "value" property wins when present and non-empty; otherwise, or when there
                // is no properties map, the item name is shown.
                if (item.getProperties() != null && !StringUtil.isEmpty(item.getProperties().get("value"))) {
                    title.setText(item.getProperties().get("value"));
                } else {
                    title.setText(item.getItemName());
                }

                title.setVisibility(View.VISIBLE);
                if (webView != null) {
                    webView.setVisibility(View.GONE);
                }

                // Plain rows are ready as soon as the text is set, while HTML rows report from
                // onPageFinished.
                if (fragmentInterface != null) {
                    fragmentInterface.onAdapterViewReady();
                }
            }

        }

        /**
         * Bridge calls from JavaScript arrive off the UI thread, so the layout change is posted to
         * it, which needs the view's context to be an Activity. The height in CSS pixels is scaled
         * by screen density, e.g. 120 at density 2.0 gives 240 px, and the width is set to the
         * full screen width.
         */
        @JavascriptInterface
        public void resize(final float height) {
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    webView.setLayoutParams(new LinearLayout.LayoutParams(view.getContext().getResources().getDisplayMetrics().widthPixels,
                            (int) (height * view.getContext().getResources().getDisplayMetrics().density)));
                }
            });

        }

        /**
         * Applies the same full-width, density-scaled height as resize.
         */
        @JavascriptInterface
        public void pageBottom(final float height) {
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    webView.setLayoutParams(new LinearLayout.LayoutParams(view.getContext().getResources().getDisplayMetrics().widthPixels,
                            (int) (height * view.getContext().getResources().getDisplayMetrics().density)));
                }
            });
        }

        private void reset() {
        }
    }

    /**
     * Image row: the file path from the item's properties is loaded into the ImageView by the
     * hosting activity.
     */
    private class ComponentIMAGE extends RecyclerView.ViewHolder {

        ImageView componentImage;
        View view;

        public ComponentIMAGE(View itemView) {
            super(itemView);
            this.view = itemView;
            componentImage = (ImageView) itemView.findViewById(R.id.lc_image);
        }

        public void bind(LibraryItem item) {

            reset();
            if (item == null) {
                return;
            }
            // Needs a properties map holding "image_file_location", and the context must be a
            // WeltebexActivity.
            String fileLocation = item.getProperties().get("image_file_location");
            File imageFile = new File(fileLocation);
            ((WeltebexActivity) context).loadDensityAdjustedImage(imageFile, componentImage, 0);

        }

        private void reset() {

        }
    }
}
