/*
 * Lists the stored materials of one course group, loaded from the local database and refreshed
 * while the screen is visible. Each onResume registers two local receivers and starts
 * MaterialUpdateService for the same course and group. It then runs GetMaterial, which reads the
 * list off the main thread and passes it to getView. A "materialUpdate" or
 * "DELETE_DOWNLOADED_FILE" broadcast reruns GetMaterial, so the list is redrawn after a sync or a
 * removed download. onPause unregisters both receivers.
 */
package org.weltebex.weltebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.weltebex.adapter.MaterialListAdapter;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.Material;
import org.weltebex.services.MaterialUpdateService;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class MaterialActivity extends WeltebexActivity {

    private static final String SCREEN_NAME = "material_list";
    ListView listView;
    BroadcastReceiver materialBroadcastReceiver;
    BroadcastReceiver deleteDownloadedBroadcastReceiver;

    private int courseId = 0;
    private int groupId = 0;
    private String groupName = null;

    private ArrayList<Material> materials;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Send event
        GoogleAnalyticsHelper.sendView((WeltebexApplication) getApplication(), SCREEN_NAME);

        setContentView(R.layout.layout_material_list);
        listView = (ListView) findViewById(R.id.material_list);

        // The group MaterialGroupFragment opened this screen for.
        courseId = getIntent().getIntExtra("course_id", 0);
        groupId = getIntent().getIntExtra("group_id", 0);
        groupName = getIntent().getStringExtra("group_name");
        // Without a group name the action bar keeps its default title.
        if (groupName != null)
            getSupportActionBar().setTitle(groupName);

        // An update or a deleted download reloads the stored list.
        materialBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new GetMaterial().execute();
            }
        };
        deleteDownloadedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new GetMaterial().execute();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(materialBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteDownloadedBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(materialBroadcastReceiver, new IntentFilter("materialUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteDownloadedBroadcastReceiver, new IntentFilter("DELETE_DOWNLOADED_FILE"));

        // The service's extras are named "courseId" and "groupId", unlike the "course_id" and
        // "group_id" extras this screen receives.
        Intent intent = new Intent(this, MaterialUpdateService.class);
        intent.putExtra("courseId", this.courseId);
        intent.putExtra("groupId", this.groupId);
        startService(intent);

        new GetMaterial().execute();
    }

    /**
     * A new adapter is built on every load. The empty view is hidden first, so a filled list that
     * follows an empty one does not keep the message.
     */
    public void getView(ArrayList<Material> materialList) {

        TextView mEmptyView = (TextView) findViewById(R.id.empty_material);
        mEmptyView.setVisibility(View.GONE);

        MaterialListAdapter adapter = new MaterialListAdapter(this, materialList, this.courseId);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes the same list the adapter was built from, so the
                // row and the material match.
                Material material = materialList.get(position);
                WeltebexUtils.openMaterial(MaterialActivity.this, material);
            }
        });
        // The no-network note is added only when a no_network_icon view exists and is visible. For
        // example, an offline empty group shows empty_note followed by no_network_note.
        if (materialList.size() == 0) {
            View networkIconView = findViewById(R.id.no_network_icon);
            if (networkIconView != null && networkIconView.getVisibility() == View.VISIBLE)
                mEmptyView.setText(getString(R.string.empty_note) + getString(R.string.no_network_note));
            else
                mEmptyView.setText(getString(R.string.empty_note));

            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private class GetMaterial extends AsyncTask<Void, Void, ArrayList<Material>> {

        @Override
        protected ArrayList<Material> doInBackground(Void... params) {

            return WeltebexDatabaseHelper.getMaterial(MaterialActivity.this.courseId, MaterialActivity.this.groupId);
        }

        protected void onPostExecute(ArrayList<Material> materialList) {

            // The loading animation is hidden even when the query returns null. In that case the
            // list already on screen stays unchanged.
            hideLoadingAnimation();

            if (materialList != null) {
                materials = materialList;
                getView(materials);
            }
        }
    }
}
