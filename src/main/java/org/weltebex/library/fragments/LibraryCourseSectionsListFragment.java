/*
 * Shows an enrolled course's milestones as a stack of inflated rows, each with its own section
 * list, and lets the user download milestones not yet installed. setMilestoneData must run before
 * the view is created, because onCreateView builds the rows once from that list and records each
 * row and milestone by id. A download tap starts CourseDownloaderService with an echo bundle
 * carrying the milestone id. An "INSTALL_COMPLETE" local broadcast, received only between onResume
 * and onPause, then either reloads that milestone's sections from the database in the background
 * or shows an error dialog. The deepest scroll offset is kept for analytics.
 */
package org.weltebex.library.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.adapter.library.LibrarySectionAdapter;
import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.library.models.LibraryContentPack;
import org.weltebex.library.models.LibraryMilestone;
import org.weltebex.library.models.LibraryProduct;
import org.weltebex.library.util.WeltebexLibraryUtil;
import org.weltebex.services.library.CourseDownloaderService;
import org.weltebex.ui.fonticon.IcomoonTypefaceHolder;
import org.weltebex.ui.fonticon.Icon;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

/**
 * Also reports scroll depth through RequestScrollPositionInterface, using the offset tracked from
 * the nested scroll view.
 */
public class LibraryCourseSectionsListFragment extends Fragment implements RequestScrollPositionInterface {

	protected static final String SCREEN_NAME = "course_feed";
	NestedScrollView nested_scrollview;
	LibraryCourseDetailsEnrolled parentFragment;
	LibraryProduct product;
	ArrayList<LibraryMilestone> milestones = new ArrayList<>();
	View view;
	/**
	 * Largest vertical offset seen so far; it only grows, so scrolling to 800 and back to 200
	 * still leaves 800.
	 */
	int MaxYScroll = 0;
	BroadcastReceiver sectionDownloadBroadcastReceiver;
	RecyclerView sectionList;

	/**
	 * Both maps are keyed by milestone id, so a duplicate id keeps only the last row and milestone
	 * put.
	 */
	Map<Integer, View> milestoneViewsMap = new HashMap<>();
	Map<Integer, LibraryMilestone> milestoneMap = new HashMap<>();
	/**
	 * Tasks started by the download receiver, kept so onPause can cancel them.
	 */
	List<AsyncTask<Void, Void, Void>> asyncTasks = new ArrayList<>();

	/**
	 * Copies the items into the existing list; populateMilestones reads this list when the view is
	 * created.
	 */
	public void setMilestoneData(ArrayList<LibraryMilestone> librarySectionItemList, LibraryProduct product) {
		milestones.clear();
		milestones.addAll(librarySectionItemList);
		this.product = product;
	}

	/**
	 * The parent is stored directly on the instance, not passed through fragment arguments.
	 */
	public static LibraryCourseSectionsListFragment newInstance(LibraryCourseDetailsEnrolled fragment) {
		LibraryCourseSectionsListFragment libraryCourseSectionFragment = new LibraryCourseSectionsListFragment();
		libraryCourseSectionFragment.parentFragment = fragment;
		return libraryCourseSectionFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_library_course_section, container, false);
		nested_scrollview = (NestedScrollView) view.findViewById(R.id.nested_scrollview);
		// Must run after view is assigned, since populateMilestones finds its container through
		// it.
		populateMilestones();
		View topBar = view.findViewById(R.id.search_top_bar);
		if (topBar != null) {
			topBar.setVisibility(View.GONE);
		}

