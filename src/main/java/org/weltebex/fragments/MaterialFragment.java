/*
 * Shows a course's materials in three parts: a short recent list, a full list and one box per
 * material group. Background tasks fill each part from the local database, and they run again when
 * update services broadcast. Loading starts only when the fragment is resumed and also marked
 * visible. onResume and setUserVisibleHint share the same steps, fragmentLoaded keeps the
 * receivers from being registered twice, and onPause clears it. A materialUpdate broadcast reloads
 * both lists and, for a positive courseId, starts the group updater, whose materialGroupUpdate
 * broadcast rebuilds the group boxes.
 */
package org.weltebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.adapter.MaterialAdapter;
import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.Course;
import org.weltebex.models.Material;
import org.weltebex.models.MaterialGroup;
import org.weltebex.models.UserInfo;
import org.weltebex.receiver.IDownloadBroadcastReceiver;
import org.weltebex.receiver.MaterialDownloadBroadcastReceiver;
import org.weltebex.services.MaterialGroupUpdaterService;
import org.weltebex.services.MaterialUpdateService;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

/**
 * onDownloadComplete and onDownloadDelete, the IDownloadBroadcastReceiver methods, redraw every
 * list this fragment shows; the download receiver built in onCreateView is given this fragment.
 */
public class MaterialFragment extends Fragment implements IDownloadBroadcastReceiver{

    RecyclerView recentMaterial;
    RecyclerView courseMaterial;
    LinearLayout recentMaterialSection;
    View materialsLoading;
    View materialsExist;
    LinearLayout materialGroupsView;
    /**
     * recentMaterials and allMaterials are the live backing lists of the two adapters, and the
     * download receiver holds them too, so they are cleared and refilled in place rather than
     * replaced.
     */
    ArrayList<Material> recentMaterials;
    ArrayList<Material> allMaterials;
    MaterialAdapter recentAdapter;
    MaterialAdapter courseAdapter;
    /**
     * Read from the host activity's intent extras. With courseId 0 the materialGroupUpdate
     * receiver is never registered and the group updater service is never started.
     */
    int courseId;
    int groupId;
    String groupName;
    BroadcastReceiver materialBroadcastReceiver;
    BroadcastReceiver materialGroupBroadcastReceiver;
    BroadcastReceiver downloadBroadcastReceiver;
    ViewGroup containerViewGroup;
    LayoutInflater layoutInflater;
    /**
     * Each loader started from a receiver or lifecycle method is added here so that onPause can
     * cancel it.
     */
    List<AsyncTask<Void,Void,Void>> asyncTasks=new ArrayList<>();

    /**
     * fragmentLoaded is true from receiver registration until onPause. fragmentVisible mirrors the
     * last visibility hint and gates onResume.
     */
    boolean fragmentLoaded=false;
    boolean fragmentVisible=false;
    private ArrayList<MaterialGroup> materialGroups;
    /**
     * Keyed by group id: the list shown in that group's box and the adapter drawing it, so
     * download changes can redraw each box. A later box for the same id overwrites both entries.
     */
    Map<Integer,ArrayList<Material>> materialGroupsMap=new HashMap<>();
    Map<Integer,MaterialAdapter> materialAdapterMap=new HashMap<>();
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
        super.onCreateView(inflater, container, savedInstance);
        layoutInflater=inflater;
        containerViewGroup=container;
        view=inflater.inflate(R.layout.layout_material_list,container,false);
        recentMaterialSection=view.findViewById(R.id.recent_material_section);
        recentMaterial=view.findViewById(R.id.recent_material_list);
        courseMaterial=view.findViewById(R.id.course_material_list);
        materialsLoading=view.findViewById(R.id.materials_loading);
        materialsExist=view.findViewById(R.id.materials_exist);
        materialGroupsView=view.findViewById(R.id.material_groups);

        recentMaterials=new ArrayList<>();
        allMaterials=new ArrayList<>();

