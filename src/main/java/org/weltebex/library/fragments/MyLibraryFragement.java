/*
 * Shows the user's saved library products and downloaded materials, each in its own vertical list
 * with an empty-state view. Loading is gated by tab visibility: setUserVisibleHint starts the two
 * database reads the first time the page is shown, and onResume reloads them whenever the page is
 * visible, marking it loaded. Tasks started there are kept in a list and cancelled in onPause.
 * onPause also unregisters the delete receiver and clears the loaded flag, so the next visible
 * hint loads again. Enrollment changes from the adapter and deletions reported by the receiver
 * update the lists in place.
 */
package org.weltebex.library.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.weltebex.adapter.MaterialAdapter;
import org.weltebex.adapter.library.MyLibraryAdapter;
import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.library.models.LibraryEnrollment;
import org.weltebex.models.Material;
import org.weltebex.receiver.IDownloadBroadcastReceiver;
import org.weltebex.receiver.MaterialDownloadBroadcastReceiver;
import org.weltebex.services.IWeltebexServiceCaller;
import org.weltebex.util.GoogleAnalyticsHelper;
import org.weltebex.view.WeltebexTabLayout;
import org.json.JSONArray;

public class MyLibraryFragement extends Fragment implements IWeltebexServiceCaller, MyLibraryAdapter.OnEnrollmentsChangedListener, IDownloadBroadcastReceiver {

    /**
     * Replaced in onCreateView before the adapter is built; after that it is only changed in
     * place, so the adapter keeps seeing it.
     */
    ArrayList<LibraryEnrollment> enrollments = new ArrayList<>();
    /**
     * Shared with materialAdapter and the download receiver, so it is cleared and refilled rather
     * than reassigned.
     */
    ArrayList<Material> materials = new ArrayList<>();
    MyLibraryAdapter adapter;
    MaterialAdapter materialAdapter;
    View view;
    View noLibraryAppsAdded, savedLibraryProducts, noDownloadedMaterials;
    BroadcastReceiver mylibraryBroadcastReceiver, downloadBroadcastReceiver;
    /**
     * fragmentVisible records the last visibility hint; fragmentLoaded is set in onResume and
     * cleared in onPause, which stops setUserVisibleHint from loading a second time while the page
     * stays resumed.
     */
    boolean fragmentVisible = false, fragmentLoaded = false;

