/*
 * Shows three library sections for the signed-in user: recently used materials in a horizontal
 * strip, the user's courses, and the materials of their institution. The view is built once in
 * onCreateView, where each material list is bound to an adapter and to a
 * MaterialDownloadBroadcastReceiver that share the same list objects. Each onResume registers that
 * receiver for download and delete broadcasts and starts two background database reads. Their
 * results replace the list contents on the main thread, and a section is hidden when its result is
 * empty. onPause unregisters the receiver, so registration and unregistration stay paired across
 * the fragment's lifecycle.
 */
package org.weltebex.library.fragments;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.weltebex.adapter.CourseListAdapter;
import org.weltebex.adapter.MaterialAdapter;
import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.Course;
import org.weltebex.models.Material;
import org.weltebex.models.UserInfo;
import org.weltebex.receiver.IDownloadBroadcastReceiver;
import org.weltebex.receiver.MaterialDownloadBroadcastReceiver;
import org.weltebex.services.library.ILibraryUpdateServiceCaller;

public class LibraryMarketplaceMaterialsFragment extends Fragment implements
        ILibraryUpdateServiceCaller, IDownloadBroadcastReceiver {

    /**
     * Filled from UserInfo each time the view is created, and cleared first so a recreated view
     * does not repeat courses.
     */
    ArrayList<Course> courses = new ArrayList<>();
    LinearLayout recentMaterialsSection,
            courseMaterialsSection,
            institutionMaterialsSection;
    RecyclerView recentMaterials, courseList, institutionMaterials;
    /**
     * Both lists are handed to the adapters and to the download receiver, so they must only be
     * changed in place and never reassigned.
     */
    ArrayList<Material> recentMaterial, institutionMaterial;
    MaterialAdapter recentMaterialAdapter,
            institutionMaterialAdapter;

    BroadcastReceiver downloadBroadcastReceiver;

    /**
     * Relays a library update service response to local listeners as a "marketplaceIntent"
     * broadcast carrying the text under "result"; the fragment must be attached, since getActivity
     * supplies the context.
     */
    @Override
    public void postHandleIntent(String respose) {
        Intent intent = new Intent("marketplaceIntent");
        intent.putExtra("result", respose);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void preHandleIntent() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_materials_explore, container, false);

        recentMaterialsSection = (LinearLayout) view.findViewById(R.id.library_recent_materials_section);
        courseMaterialsSection = (LinearLayout) view.findViewById(R.id.library_course_materials_section);
        institutionMaterialsSection = (LinearLayout) view.findViewById(R.id.library_institution_materials_section);

        recentMaterials = (RecyclerView) view.findViewById(R.id.library_recent_materials);
        courseList = (RecyclerView) view.findViewById(R.id.library_courselist);
        institutionMaterials = (RecyclerView) view.findViewById(R.id.library_institution_materials);

        recentMaterial = new ArrayList<>();
        institutionMaterial = new ArrayList<>();

        recentMaterialAdapter = new MaterialAdapter(recentMaterial, getActivity(), true);

        institutionMaterialAdapter = new MaterialAdapter(institutionMaterial, getActivity(), false);

        recentMaterials.setAdapter(recentMaterialAdapter);
        institutionMaterials.setAdapter(institutionMaterialAdapter);
        // With nested scrolling off, this list does not run its own nested scroll and instead
        // moves with its parent layout.
        institutionMaterials.setNestedScrollingEnabled(false);

        recentMaterials.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        institutionMaterials.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        UserInfo userInfo = UserInfo.getInstance(getActivity());

        courses.clear();
        courses.addAll(userInfo.getCourses().values());

        courseList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        courseList.setAdapter(new CourseListAdapter(getActivity(), courses, "MATERIALS"));
        courseList.setNestedScrollingEnabled(false);
        TextView instutionName = (TextView) view.findViewById(R.id.institution_name);
        instutionName.setText(userInfo.getInstitutionName());

        // Created here but registered only in onResume; it receives the fragment as its callback
        // plus both material lists.
        downloadBroadcastReceiver = new MaterialDownloadBroadcastReceiver(this, institutionMaterial, recentMaterial);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // One receiver instance is registered under two filters so it handles both download
        // updates and file deletions; the single unregisterReceiver call in onPause removes both
        // registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver, new IntentFilter("DownloadUpdateIntent"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver, new IntentFilter("DELETE_DOWNLOADED_FILE"));
        // Both reads run on every resume, so returning to the screen refreshes the lists from the
        // database.
        new GetRecentMaterial().execute();
        new GetInstitutionMaterial().execute();
    }

    protected void setRecentMaterial(ArrayList<Material> material) {
        // An empty result only hides the section; the previous list contents stay in place.
        if (material.size() == 0)
            recentMaterialsSection.setVisibility(View.GONE);
        else {
            recentMaterialsSection.setVisibility(View.VISIBLE);
            recentMaterial.clear();
            recentMaterial.addAll(material);
            recentMaterialAdapter.notifyDataSetChanged();
            // Moves the horizontal strip back to its first item so the refreshed list starts at
            // the front.
            recentMaterials.scrollToPosition(0);
        }

    }

    protected void setInstituionMaterial(ArrayList<Material> material) {
        if (material.size() == 0)
            institutionMaterialsSection.setVisibility(View.GONE);
        else {
            institutionMaterialsSection.setVisibility(View.VISIBLE);
            institutionMaterial.clear();
            institutionMaterial.addAll(material);
            institutionMaterialAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadComplete() {
        recentMaterialAdapter.notifyDataSetChanged();
        institutionMaterialAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadDelete() {
        recentMaterialAdapter.notifyDataSetChanged();
        institutionMaterialAdapter.notifyDataSetChanged();
    }

    /**
     * Reads recent materials off the main thread and applies them in onPostExecute, which runs on
     * the main thread where views may be touched.
     */
    private class GetRecentMaterial extends AsyncTask<Void, Void, Void> {

        private ArrayList<Material> materials = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            materials = WeltebexDatabaseHelper.getMaterial(0, 0, "10", true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isCancelled())
                return;
            // The loading animation is hidden only while the fragment is attached, because
            // getActivity returns null otherwise; the list is still applied to the held views.
            if (isAdded())
                (((WeltebexActivity) getActivity())).hideLoadingAnimation();
            setRecentMaterial(materials);
        }
    }

    /**
     * Follows the same flow as GetRecentMaterial but with different query arguments, and feeds the
     * institution section.
     */
    private class GetInstitutionMaterial extends AsyncTask<Void, Void, Void> {

        private ArrayList<Material> materials = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            materials = WeltebexDatabaseHelper.getMaterial(-1, 0, null, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isCancelled())
                return;
            if (isAdded())
                (((WeltebexActivity) getActivity())).hideLoadingAnimation();
            setInstituionMaterial(materials);
        }
    }

}