		if (nested_scrollview != null)
			nested_scrollview.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
				@Override
				public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					MaxYScroll = Math.max(scrollY, MaxYScroll);
				}
			});

		// Handles the result of a milestone download started from this screen
		sectionDownloadBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getBundleExtra("echo_bundle");
				if (bundle == null)
					return;
				int milestoneId = bundle.getInt("milestone_id");
				// getInt returns 0 when the key is missing, so a broadcast without a milestone id
				// is ignored.
				if (milestoneId == 0) {
					return;
				}
				boolean success = intent.getBooleanExtra("success", false);
				if (success) {

					// The float price is truncated to an int for the event value, so 19.99 becomes
					// 19.
					GoogleAnalyticsHelper.sendClickEvent(
							(WeltebexApplication) getActivity().getApplication(),
							"course_enrolled",
							"course_download_complete",
							product.getProductTitle(),
							new Float(product.getPrice()).intValue());
					// The database read runs off the main thread; the task's onPostExecute updates
					// the row.
					GetMilestoneSections task = new GetMilestoneSections(milestoneId);
					asyncTasks.add(task);
					task.execute();
				} else {
					GoogleAnalyticsHelper.sendClickEvent(
							(WeltebexApplication) getActivity().getApplication(),
							"course_unenrolled",
							"course_download_failure",
							product.getProductTitle(),
							new Float(product.getPrice()).intValue());
					final AlertDialog err = new AlertDialog.Builder(getActivity()).create();
					err.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							err.dismiss();
						}
					});
					err.setTitle("Add to Library");
					err.setMessage("There was an error installing the course. Please try later.");
					err.show();

				}
			}
		};

		return view;
	}

	@Override
	public String onRequestScrollInteractions() {
		return WeltebexLibraryUtil.getMaxScrollAnalyticsLabel(nested_scrollview, MaxYScroll);
	}

	@Override
	public void onPause() {
		// onPostExecute checks isCancelled, so a task cancelled here does not touch the views.
		for (AsyncTask<Void, Void, Void> asyncTask : asyncTasks) {
			asyncTask.cancel(true);
		}
		// Pairs with the registration in onResume, so broadcasts sent while paused are not handled
		// here.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sectionDownloadBroadcastReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(
						sectionDownloadBroadcastReceiver, new IntentFilter("INSTALL_COMPLETE"));
		super.onResume();
	}

	private void populateMilestones() {


		LinearLayout recentMaterialContainer = (LinearLayout) view.findViewById(R.id.recent_material_section);
		// Clears earlier rows so that running this again does not duplicate them.
		recentMaterialContainer.removeAllViews();
		for (final LibraryMilestone milestone : milestones) {
			final View milestoneView = View.inflate(getActivity(), R.layout.library_milestone, null);
			TextView milestoneName = (TextView) milestoneView.findViewById(R.id.milestone_name);

			milestoneMap.put(milestone.getId(), milestone);
			milestoneViewsMap.put(milestone.getId(), milestoneView);

			milestoneName.setText(milestone.getName());

			final Icon downloadIcon = (Icon) milestoneView.findViewById(R.id.download_icon);
			final TextView downloadFileSize = (TextView) milestoneView.findViewById(R.id.download_file_size);

			// Only a null or "New" status shows the download icon and size; any other status hides
			// both.
			if (milestone.getStatus() != null && !"New".equals(milestone.getStatus())) {
				downloadIcon.setVisibility(View.GONE);
				downloadFileSize.setVisibility(View.GONE);
			} else {
				int size = 0;
				// Total download size is the int sum of pack sizes, e.g. packs of 1000 and 2500
				// give 3500 for getFileSize.
				for (LibraryContentPack pack : milestone.getPacks()) {
					size += pack.getSize();
				}
				downloadIcon.setText(R.string.ic_clouddownload);
				downloadFileSize.setText(WeltebexUtils.getFileSize(size));
				downloadIcon.setTypeface(IcomoonTypefaceHolder.getTypeface());
				downloadIcon.setVisibility(View.VISIBLE);
				downloadIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						View pg = milestoneView.findViewById(R.id.milestone_install_progressbar);
						pg.setVisibility(View.VISIBLE);
						// INVISIBLE keeps the icon's space in the layout while the progress bar
						// shows.
						downloadIcon.setVisibility(View.INVISIBLE);
						downloadFileSize.setVisibility(View.GONE);
						Toast.makeText(
								getActivity(), milestone.getName() + " is downloading and installing. Please wait.",
								Toast.LENGTH_LONG)
								.show();

						ArrayList<String> milestoneIds = new ArrayList<>();
						ArrayList<String> packIds = new ArrayList<>();
						// One milestone id is added per pack, so the two lists stay parallel:
						// three packs of milestone 7 give ["7","7","7"] next to three pack ids.
						for (LibraryContentPack pack : milestone.getPacks()) {
							milestoneIds.add(String.valueOf(milestone.getId()));
							packIds.add(String.valueOf(pack.getId()));
						}
						Intent intent = new Intent(getActivity(), CourseDownloaderService.class);
						intent.putExtra("enrollment_id", String.valueOf(milestone.getEnrollmentId()));
						intent.putExtra("product_id", String.valueOf(product.getId()));
						intent.putStringArrayListExtra("milestone_ids", milestoneIds);
						intent.putStringArrayListExtra("pack_ids", packIds);
						// Names the broadcast for the result; it matches the filter registered in
						// onResume.
						intent.putExtra("intent_name", "INSTALL_COMPLETE");
						// The receiver reads this bundle back from the result intent to find the
						// milestone.
						Bundle bundle1 = new Bundle();
						bundle1.putInt("milestone_id", milestone.getId());
						intent.putExtra("echo_bundle", bundle1);
						getActivity().startService(intent);
					}
				});
			}

			RecyclerView sectionList = (RecyclerView) milestoneView.findViewById(R.id.library_section_list);
			LibrarySectionAdapter sectionAdapter = new LibrarySectionAdapter(
					milestone.getSections(), getActivity(), product);
			sectionList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
			// The outer NestedScrollView does the scrolling, so each inner list is laid out at
			// full height.
			sectionList.setNestedScrollingEnabled(false);
			sectionList.setAdapter(sectionAdapter);

			recentMaterialContainer.addView(milestoneView);
		}
	}

	/**
	 * Clears the install progress and download controls for one row, then refreshes its list.
	 */
	private void repopulateMilestoneView(int milestoneId) {
		View milestoneView = milestoneViewsMap.get(milestoneId);
		LibraryMilestone milestone = milestoneMap.get(milestoneId);
		// The broadcast may belong to a milestone not shown in this fragment
		if (milestoneView == null) {
			return;
		}

		final Icon downloadIcon = (Icon) milestoneView.findViewById(R.id.download_icon);
		final TextView downloadFileSize = (TextView) milestoneView.findViewById(R.id.download_file_size);

		View pg = milestoneView.findViewById(R.id.milestone_install_progressbar);
		pg.setVisibility(View.GONE);
		downloadIcon.setVisibility(View.GONE);
		downloadFileSize.setVisibility(View.GONE);

		RecyclerView sectionListView = (RecyclerView) milestoneView.findViewById(R.id.library_section_list);
		LibrarySectionAdapter adapter = (LibrarySectionAdapter) sectionListView.getAdapter();
		// The adapter was built on milestone.getSections(), whose contents onPostExecute replaced
		// in place, so a notify shows the new items.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Loads one milestone's stored child items in the background and applies them on the main
	 * thread.
	 */
	private class GetMilestoneSections extends AsyncTask<Void, Void, Void> {

		int milestoneId;
		Collection childItems;

		public GetMilestoneSections(int milestoneId) {
			this.milestoneId = milestoneId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Loads the stored child items here; onPostExecute puts them in the milestone's
			// section list on the main thread.
			childItems = WeltebexLibraryDatabaseHelper.getChildItems("milestone", String.valueOf(milestoneId));
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Skips all view work when onPause has cancelled the task.
			if (!isCancelled()) {
				LibraryMilestone milestone = milestoneMap.get(milestoneId);
				if (milestone != null && childItems != null) {
					// Replaces the milestone's section list with the stored child items. The adapter
					// was built from getSections(), and repopulateMilestoneView then notifies it.
					milestone.getSections().clear();
					milestone.getSections().addAll(childItems);
				}
				// Runs even when no items were loaded, so the progress bar is still hidden.
				repopulateMilestoneView(milestoneId);
			}
		}
	}
}