    /**
     * Collected so onPause can cancel pending reads; the task started from onEnrollmentsChanged is
     * not added here.
     */
    ArrayList<AsyncTask<Void, Void, Void>> asyncTasks = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.library_milibrary, container, false);

        noLibraryAppsAdded = view.findViewById(R.id.no_library_apps_added);
        savedLibraryProducts = view.findViewById(R.id.saved_library_products);
        noDownloadedMaterials = view.findViewById(R.id.no_downloaded_materials);

        mylibraryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = intent.getStringExtra("result");
                try {
                    new JSONArray(result);
                } catch (Exception e) {

                }
            }
        };

        RecyclerView courseList = (RecyclerView) view.findViewById(R.id.mylibrary_courselist);

        // Sends the user to the first tab of the hosting activity's tab bar, which must contain
        // the sliding_tabs WeltebexTabLayout.
        view.findViewById(R.id.start_exploring).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeltebexTabLayout tabLayout = (WeltebexTabLayout) getActivity().findViewById(R.id.sliding_tabs);
                tabLayout.getTabAt(0).select();
            }
        });

        enrollments = new ArrayList<>();
        adapter = new MyLibraryAdapter(((WeltebexActivity) getActivity()), this, enrollments);
        courseList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        courseList.setAdapter(adapter);
        courseList.setNestedScrollingEnabled(false);

        RecyclerView materialList = (RecyclerView) view.findViewById(R.id.mylibrary_materiallist);

        materials.clear();
        materialAdapter = new MaterialAdapter(materials, getActivity(), false);
        materialList.setAdapter(materialAdapter);
        materialList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        materialList.setNestedScrollingEnabled(false);

        downloadBroadcastReceiver = new MaterialDownloadBroadcastReceiver(this, materials);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            fragmentVisible = true;
            // The view and activity checks cover hints that arrive before onCreateView or after
            // detaching, when neither the lists nor a context exist yet.
            if (!fragmentLoaded && view != null && getActivity() != null) {
                GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), "core_library_mylibrary");
                // Load right away instead of waiting for onResume
                GetMyLibrary mInitiaMyLibraryAysyncTask = new GetMyLibrary();
                asyncTasks.add(mInitiaMyLibraryAysyncTask);
                mInitiaMyLibraryAysyncTask.execute();
                GetSavedMaterial mInitialGetSavedMaterial = new GetSavedMaterial();
                asyncTasks.add(mInitialGetSavedMaterial);
                mInitialGetSavedMaterial.execute();
            }
        } else {
            fragmentVisible = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the delete action is registered; download-complete broadcasts are not listened for,
        // and onDownloadComplete is empty.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver, new IntentFilter("DELETE_DOWNLOADED_FILE"));
        // When the page is already visible on resume, both lists reload, so a visibility hint that
        // arrived before the resume and the resume itself can each start a load.
        if (fragmentVisible) {
            GetMyLibrary mGetMyLibrary = new GetMyLibrary();
            asyncTasks.add(mGetMyLibrary);
            mGetMyLibrary.execute();
            GetSavedMaterial mGetSavedMaterial = new GetSavedMaterial();
            asyncTasks.add(mGetSavedMaterial);
            mGetSavedMaterial.execute();
            fragmentLoaded = true;
        }
    }

    @Override
    public void onPause() {
        for (AsyncTask<Void, Void, Void> mAsyncTask : asyncTasks) {
            // cancel(true) also interrupts a doInBackground that is already running, and a
            // cancelled task does not apply its result.
            mAsyncTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
        fragmentLoaded = false;
        super.onPause();
    }

    @Override
    public void preServiceCallerExecute() {

    }

    @Override
    public void postServiceCallerExecute(String response, boolean showProgressAfter, String eventType, Exception exception) {

    }

    @Override
    public void onEnrollmentsChanged(ArrayList<LibraryEnrollment> enrollments) {
        // The list passed in is ignored; the library is read again from the database instead.
        new GetMyLibrary().execute();
    }

    private class GetMyLibrary extends AsyncTask<Void, Void, Void> {

        private ArrayList<LibraryEnrollment> enrollments = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<LibraryEnrollment> rawEnrollment = WeltebexLibraryDatabaseHelper.getMyLibrary();
            enrollments.clear();
            for (LibraryEnrollment enrollment : rawEnrollment) {
                // Keeps an enrollment only when its product and product type are present and the
                // type is neither "Poll" nor "Feedback". For example, entries typed Course, Poll
                // and Feedback plus one with no product leave only the Course entry.
                if (enrollment.getProduct() != null && enrollment.getProduct().getProductType() != null && !"Poll".equals(enrollment.getProduct().getProductType()) && !"Feedback".equals(enrollment.getProduct().getProductType())) {
                    enrollments.add(enrollment);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isCancelled()) return;
            populateProducts(enrollments);
        }
    }

    /**
     * Copies the enrollments that have a product into the shared list, then hides the saved
     * products section when nothing remains; the adapter is refreshed in either case.
     */
    protected void populateProducts(ArrayList<LibraryEnrollment> enrollments) {
        this.enrollments.clear();
        for (LibraryEnrollment enrollment : enrollments) {
            if (enrollment.getProduct() != null) {
                this.enrollments.add(enrollment);
            }
        }

        if (this.enrollments.size() == 0) {
            savedLibraryProducts.setVisibility(View.GONE);
        } else {
            savedLibraryProducts.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads downloaded materials off the main thread and hands them to populateMaterials unless
     * the task was cancelled.
     */
    private class GetSavedMaterial extends AsyncTask<Void, Void, Void> {

        private ArrayList<Material> materials = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            materials = WeltebexDatabaseHelper.getDownloadedMaterial();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isCancelled())
                return;
            populateMaterials(materials);
        }
    }

    /**
     * Unlike populateProducts, an empty result shows the no-downloads view instead of hiding the
     * list.
     */
    protected void populateMaterials(ArrayList<Material> materials) {
        this.materials.clear();
        this.materials.addAll(materials);
        materialAdapter.notifyDataSetChanged();
        if (materials.size() == 0) {
            noDownloadedMaterials.setVisibility(View.VISIBLE);
        } else {
            noDownloadedMaterials.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDownloadComplete() {

    }

    @Override
    public void onDownloadDelete() {
        // Materials whose download URI is null are collected first and removed afterwards, because
        // removing them inside the for-each loop would throw ConcurrentModificationException.
        ArrayList<Material> materialsToRemove = new ArrayList<>();
        for (Material material : materials) {
            if (material.getDownloadUri() == null)
                materialsToRemove.add(material);
        }
        materials.removeAll(materialsToRemove);
        materialAdapter.notifyDataSetChanged();

        if (materials.size() == 0)
            noDownloadedMaterials.setVisibility(View.VISIBLE);
        else
            noDownloadedMaterials.setVisibility(View.GONE);
    }

}
