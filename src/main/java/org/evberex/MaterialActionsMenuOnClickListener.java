/*
 * Handles the popup-menu actions on a feed material. The user can open the downloaded copy, delete
 * the downloaded file in a background task, or open the material's detail screen from the web.
 * Each action is logged first as a click event under the feed screen's name, with the material id.
 */
package org.evberex;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.download.DeleteDownloadedFileAsyncTask;
import org.weltebex.fragments.FeedFragment;
import org.weltebex.models.Material;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class MaterialActionsMenuOnClickListener implements PopupMenu.OnMenuItemClickListener {
    Context context;
    Material material;

    /**
     * The context's application context must be a WeltebexApplication, and the context itself must
     * be an Activity for the view-downloaded action, because both are cast without a check.
     */
    public MaterialActionsMenuOnClickListener(Context context, Material material) {
        this.context = context;
        this.material = material;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_view_downloaded:
                GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) context.getApplicationContext(), FeedFragment.SCREEN_NAME, "actions_menu_view_downloaded_click", material.getId(), 0);
                WeltebexUtils.openMaterial((Activity) context, material);
                break;
            case R.id.item_delete_downloaded:
                GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) context.getApplicationContext(), FeedFragment.SCREEN_NAME, "actions_menu_delete_click", material.getId(), 0);
                // The deletion runs asynchronously, so this method returns before the file is
                // gone.
                new DeleteDownloadedFileAsyncTask(context, material).execute();
                break;
            case R.id.item_view_from_web:
                GoogleAnalyticsHelper.sendClickEvent((WeltebexApplication) context.getApplicationContext(), FeedFragment.SCREEN_NAME, "actions_menu_view_web_click", material.getId(), 0);
                WeltebexUtils.startMaterialDetailActivity(context, material, "material");
                break;
        }
        return true;
    }
}
