/*
 * Shows a library link item as a tappable row with its title and a link icon. Tapping a link of
 * type "video" opens it through an ACTION_VIEW intent; any other type is wrapped in a Material of
 * type "url" and opened in the material detail screen. The item always allows Next and reports an
 * empty JSON object as its response.
 */
package org.weltebex.library.running;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.weltebex.weltebex.R;
import org.weltebex.models.Material;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.WeltebexUtils;

public class LcHyperlinkFragment extends LibraryRunningItemFragment {

    TextView itemTitle;

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.library_hyperlink, container, false);

        // When item is null, the bare layout is returned with no title and no click handler.
        if (item != null) {

            itemTitle = (TextView)view.findViewById(R.id.item_title);
            itemTitle.setText(item.getItemName());

            Icon typeIcon = (Icon)view.findViewById(R.id.type_icon);
            typeIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
            Icon rightArrow = (Icon)view.findViewById(R.id.right_arrow_icon);
            rightArrow.setTypeface(IcomoonTypefaceHolder.getTypeface());

            typeIcon.setText(getString(R.string.ic_link));

            View searchTopBar = view.findViewById(R.id.search_top_bar);
            if (searchTopBar != null) {
                searchTopBar.setVisibility(View.GONE);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String linkType = item.getProperties().get("type");
                    String link = item.getProperties().get("Link");

                    // The item must have a "type" property: switching on a null String throws
                    // NullPointerException.
                    switch (linkType) {
                        case "video":
                            // The link string is parsed as is; the system picks the app that
                            // handles it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            getActivity().startActivity(intent);
                            break;
                        default:
                            Material material = new Material();
                            // The Material exists only to carry the link: its body holds the URL
                            // and its title the item name.
                            material.setId("000");
                            material.setMaterialType("url");
                            material.setTitle(item.getItemName());
                            material.setBody(link);

                            WeltebexUtils.startMaterialDetailActivity(getActivity(), material, "overview", Color.parseColor("#c9187a"));
                            break;
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public boolean allowNextButton() {
        return true;
    }

    /**
     * A link has no answer, so its response is an empty object.
     */
    @Override
    public String getResponseJson() {
        return "{}";
    }

}
