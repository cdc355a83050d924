/*
 * Lists the material groups of one course, always led by an All Materials entry with id 0, and
 * opens MaterialActivity with the chosen group's id and name and the course id. Each resume
 * registers for materialGroupUpdate, starts MaterialGroupUpdaterService for courseId and reads the
 * groups from the local database. Each update broadcast reads them again. The action bar icon is a
 * circle tinted with the course's color. When the database holds no groups for the course, the
 * list has only the id 0 entry, and the fragment opens MaterialActivity for it at once.
 */
package org.weltebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.weltebex.adapter.MaterialGroupListAdapeter;
import org.weltebex.weltebex.WeltebexActivity;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.MaterialActivity;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.Course;
import org.weltebex.models.MaterialGroup;
import org.weltebex.models.UserInfo;
import org.weltebex.services.MaterialGroupUpdaterService;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class MaterialGroupFragment extends ListFragment{

    View view;
    BroadcastReceiver materialGroupBroadcastReceiver;
    /**
     * Taken from the intent's course_id extra; stays 0 when there are no extras.
     */
    private int courseId=0;
    /**
     * The list last given to the adapter. onListItemClick indexes it by row position, so it must
     * be the same list the adapter shows.
     */
    private ArrayList<MaterialGroup> materialGroups;
    private static final String SCREEN_NAME="material_list";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        GoogleAnalyticsHelper.sendView(((WeltebexApplication) getActivity().getApplication()),SCREEN_NAME);

        view = inflater.inflate(R.layout.fragment_material, container, false);

        if(getActivity().getIntent().getExtras()!=null)
            courseId=getActivity().getIntent().getExtras().getInt("course_id");

        ActionBar actionBar=(((WeltebexActivity) getActivity()).getSupportActionBar());
        // mutate gives this drawable its own state, so tinting it does not recolor other uses of
        // the same resource.
        GradientDrawable circle=(GradientDrawable) getResources().getDrawable(R.drawable.shape_circle_medium).mutate();
        UserInfo userInfo=UserInfo.getInstance(getActivity());
        Course course=userInfo.getCourses().get(courseId);
        if(course!=null){
            // The stored color gets a leading # for parseColor. Unknown courses keep the
            // resource's color.
            circle.setColor(Color.parseColor("#"+course.getColor()));
        }
        actionBar.setIcon(circle);

        // Registered only between onResume and onPause. A failed update sends the user to login or
        // shows the no-network icon; a successful one reloads the groups.
        materialGroupBroadcastReceiver=new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.hasExtra("exception")){
                    if("session_expired".equals(intent.getStringExtra("exception"))){
                        WeltebexUtils.sendToLogin(getActivity());
                    }
                    else if("no_network".equals(intent.getStringExtra("exception"))){
                        ((WeltebexActivity)getActivity()).addNoNetworkIcon();
                    }
                }
                else {
                    AsyncTask getAllMaterial = new GetMaterial();
                    getAllMaterial.execute(new Void[0]);
                }
            }
        };
        return  view;
    }
    @Override
    public void onResume(){
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(materialGroupBroadcastReceiver,new IntentFilter("materialGroupUpdate"));
        Intent materialGroupIntent=new Intent(getActivity(),MaterialGroupUpdaterService.class);
        materialGroupIntent.putExtra("courseId",courseId);
        getActivity().startService(materialGroupIntent);
        // Fewer than two entries means the last load had only All Materials and opened
        // MaterialActivity automatically. On return, the navigation selection goes back to the
        // first item, and the list is dropped until the next load sets it.
        if(materialGroups!=null && materialGroups.size()<2){
            ActionBar actionBar=((WeltebexActivity) getActivity()).getSupportActionBar();
            // Standard navigation has no items, and selecting one there throws.
            if(actionBar.getNavigationMode()!=ActionBar.NAVIGATION_MODE_STANDARD){
                actionBar.setSelectedNavigationItem(0);
            }
            materialGroups=null;
        }
               new GetMaterial().execute();
            // Set on each resume. Returning false lets the list still handle the touch itself.
            getListView().setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Disallow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }});

    }
    /**
     * Example: the database returns no groups, so groups is just All Materials with id 0, and
     * MaterialActivity opens with group_id 0 and this course instead of showing a one-row list.
     */
    public void getView(ArrayList<MaterialGroup> groups){
        TextView noMaterials=(TextView)view.findViewById(R.id.empty_material_groups);
        noMaterials.setVisibility((View.GONE));
        MaterialGroupListAdapeter listAdapeter = new MaterialGroupListAdapeter(getActivity(),groups,courseId);
        setListAdapter(listAdapeter);
        ((WeltebexActivity)getActivity()).hideLoadingAnimation();
        // When the no-network icon in this layout is visible, the empty note gets the no-network
        // note appended.
        if(groups.size()==0){
            noMaterials.setText(getActivity().getString(R.string.empty_note));
            View noNetworkIcon = (View) view.findViewById(R.id.no_network_icon);
            if(noNetworkIcon!=null && noNetworkIcon.getVisibility()==View.VISIBLE){
                noMaterials.setText(getActivity().getString(R.string.empty_note)+getActivity().getString(R.string.no_network_note));
            }
            noMaterials.setVisibility((View.VISIBLE));
        }

        else if(groups.size()==1 && groups.get(0).getId()==0) {
            Intent intent = new Intent(getActivity(), MaterialActivity.class);
            intent.putExtra("group_id", groups.get(0).getId());
            intent.putExtra("group_name", groups.get(0).getName());
            intent.putExtra("course_id", courseId);

            getActivity().startActivity(intent);
        }

    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        // position maps straight into materialGroups because the adapter was built from that list.
        MaterialGroup materialGroup = materialGroups.get(position);

        Intent intent = new Intent(getActivity(),MaterialActivity.class);
        intent.putExtra("group_id",materialGroup.getId());
        intent.putExtra("group_name",materialGroup.getName());
        intent.putExtra("course_id",courseId);
        getActivity().startActivity(intent);


    }
    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(materialGroupBroadcastReceiver);
    }
    /**
     * Builds the list on a worker thread: the synthetic All Materials group with id 0 first, then
     * the course's stored groups in the order the database returns them.
     */
    private class GetMaterial extends AsyncTask<Void,Void,ArrayList<MaterialGroup>>{
        @Override
        protected ArrayList<MaterialGroup> doInBackground(Void... voids) {
            ArrayList<MaterialGroup> groups = new ArrayList<MaterialGroup>();

            MaterialGroup allMaterials=new MaterialGroup();
            allMaterials.setId(0);
            allMaterials.setName("All Materials");
            allMaterials.setCourseId(courseId);
            groups.add(allMaterials);

            ArrayList<MaterialGroup> fetchedGroups=WeltebexDatabaseHelper.getMaterialGroups(courseId);
            groups.addAll(fetchedGroups);
            return groups;
        }
        @Override
        protected void onPostExecute(ArrayList<MaterialGroup> materialGroups) {
            // Results are shown only while attached and not cancelled. The field is set before
            // rendering, so onListItemClick and onResume see the list that is displayed.
            if(getActivity() !=null && !isCancelled()) {
                ((WeltebexActivity)getActivity()).hideLoadingAnimation();
                MaterialGroupFragment.this.materialGroups=materialGroups;
                getView(MaterialGroupFragment.this.materialGroups);
            }
            }
    }


}