        recentAdapter=new MaterialAdapter(recentMaterials,getActivity());
        courseAdapter=new MaterialAdapter(allMaterials,getActivity());
        recentMaterial.setAdapter(recentAdapter);
        courseMaterial.setAdapter(courseAdapter);
        recentMaterial.setNestedScrollingEnabled(false);
        courseMaterial.setNestedScrollingEnabled(false);
        recentMaterial.setLayoutManager(new LinearLayoutManager(getActivity()));
        courseMaterial.setLayoutManager(new LinearLayoutManager(getActivity()));
        // getInt returns 0 and getString returns null for keys the extras lack, so the loaders
        // then query with 0.
        if(getActivity().getIntent().getExtras()!=null) {
            courseId = getActivity().getIntent().getExtras().getInt("course_id");
            groupId = getActivity().getIntent().getExtras().getInt("group_id");
            groupName = getActivity().getIntent().getExtras().getString("group_name");
        }
        // Created here but registered only in setupMaterialBroadcastReceivers, so broadcasts sent
        // while paused are not received.
        materialBroadcastReceiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The broadcast can arrive after the fragment has left its activity, and every
                // branch below needs one.
                if(getActivity()==null){
                    return;
                }
                // An exception extra means the update failed. An expired session goes to login, no
                // network shows the activity's icon, and any other value is ignored. Only a
                // broadcast without it reloads from the database.
                if(intent.hasExtra("exception")){
                    if("session_expired".equals(intent.getStringExtra("exception"))){
                        WeltebexUtils.sendToLogin(getActivity());
                    }
                    else if("no_network".equals(intent.getStringExtra("exception"))){
                        ((WeltebexActivity)getActivity()).addNoNetworkIcon();
                    }
                }
                else{
                    AsyncTask getAllMaterial = new GetAllMaterial();
                    AsyncTask getRecentMaterial = new GetRecentMaterial();
                    asyncTasks.add(getAllMaterial);
                    asyncTasks.add(getRecentMaterial);
                    getAllMaterial.execute(new Void[0]);
                    getRecentMaterial.execute(new Void[0]);

                    // Group boxes are refreshed only for a specific course. The updater answers
                    // with materialGroupUpdate, which the receiver below handles.
                    if(courseId>0) {
                        Intent materialGroupIntent = new Intent(getActivity(), MaterialGroupUpdaterService.class);
                        materialGroupIntent.putExtra("courseId", courseId);
                        getActivity().startService(materialGroupIntent);
                    }
                }
            }
        };


        materialGroupBroadcastReceiver=new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(getActivity()==null){
                    return;
                }
                if(intent.hasExtra("exception")){
                    if("session_expired".equals(intent.getStringExtra("exception"))){
                        WeltebexUtils.sendToLogin(getActivity());
                    }
                    else if("no_network".equals(intent.getStringExtra("exception"))){
                        ((WeltebexActivity)getActivity()).addNoNetworkIcon();
                    }
                }
                else {
                    // Reads the group rows from the database again and rebuilds every box.
                    AsyncTask getMaterialGroups = new GetMaterialGroups();
                    asyncTasks.add(getMaterialGroups);
                    getMaterialGroups.execute(new Void[0]);
                }
            }
        };
        // Holds the same two list instances the adapters draw, so the changes it makes reach those
        // rows.
        downloadBroadcastReceiver=new MaterialDownloadBroadcastReceiver(this,recentMaterials,allMaterials);
        return view;
    }

    @Override
    public void onPause(){
        super.onPause();
        // A task cancelled before it finishes skips its onPostExecute, and the isCancelled checks
        // there cover the rest. Cancelling a finished task has no effect.
        for(AsyncTask<Void,Void,Void> asyncTask:asyncTasks){
            asyncTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(materialBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(materialGroupBroadcastReceiver);

        // Cleared so that the next visible resume registers the receivers again and reloads
        // everything.
        fragmentLoaded=false;
    }

    /**
     * Registers the receivers and starts MaterialUpdateService for courseId; that service's
     * materialUpdate broadcast then drives the list reloads. Callers run this only while
     * fragmentLoaded is false, so each receiver is registered once per resume.
     */
    private void setupMaterialBroadcastReceivers(){

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(materialBroadcastReceiver,new IntentFilter("materialUpdate"));
        // One download receiver instance handles both the download progress action and the delete
        // action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver,new IntentFilter("DownloadUpdateIntent"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver,new IntentFilter("DELETE_DOWNLOADED_FILE"));
        if(getActivity()!=null) {
            Intent intent = new Intent(getActivity(), MaterialUpdateService.class);
            intent.putExtra("courseId", courseId);
            getActivity().startService(intent);
        }
        // Only a course-specific screen listens for group updates, matching the receiver above,
        // which starts the group updater only in that case.
        if(courseId>0) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(materialGroupBroadcastReceiver, new IntentFilter("materialGroupUpdate"));
        }
        fragmentLoaded=true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // A resume while the hint says hidden does nothing. A later setUserVisibleHint(true) runs
        // the same loading.
        if(fragmentVisible) {

        // Recent materials reload on every visible resume. The full list and the group boxes
        // reload only when the receivers are not yet registered.
        AsyncTask getRecentMaterial=new GetRecentMaterial();
        asyncTasks.add(getRecentMaterial);
        getRecentMaterial.execute(new Void[0]);
            // Example: a resume followed by a visible hint registers only once. The hint's pass
            // sees fragmentLoaded true and reloads only the recent list.
            if(fragmentLoaded!=true) {
                // Boxes from an earlier load are cleared before GetMaterialGroups adds fresh ones.
                materialGroupsView.removeAllViews();
                setupMaterialBroadcastReceivers();
                AsyncTask getAllMaterial=new GetAllMaterial();
                asyncTasks.add(getAllMaterial);
                getAllMaterial.execute(new Void[0]);
                AsyncTask getMaterialGroups=new GetMaterialGroups();
                asyncTasks.add(getMaterialGroups);
                getMaterialGroups.execute(new Void[0]);
            }
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // fragment is visible and we are loading it
            fragmentVisible=true;
            // The hint can arrive before onCreateView, while view is still null. The flag is set
            // anyway, so the later onResume does the loading.
            if(view!=null){
                if(getActivity()!=null) {

                    AsyncTask getRecentMaterial=new GetRecentMaterial();
                    asyncTasks.add(getRecentMaterial);
                    getRecentMaterial.execute(new Void[0]);
                    if(fragmentLoaded!=true) {
                        materialGroupsView.removeAllViews();
                        setupMaterialBroadcastReceivers();
                        AsyncTask getAllMaterial=new GetAllMaterial();
                        asyncTasks.add(getAllMaterial);
                        getAllMaterial.execute(new Void[0]);
                        AsyncTask getMaterialGroups=new GetMaterialGroups();
                        asyncTasks.add(getMaterialGroups);
                        getMaterialGroups.execute(new Void[0]);
                    }
                    // The screen name sent for analytics depends on whether a course was given.
                    if(courseId>0) {
                        GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), "course_materials");
                    }
                    else{
                        GoogleAnalyticsHelper.sendView((WeltebexApplication) getActivity().getApplication(), "core_courses_materials");                    }

                }
            }
        } else {
            // fragment is no longer physically visible
            fragmentVisible=false;
        }
    }


    /**
     * Keeps only materials whose course id is among UserInfo's courses, in input order. Example:
     * five rows, one of them from an unknown course, give four rows and a visible section; if no
     * rows are kept, the section is hidden.
     */
    public void setRecentMaterial(ArrayList<Material> materials){
        recentMaterials.clear();
        UserInfo userInfo=UserInfo.getInstance(getActivity());
        for(Material material:materials){
            Course course=userInfo.getCourses().get(material.getCourseId());
            if(course!=null)
                recentMaterials.add(material);
        }
        if(recentMaterials.size()>0){
            recentMaterialSection.setVisibility(View.VISIBLE);
        }
        else{
            recentMaterialSection.setVisibility(View.GONE);
        }
        recentAdapter.notifyDataSetChanged();
    }
    /**
     * An empty result shows the empty note. Otherwise rows are filtered by known course, as in the
     * recent list, and the list area is shown. The loading view is hidden in both cases.
     */
    public void setAllMaterials(ArrayList<Material> materials){

        if(materials.size()==0){
            TextView emptyMaterials=(TextView) view.findViewById(R.id.empty_material);
            emptyMaterials.setText(getString(R.string.empty_note));
            if (emptyMaterials != null) emptyMaterials.setVisibility(View.VISIBLE);
        }
        else {
            UserInfo userInfo=UserInfo.getInstance(getActivity());
            allMaterials.clear();
            for(Material material:materials){
                Course course=userInfo.getCourses().get(material.getCourseId());
                if(course!=null)
                    allMaterials.add(material);
            }
            courseAdapter.notifyDataSetChanged();
            materialsExist.setVisibility(View.VISIBLE);
        }
        materialsLoading.setVisibility(View.GONE);

    }

    /**
     * The list is recorded for onDownloadComplete and passed to the download receiver before the
     * activity check, so a detached fragment still tracks it.
     */
    public void addMaterialGroupBox(int groupId, String groupName, ArrayList<Material> groupMaterials){
        materialGroupsMap.put(groupId, groupMaterials);
        // The box's rows get download changes like the recent and all lists.
        ((MaterialDownloadBroadcastReceiver) downloadBroadcastReceiver).addMaterials(groupMaterials);
        if(getActivity()==null){
            return;
        }
        // Each box is appended below those already added and tagged with its group id. Loads can
        // overlap, so a box of the same group left by an earlier load is replaced in its place.
        LinearLayout listItemParent = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_material_group_list,null);
        listItemParent.setTag(groupId);
        View earlier = materialGroupsView.findViewWithTag(groupId);
        // Example: with no earlier box for group 7, findViewWithTag gives null, indexOfChild gives
        // -1, and addView with index -1 appends at the end. If group 7's box sits at index 2, the
        // new box takes index 2.
        int at = materialGroupsView.indexOfChild(earlier);
        materialGroupsView.removeView(earlier);
        materialGroupsView.addView(listItemParent, at);
        TextView materialGroupName = (TextView) listItemParent.findViewById(R.id.material_group_name);
        materialGroupName.setText(groupName);

        RecyclerView itemMaterials = (RecyclerView) listItemParent.findViewById(R.id.group_materials);
        // The adapter draws groupMaterials directly, the same list that the map and the download
        // receiver hold.
        MaterialAdapter materialAdapter = new MaterialAdapter(groupMaterials, getActivity());
        materialAdapterMap.put(groupId, materialAdapter);
        itemMaterials.setNestedScrollingEnabled(false);
        itemMaterials.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemMaterials.setAdapter(materialAdapter);
        materialAdapter.notifyDataSetChanged();

    }

    @Override
    public void onDownloadComplete() {

        if(getActivity()==null){
            return;
        }
        if(allMaterials==null){
            return;
        }
        // Notifies the adapter of each group box, looked up by the same group id.
        for (int groupId : materialGroupsMap.keySet()) {
            ArrayList<Material> groupMaterials = materialGroupsMap.get(groupId);
            if (groupMaterials != null) {
                for (Material material : groupMaterials) {
                    MaterialAdapter materialAdapter = materialAdapterMap.get(groupId);
                    if (materialAdapter != null) {
                        materialAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        recentAdapter.notifyDataSetChanged();
        courseAdapter.notifyDataSetChanged();

    }

    @Override
    public void onDownloadDelete() {
        // A deletion is handled by the same full redraw as a finished download.
        onDownloadComplete();
    }

    /**
     * doInBackground replaces the empty default list with the query result. onPostExecute runs on
     * the main thread and hands that result to setRecentMaterial unless the task was cancelled.
     */
    private class GetRecentMaterial extends AsyncTask<Void,Void,Void> {
        ArrayList<Material> materials=new ArrayList<>();
        @Override
        protected Void doInBackground(Void... voids) {
            // Same query as GetAllMaterial, but with "5" and true where that one passes null and
            // false.
            materials=WeltebexDatabaseHelper.getMaterial(courseId,groupId,"5",true);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(isCancelled()){
                return;
            }
            // The loading animation is hidden only while the fragment is attached;
            // setRecentMaterial runs either way.
            if(isAdded()) {
                ((WeltebexActivity) getActivity()).hideLoadingAnimation();
            }
            setRecentMaterial(materials);


        }
    }
    /**
     * Loads every material for courseId and groupId and passes them to setAllMaterials, using the
     * same cancel check as GetRecentMaterial.
     */
    private class GetAllMaterial extends AsyncTask<Void,Void,Void> {
        ArrayList<Material> materials=new ArrayList<>();
        @Override
        protected Void doInBackground(Void... voids) {
            materials=WeltebexDatabaseHelper.getMaterial(courseId,groupId,null,false);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(isCancelled()){
                return;
            }
            if(isAdded()) {
                ((WeltebexActivity) getActivity()).hideLoadingAnimation();
            }
            setAllMaterials(materials);

        }
    }

    /**
     * Loads the groups of courseId and starts one GetGroupMaterials for each group whose course
     * the user has; each of those tasks adds its own box when it finishes.
     */
    private class GetMaterialGroups extends AsyncTask<Void,Void,Void>{
        private ArrayList<MaterialGroup> groups=new ArrayList<MaterialGroup>();
        @Override
        protected Void doInBackground(Void... voids) {

           groups.addAll(WeltebexDatabaseHelper.getMaterialGroups(courseId));

            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            if(isCancelled()){
                return;
            }
            // Old boxes are removed; boxes that an overlapping load adds later replace their own.
            materialGroupsView.removeAllViews();
            if(getActivity()==null || isCancelled()){
                return;
            }
            ((WeltebexActivity)getActivity()).hideLoadingAnimation();
            UserInfo userInfo=UserInfo.getInstance(getActivity());
            materialGroups=new ArrayList<>();
            for(MaterialGroup group:groups){
                // Groups whose course is missing from UserInfo get no box and are left out of
                // materialGroups.
                if(userInfo.getCourses().get(group.getCourseId())!=null){
                    materialGroups.add(group);
                    new GetGroupMaterials().execute(group.getId(),group.getName());
                }
            }

        }
    }

    /**
     * Takes the group id (an Integer) and the name (a String) as its two params and keeps them for
     * onPostExecute, which builds the box from the loaded rows. A null result adds no box.
     */
    private class GetGroupMaterials extends AsyncTask<Object,Void,ArrayList<Material>>{
        private Integer myGroupId;
        private String myGroupName;
        private boolean sortByLastAccessed=false;

        @Override
        protected ArrayList<Material> doInBackground(Object... objects) {
            myGroupId=(Integer) objects[0];
            myGroupName=(String) objects[1];
            return WeltebexDatabaseHelper.getGroupMaterial(myGroupId);
        }
        @Override
        protected void onPostExecute(ArrayList<Material> materials) {
            if(isCancelled()){
                return;
            }
            if(isAdded()) {
                ((WeltebexActivity) getActivity()).hideLoadingAnimation();
            }
            if(materials!=null) {
                addMaterialGroupBox(myGroupId,myGroupName,materials);
            }

        }

    }

}
