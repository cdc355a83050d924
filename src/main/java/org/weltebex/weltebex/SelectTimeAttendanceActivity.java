/*
 * Lets the user open an existing class session for one course date, or define a new one, and pass
 * the chosen times, units and topic on. onCreate reads the course and date extras and seeds a
 * default one-hour slot from the clock. It then starts a chain of three background fetches:
 * schedules for the date, then lesson-plan topics, then modules. Each fetch is started from the
 * previous one's post step, and one progress dialog covers the whole chain. Spinner listeners and
 * the time picker write shared fields (time strings and new-topic and new-module flags). The
 * continue handler reads those fields to fill a bundle and then starts a submit task or opens the
 * attendance sheet.
 */
package org.weltebex.weltebex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.weltebex.adapter.MarkAsAdapter;
import org.weltebex.adapter.RelatedModuleAdapter;
import org.weltebex.adapter.TopicCoveredAdapter;
import org.weltebex.models.CourseTopic;
import org.weltebex.models.GetAttendanceTimesResponse;
import org.weltebex.models.GetRelatedModulesResponse;
import org.weltebex.models.GetTopicsCoveredResponse;
import org.weltebex.models.Schedule;
import org.weltebex.services.SubmitNewModuleAsyncTask;
import org.weltebex.services.SubmitNewTopicAsyncTask;
import org.weltebex.util.DateUtil;

/**
 * The activity handles its own clicks for the two buttons bound in bindViews; row clicks and
 * spinner selections use anonymous listeners instead.
 */
public class SelectTimeAttendanceActivity extends WeltebexActivity implements View.OnClickListener{

    /**
     * Keys for intent extras and bundle entries. START_DATE, END_DATE, COURSE_ID and COURSE_NAME
     * are read from the incoming intent and written again into the outgoing bundle.
     */
    public static final String START_DATE = "StartDate";
    public static final String END_DATE = "EndDate";
    /**
     * Holds the end date and time produced by DateUtil.formatEndDate, unlike END_TIME, which holds
     * only a time of day.
     */
    public static final String END_DATE_TIME = "EndDateTime";
    public static final String START_TIME = "StartTime";
    public static final String END_TIME = "EndTime";
    public static final String COURSE_ID = "courseId";
    public static final String COURSE_NAME = "CourseName";
    public static final String MODULE_NAME = "ModuleName";
    public static final String TOPIC_NAME = "TopicName";
    public static final String MODULE_ID = "ModuleID";
    public static final String TOPIC_ID = "TopicID";
    /**
     * Units is the selected "mark as" position plus one, so the first array entry sends 1.
     */
    public static final String UNITS = "Units";
    public static final String NEW_MODULE_ADDED = "isNewModuleAdded";
    public static final String NEW_TOPIC_ADDED = "isNewTopicAdded";
    public static final String MARK_TOPIC_DONE = "MarkTopicDone";

    TextView selectedDate, takeNewAttendance, selectedTimeZone, selectTimeTitle, continueBtn, markAsTitle, topicCoveredTitle, relatedModuleTitle;
    LinearLayout classesTakenLayout, timesExistLayout, addTimeLayout, relatedModuleLayout, addTopicLayout;
    TimePicker timePicker;
    Spinner markAsSpinner, relatedModuleSpinner, topicCoveredSpinner;
    EditText addModuleEt, addTopicEt;
    CheckBox markTopicDone;
    View dividerLine3;

    Bundle bundle;
    /**
     * startTime and endTime are "H:mm:00" strings with an unpadded hour, for example "9:05:00".
     * They are set in onCreate and replaced whenever the time picker changes.
     */
    private String courseName, startTime, endTime, startDate, endDate, markEndDate;
    private int courseId;

    /**
     * scheduleList is filled on the fetch's background thread; tempList is the copy of it that
     * keeps only the sessions starting on startDate.
     */
    private List<Schedule> scheduleList, tempList;

    private Calendar calendar;
    private ProgressDialog pDialog;
    private List<String> markAsList = new ArrayList<>();
    /**
     * Set by the spinner listeners and read only when continue is pressed, so they reflect the
     * latest selection.
     */
    private boolean isNewTopicAdded = false, isNewModuleAdded = false;

    /**
     * When a fetch succeeds, these fields are the same list objects that get the two placeholder
     * rows at index 0 and 1. A spinner position therefore indexes them directly.
     */
    private List<GetTopicsCoveredResponse> topicsCoveredList;
    private List<GetRelatedModulesResponse> relatedModulesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_attendance_time);
        bindViews();

        // The activity depends on these extras; startDate is later split on "-" as year, month and
        // day, so it must be in that form.
        Intent intent = getIntent();
        startDate = intent.getStringExtra(START_DATE);
        endDate = intent.getStringExtra(END_DATE);
        courseId = intent.getIntExtra(COURSE_ID, 0);
        courseName = intent.getStringExtra(COURSE_NAME);

        // Both sections stay hidden until the schedule fetch decides which one applies.
        timesExistLayout.setVisibility(View.GONE);
        addTimeLayout.setVisibility(View.GONE);

        calendar = Calendar.getInstance();

        // The minute is zero-padded but the hour is not, for example 9:05 gives "9:05:00".
        String minuteStr = "" + calendar.get(Calendar.MINUTE);
        if(calendar.get(Calendar.MINUTE) <= 9){
            minuteStr = "0" + calendar.get(Calendar.MINUTE);
        }

        startTime = calendar.get(Calendar.HOUR_OF_DAY) + ":" + minuteStr +":00";
        // Calendar.add rolls over the day, so at 23:40 the end hour becomes 0 and endTime is
        // "0:40:00".
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        endTime = calendar.get(Calendar.HOUR_OF_DAY) + ":" + minuteStr + ":00";

        String dayDate = DateUtil.getDayDate(startDate);
        selectedDate.setText("Date: " + dayDate);
        selectedTimeZone.setText("Time Zone: " + TimeZone.getDefault().getID());

        renderMarkAsSpinner();

        // A new instance has no schedule list yet, so this starts the fetch chain and its progress
        // dialog.
        if(scheduleList == null){
            new GetAttendanceForDate().execute();
        }
    }

    /**
     * Adds one clickable row per schedule to classesTakenLayout. It appends without clearing, so
     * calling it twice would duplicate rows.
     */
    private void renderAttendanceTimings(List<Schedule> scheduleList){
        if(scheduleList != null && scheduleList.size() > 0){
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for(final Schedule schedule : scheduleList){
                View view = inflater.inflate(R.layout.layout_spinner_item_selected, null);
                TextView textView = (TextView) view.findViewById(R.id.item_text_selected);
                FrameLayout divider = (FrameLayout) view.findViewById(R.id.divider_line_1);

                String startTime = schedule.getStart();

                // Taken sessions show the status in the money-green colour; others show "Not
                // Taken" in the incorrect-answer colour.
                String attendanceStatus = "Taken";
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.library_course_money_green));
                if(!schedule.isAttendanceTaken()){
                    attendanceStatus = "Not Taken";
                    foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.incorrect_answer_color));
                }

                // A schedule without a start passes an empty string to DateUtil.getTimeFromDate
                // instead of null.
                String timeText = DateUtil.getTimeFromDate(startTime != null ? startTime : "")  + " Class: " + attendanceStatus;

                Spannable spanRange = new SpannableString(timeText);
                // The colour span starts at the fixed offset 14 and runs to the end. Which
                // characters get coloured therefore depends on the length of the text returned by
                // getTimeFromDate.
                spanRange.setSpan(foregroundColorSpan, 14, spanRange.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spanRange);

                textView.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin),
                        0, getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin));
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_arrow_black, 0);
                divider.setVisibility(View.VISIBLE);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();

                        // The start and end are converted to local time and split at "T". The date
                        // part comes from the start only, and the time parts come from each side.
                        String localDate = DateUtil.formatDateToLocal(schedule.getStart());
                        String [] startDateDetails = localDate.split("T");
                        String startDate = startDateDetails[0];
                        String startTime = startDateDetails[1];

                        String localEndTime = DateUtil.formatDateToLocal(schedule.getEnd());
                        String [] endDateDetails = localEndTime.split("T");
                        String endTime = endDateDetails[1];

                        bundle.putInt(COURSE_ID, courseId);
                        bundle.putString(START_DATE, startDate);
                        bundle.putString(START_TIME, startTime);
                        bundle.putString(END_TIME, endTime);
                        bundle.putInt(UNITS, schedule.getUnits());
                        CourseTopic topic = schedule.getCourseTopic();
                        if(topic != null){
                            // The topic extras are added only when the schedule has a course
                            // topic; otherwise the sheet gets no topic keys.
                            bundle.putInt(TOPIC_ID, topic.getId());
                            bundle.putString(TOPIC_NAME, topic.getTopicName());
                        }

                        Intent sheetIntent = new Intent(SelectTimeAttendanceActivity.this, AttendanceSheetActivity.class);
                        sheetIntent.putExtra("AttendanceBundleData", bundle);
                        // ViewAttendance and ClassScheduleID mark this as opening an existing
                        // session, unlike the continue path, which sends neither.
                        sheetIntent.putExtra("ViewAttendance", true);
                        sheetIntent.putExtra("ClassScheduleID", schedule.getId());
                        startActivity(sheetIntent);
                    }
                });

                classesTakenLayout.addView(view);
            }

        }
    }

    /**
     * The adapter shares markAsList, so each spinner position matches an array index. The continue
     * handler turns that position into units.
     */
    private void renderMarkAsSpinner(){
        String[] availableMarkingArray = getResources().getStringArray(R.array.mark_as_array);
        for(String school : availableMarkingArray){
            markAsList.add(school);
        }
        MarkAsAdapter schoolAdapter = new MarkAsAdapter(this, R.layout.layout_spinner_item, markAsList);
        markAsSpinner.setAdapter(schoolAdapter);
    }

    /**
     * Binds every widget and attaches all listeners. onCreate calls it right after setContentView,
     * before any fetch can fill the spinners.
     */
    private void bindViews(){

        selectedDate = (TextView) findViewById(R.id.selected_date);
        selectedTimeZone = (TextView) findViewById(R.id.selected_time_zone);

        timesExistLayout = (LinearLayout) findViewById(R.id.times_exist_layout);

        classesTakenLayout = (LinearLayout) findViewById(R.id.classes_taken_recycler_view);
        takeNewAttendance = (TextView) findViewById(R.id.take_new_attendance);

        addTimeLayout = (LinearLayout) findViewById(R.id.add_time_layout);
        selectTimeTitle = (TextView) findViewById(R.id.select_time_title);
        timePicker = (TimePicker) findViewById(R.id.time_picker);

        markAsTitle = (TextView)findViewById(R.id.mark_as_title);
        markAsSpinner = (Spinner)findViewById(R.id.mark_as_spinner);

        topicCoveredTitle = (TextView)findViewById(R.id.topic_covered_title);
        topicCoveredSpinner = (Spinner)findViewById(R.id.topic_covered_spinner);
        addTopicLayout = (LinearLayout) findViewById(R.id.add_topic_layout);
        addTopicEt = (EditText) findViewById(R.id.add_topic_et);
        markTopicDone = (CheckBox)findViewById(R.id.mark_topic_done);

        relatedModuleLayout = (LinearLayout) findViewById(R.id.related_module_layout);
        relatedModuleTitle = (TextView)findViewById(R.id.related_module_title);
        relatedModuleSpinner = (Spinner)findViewById(R.id.related_module_spinner);
        addModuleEt = (EditText) findViewById(R.id.add_module_et);

        dividerLine3 = findViewById(R.id.divider_line_3);

        continueBtn = (TextView)findViewById(R.id.continue_attendance);

        takeNewAttendance.setOnClickListener(this);
        continueBtn.setOnClickListener(this);

        topicCoveredSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The listener does nothing until topicsCoveredList exists. If the topic fetch
                // failed, the layouts keep their XML state and the flag stays false.
                if(topicsCoveredList != null){
                    // Position 0 is the "no topic" placeholder inserted in
                    // GetTopicsCoveredList.onPostExecute.
                    if(position == 0){
                        addTopicLayout.setVisibility(View.GONE);
                        relatedModuleLayout.setVisibility(View.GONE);
                        isNewTopicAdded = false;

                    }else if(position == 1){
                        addTopicLayout.setVisibility(View.VISIBLE);
                        addTopicEt.setVisibility(View.VISIBLE);
                        markTopicDone.setVisibility(View.VISIBLE);
                        relatedModuleLayout.setVisibility(View.VISIBLE);
                        isNewTopicAdded = true;
                    }else{
                        addTopicEt.setVisibility(View.GONE);
                        markTopicDone.setVisibility(View.VISIBLE);
                        addTopicLayout.setVisibility(View.VISIBLE);
                        relatedModuleLayout.setVisibility(View.GONE);
                        isNewTopicAdded = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                addTopicLayout.setVisibility(View.GONE);
                isNewTopicAdded = false;
            }
        });

        relatedModuleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(relatedModulesList != null){
                    // Position 1 is the "add new module" placeholder; any other position hides the
                    // name field and clears the flag.
                    if(position == 1){
                        addModuleEt.setVisibility(View.VISIBLE);
                        isNewModuleAdded = true;
                    }else{
                        addModuleEt.setVisibility(View.GONE);
                        isNewModuleAdded = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                isNewModuleAdded = false;
            }
        });

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute){
                // Same padding rule as onCreate. The picker reports hour 0 to 23, so 23:30 gives a
                // start of "23:30:00" and an end of "0:30:00".
                String minuteStr = "" + minute;
                if(minute <= 9){
                    minuteStr = "0" + minute;
                }

                startTime = hour + ":" + minuteStr+":00";

                // The hour wraps here by hand because no Calendar is involved. The continue
                // handler detects the wrap by comparing hours.
                hour = hour == 23 ? 0 : hour+1;
                endTime = hour+":"+minuteStr+":00";
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // Reveals the time picker and related inputs so the user can define a session that is
            // not in the fetched list.
            case R.id.take_new_attendance:{
                dividerLine3.setVisibility(View.GONE);
                takeNewAttendance.setVisibility(View.GONE);
                addTimeLayout.setVisibility(View.VISIBLE);
                break;
            }

            case R.id.continue_attendance:{

                // A fresh bundle is built on each press, so a press that stops at a validation
                // toast leaves nothing behind for the next one.
                bundle = new Bundle();
                bundle.putString(START_DATE, startDate);
                bundle.putString(END_DATE, endDate);
                bundle.putString(START_TIME, startTime);
                bundle.putString(END_TIME, endTime);

                // endTime holds only a time, so it is joined to the start date, or to endDate (the
                // next day) when it wrapped past midnight, before formatting the end date-time.
                String endDay = Integer.parseInt(endTime.split(":")[0]) < Integer.parseInt(startTime.split(":")[0]) ? endDate : startDate;
                // Worked example: start "23:15:00" and end "0:15:00" give 0 < 23, so endDate is
                // used; "9:00:00" to "10:00:00" keeps startDate.
                markEndDate = DateUtil.formatEndDate(endDay  + "T" + endTime);
                bundle.putString(END_DATE_TIME, markEndDate);

                bundle.putInt(COURSE_ID, courseId);
                bundle.putString(COURSE_NAME, courseName);

                bundle.putBoolean(NEW_MODULE_ADDED, isNewModuleAdded);
                bundle.putBoolean(NEW_TOPIC_ADDED, isNewTopicAdded);
                bundle.putBoolean(MARK_TOPIC_DONE, markTopicDone.isChecked());
                bundle.putInt(UNITS, markAsSpinner.getSelectedItemPosition() + 1);

                // Both positions index the lists that include the two placeholders, so real
                // entries start at 2.
                int moduleSelectedPosition = relatedModuleSpinner.getSelectedItemPosition();
                int topicSelectedPosition = topicCoveredSpinner.getSelectedItemPosition();

                // Both flags are true only when the topic spinner is at "add new topic" and the
                // module spinner is at "add new module". In that case both typed names are
                // required before the module task starts.
                if(isNewModuleAdded && isNewTopicAdded){

                    String newModuleName = addModuleEt.getText().toString();
                    if(newModuleName.isEmpty()){
                        Toast.makeText(this, "Please write module name",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    String newTopicName = addTopicEt.getText().toString();
                    if(newTopicName.isEmpty()){
                        Toast.makeText(this, "Please write topic name",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    bundle.putString(MODULE_NAME, newModuleName);
                    bundle.putString(TOPIC_NAME, newTopicName);
                    SubmitNewModuleAsyncTask moduleTask = new SubmitNewModuleAsyncTask(this, pDialog, bundle);
                    moduleTask.execute();
                } else if(isNewTopicAdded){

                    String newTopicName = "";
                    int moduleId = 0;
                    // Index 2 or above points to an existing topic, whose own module supplies the
                    // id.
                    if(topicsCoveredList != null && topicSelectedPosition > 1){
                        moduleId = topicsCoveredList.get(topicSelectedPosition).getCourseModule().getId();
                        bundle.putInt(TOPIC_ID, topicsCoveredList.get(topicSelectedPosition).getId());
                        bundle.putString(TOPIC_NAME, topicsCoveredList.get(topicSelectedPosition).getTopicName());
                    }else if(topicSelectedPosition == 1){
                        newTopicName = addTopicEt.getText().toString();
                        if(newTopicName.isEmpty()){
                            Toast.makeText(this, "Please write topic name",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Positions 0 and 1 are placeholders, so a real module must sit at index 2
                        // or above before its id can be used.
                        if(relatedModulesList == null || moduleSelectedPosition <= 1){
                            Toast.makeText(this, "Please select a module for your topic",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        moduleId = relatedModulesList.get(moduleSelectedPosition).getId();
                    }

                    // A module id of 0 is sent when neither branch above ran.
                    bundle.putInt(MODULE_ID, moduleId);
                    bundle.putString(TOPIC_NAME, newTopicName);
                    SubmitNewTopicAsyncTask topicTask = new SubmitNewTopicAsyncTask(this, pDialog, bundle);
                    topicTask.execute();

                }else{

                    // An existing topic either goes through the topic task when "mark done" is
                    // ticked, or goes straight to the attendance sheet.
                    if(topicsCoveredList != null && topicSelectedPosition > 1){
                        bundle.putInt(TOPIC_ID, topicsCoveredList.get(topicSelectedPosition).getId());
                        bundle.putString(TOPIC_NAME, topicsCoveredList.get(topicSelectedPosition).getTopicName());

                        if(markTopicDone.isChecked()){
                            SubmitNewTopicAsyncTask topicTask = new SubmitNewTopicAsyncTask(this, pDialog, bundle);
                            topicTask.execute();
                        }else{
                            Intent sheetIntent = new Intent(SelectTimeAttendanceActivity.this, AttendanceSheetActivity.class);
                            sheetIntent.putExtra("AttendanceBundleData", bundle);
                            startActivity(sheetIntent);
                        }
                    }else if(topicSelectedPosition == 0){
                        bundle.putInt(TOPIC_ID, 0);
                        bundle.putString(TOPIC_NAME, "");

                        Intent sheetIntent = new Intent(SelectTimeAttendanceActivity.this, AttendanceSheetActivity.class);
                        sheetIntent.putExtra("AttendanceBundleData", bundle);
                        startActivity(sheetIntent);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Close the progress dialog to prevent window leaked error
        if(pDialog != null){
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Setting the field to null also makes the later dismiss in GetRelatedModulesList
            // skip.
            pDialog = null;
        }
    }

    // AsyncTask to Get Attendance on Given Date
    public class GetAttendanceForDate extends AsyncTask<Void, Void, String> {

        /**
         * The result is stored in scheduleList rather than returned; the returned string is always
         * empty. Any exception, including a null parse result, is printed and leaves scheduleList
         * as it was.
         */
        @Override
        protected String doInBackground(Void... arg0) {

            String response = "";
            try {
                Map<String, String> params = new HashMap<>();
                params.put("course_id",String.valueOf(courseId));
                params.put("end", endDate);
                params.put("start", startDate);

                WeltebexServiceHandler sh = new WeltebexServiceHandler();

                // The date range goes both in the URL query and in the params map handed to
                // WeltebexServiceHandler.
                String urlString = getString(R.string.API_ENDPOINT) + "course/"
                        + String.valueOf(courseId)+"/schedule?end=" + endDate + "&start=" + startDate;
                String jsoninput = sh.execute(SelectTimeAttendanceActivity.this, urlString, WeltebexServiceHandler.GET, params);
                Gson gson = new Gson();
                GetAttendanceTimesResponse responseObject = gson.fromJson(jsoninput, GetAttendanceTimesResponse.class);
                scheduleList = responseObject.getSchedule();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog stays up through all three fetches and is dismissed only in
            // GetRelatedModulesList.onPostExecute or onPause.
            pDialog = new ProgressDialog(SelectTimeAttendanceActivity.this);
            pDialog.setCancelable(false);
            pDialog.setMessage("Please wait...");
            pDialog.show();
        }

        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);
            if(scheduleList != null && scheduleList.size() > 0){

                // Entries are removed from this copy while the loop walks the untouched
                // scheduleList, so the loop index and size stay valid.
                tempList = new ArrayList<>();
                tempList.addAll(scheduleList);

                int scheduleSize = scheduleList.size();
                // startDate is split as year, month and day in that order. The month is compared
                // one-based, which is why Calendar.MONTH is raised by one below.
                String [] scheduleDates = startDate.split("-");
                int day = Integer.parseInt(scheduleDates[2]);
                int month = Integer.parseInt(scheduleDates[1]);
                int year = Integer.parseInt(scheduleDates[0]);

                for(int i = 0; i < scheduleSize; i++){

                    String apiDate = scheduleList.get(i).getStart();
                    Calendar calendar = Calendar.getInstance();
                    // A schedule without a start is parsed from an empty string; its removal then
                    // depends on what DateUtil.formatTransactionDate returns for it.
                    calendar.setTime(DateUtil.formatTransactionDate(apiDate != null ? apiDate : ""));
                    int date = calendar.get(Calendar.DAY_OF_MONTH);
                    int selectedMonth = calendar.get(Calendar.MONTH) + 1;
                    int selectedYear = calendar.get(Calendar.YEAR);

                    if(date != day || selectedMonth != month || selectedYear != year){
                        // List.remove(Object) drops the first element equal to this schedule.
                        tempList.remove(scheduleList.get(i));
                    }
                }

                // Sessions on the selected day replace the time picker. If none match, including
                // when the fetch returned nothing, the picker is shown instead.
                if(tempList != null && tempList.size() > 0){
                    renderAttendanceTimings(tempList);
                    timesExistLayout.setVisibility(View.VISIBLE);
                    addTimeLayout.setVisibility(View.GONE);
                }else{
                    timesExistLayout.setVisibility(View.GONE);
                    addTimeLayout.setVisibility(View.VISIBLE);
                }
            }else{
                timesExistLayout.setVisibility(View.GONE);
                addTimeLayout.setVisibility(View.VISIBLE);
            }

            // The topic fetch starts whether or not schedules were found, continuing the chain.
            new GetTopicsCoveredList().execute();
        }
    }

    // AsyncTask to Get Topics Covered List
    private class GetTopicsCoveredList extends AsyncTask<Void, Void, List<GetTopicsCoveredResponse>> {

        @Override
        protected List<GetTopicsCoveredResponse> doInBackground(Void... arg0) {

            try {
                Map<String, String> params = new HashMap<>();
                params.put("course_id", String.valueOf(courseId));

                WeltebexServiceHandler sh = new WeltebexServiceHandler();
                String urlString = getString(R.string.API_ENDPOINT) + "course/"
                        + String.valueOf(courseId)+"/lesson_plan/topics";
                String jsoninput = sh.execute(SelectTimeAttendanceActivity.this, urlString, WeltebexServiceHandler.GET, params);
                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<List<GetTopicsCoveredResponse>>(){}.getType();
                // The parsed list is kept in topicsCoveredList and also returned, so the post step
                // adds the placeholders to the same object the listeners and continue handler
                // index.
                topicsCoveredList = gson.fromJson(jsoninput, type);
                return topicsCoveredList;
            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<GetTopicsCoveredResponse> responseList){
            super.onPostExecute(responseList);

            GetTopicsCoveredResponse noTopic = new GetTopicsCoveredResponse();
            noTopic.setTopicName(getString(R.string.no_topic));

            GetTopicsCoveredResponse addNewTopic = new GetTopicsCoveredResponse();
            addNewTopic.setTopicName(getString(R.string.add_new_topic));

            if(responseList != null){
                // The placeholders take positions 0 and 1, and every fetched topic moves up by
                // two. The spinner listener and continue handler rely on this layout.
                responseList.add(0, noTopic);
                responseList.add(1, addNewTopic);
            }else{
                // On failure the spinner still offers both placeholders, but topicsCoveredList
                // stays null, so selecting them changes nothing.
                responseList = new ArrayList<>();
                responseList.add(0, noTopic);
                responseList.add(1, addNewTopic);
            }

            TopicCoveredAdapter topicsCoveredAdapter = new TopicCoveredAdapter(SelectTimeAttendanceActivity.this, R.layout.layout_spinner_item, responseList);
            topicCoveredSpinner.setAdapter(topicsCoveredAdapter);

            // The module fetch runs after the topic spinner is populated; it is the last step of
            // the chain.
            new GetRelatedModulesList().execute();
        }
    }

    // AsyncTask to Get Related Modules List
    private class GetRelatedModulesList extends AsyncTask<Void, Void, List<GetRelatedModulesResponse>> {

        @Override
        protected List<GetRelatedModulesResponse> doInBackground(Void... arg0) {

            try {
                Map<String, String> params = new HashMap<>();
                params.put("course_id", String.valueOf(courseId));

                WeltebexServiceHandler sh = new WeltebexServiceHandler();
                String urlString = getString(R.string.API_ENDPOINT) + "course/"
                        + String.valueOf(courseId)+"/lesson_plan/module";
                String jsoninput = sh.execute(SelectTimeAttendanceActivity.this, urlString, WeltebexServiceHandler.GET, params);
                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<List<GetRelatedModulesResponse>>(){}.getType();
                // As with topics, the field and the returned list are one object, so the
                // placeholders added after this also appear in relatedModulesList.
                relatedModulesList = gson.fromJson(jsoninput, type);
                return relatedModulesList;
            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<GetRelatedModulesResponse> responseList){
            super.onPostExecute(responseList);

            // The dialog may already be null if onPause ran while the chain was in flight.
            if(pDialog != null)
                pDialog.dismiss();

            GetRelatedModulesResponse noModule = new GetRelatedModulesResponse();
            noModule.setName(getString(R.string.no_module));

            GetRelatedModulesResponse addNewModule = new GetRelatedModulesResponse();
            addNewModule.setName(getString(R.string.add_new_module));

            if(responseList != null){
                // "No module" is position 0 and "add new module" is position 1, matching the
                // checks in the module listener and the continue handler.
                responseList.add(0, noModule);
                responseList.add(1, addNewModule);
            }else{
                responseList = new ArrayList<>();
                responseList.add(0, noModule);
                responseList.add(1, addNewModule);
            }

            RelatedModuleAdapter relatedModuleAdapter = new RelatedModuleAdapter(SelectTimeAttendanceActivity.this, R.layout.layout_spinner_item, responseList);
            relatedModuleSpinner.setAdapter(relatedModuleAdapter);
        }
    }
}
