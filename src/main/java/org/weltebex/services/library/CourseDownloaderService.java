/*
 * Downloads the content packs of one library enrollment, each as a zip file on external storage.
 * Each zip is then unzipped and processed on a separate thread. The enrollment is marked
 * "Downloading" before any download starts, and a row is created for it if none exists. Every pack
 * records its outcome in a shared map, and each outcome triggers a check of that map. The check
 * that finds no pack left pending sends a timing event, updates the database and broadcasts the
 * result locally.
 */
package org.weltebex.services.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.download.ZipFileProcessor;
import org.weltebex.library.models.LibraryEnrollment;
import org.weltebex.library.models.LibraryMilestone;
import org.weltebex.library.util.LibraryDownloadProcessor;
import org.weltebex.models.UserInfo;
import org.weltebex.services.BaseUpdateService;
import org.weltebex.util.GoogleAnalyticsHelper;

public class CourseDownloaderService extends BaseUpdateService {
	
	@Override
	public void handleIntent(final Intent intent) {
		// Keyed by pack ID: null means pending, true means processed and false means failed. If
		// the same pack ID appears twice, both share one entry.
		final Map<String, Boolean> processingStatus = new HashMap<String, Boolean>();
		final String intentName = intent.getStringExtra("intent_name");
		final String enrollmentId =intent.getStringExtra("enrollment_id");
		final String productId =intent.getStringExtra("product_id");
		// milestoneIds and packIds are parallel lists, so index i pairs a milestone with its pack.
		// milestoneIds needs at least as many entries as packIds.
		final ArrayList<String> milestoneIds = intent.getStringArrayListExtra("milestone_ids");
		final ArrayList<String> packIds = intent.getStringArrayListExtra("pack_ids");
		final Bundle echoBundle = intent.getBundleExtra("echo_bundle");
		final Intent updateIntent = new Intent(intentName);
		final LibraryEnrollment dbLibraryEnrollment;
		final long start = new Date().getTime();
		UserInfo user = UserInfo.getInstance(this);
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// enrollmentId, and productId when a new row is made, must parse as integers, or
		// Integer.valueOf throws NumberFormatException.
		final LibraryEnrollment enrollment = WeltebexLibraryDatabaseHelper.getEnrollmentById(Integer.valueOf(enrollmentId));
		if (enrollment == null) {
			dbLibraryEnrollment = new LibraryEnrollment();
			dbLibraryEnrollment.setProductId(Integer.valueOf(productId));
			dbLibraryEnrollment.setId(Integer.valueOf(enrollmentId));
			dbLibraryEnrollment.setStatus("Downloading");
			WeltebexLibraryDatabaseHelper.saveLibraryEnrollment(dbLibraryEnrollment);
		} else {
			dbLibraryEnrollment = enrollment;
			dbLibraryEnrollment.setStatus("Downloading");
			WeltebexLibraryDatabaseHelper.saveLibraryEnrollment(dbLibraryEnrollment);
		}
		
		// null marks a pack whose download has not finished yet
		for(String packId: packIds) {
			processingStatus.put(packId, null);
		}
		for (int i=0; i<packIds.size(); i++) {
			// Example: enrollment 12, milestone 3 and pack 7 give
			// .../content/mylibrary/12/parts/3/packs/7/download?apiKey=...&deviceId=..., so the
			// credentials travel as query parameters.
			String sourceFileUrl = getResources().getString(R.string.LIBRARY_API_ENDPOINT)+ "content/mylibrary/"+enrollmentId+"/parts/"+milestoneIds.get(i)+"/packs/"+packIds.get(i)+"/download?apiKey="+user.getApiKey()+"&deviceId="+deviceId;
			File outputDirectory = new File(Environment.getExternalStorageDirectory() + "/Weltebex");
		    if (!outputDirectory.isDirectory()) {
		      outputDirectory.mkdirs();
		    }
			// Example: enrollment 12 and pack 7 save to <external storage>/Weltebex/12_7.zip. A
			// leftover file is removed so the download starts fresh.
			File saveFile = new File(Environment.getExternalStorageDirectory() + "/Weltebex/" + enrollmentId + "_" + packIds.get(i)+".zip");
			if (saveFile.exists()) {
		       saveFile.delete();
			}
			// A final copy of the loop index, so the listener callbacks that run later use this
			// pack's index.
			final int processingId = i;
			FileDownloader
				    .getImpl().create(sourceFileUrl)
				    .setListener(new FileDownloadListener() {
				        @Override
				        protected void pending(BaseDownloadTask task, int soFarBytes,
				        		int totalBytes) {
				        	System.out.println("Pending");
				        }

				        @Override
				        protected void progress(BaseDownloadTask task, int soFarBytes,
				        		int totalBytes) {
				        	System.out.println("Pending");
				        }

				        @Override
				        protected void completed(BaseDownloadTask task) {
				        	// The unzip and processing run on a new thread, so this callback
				        	// returns without waiting for them.
				        	new Thread(){
				        		public void run() {
						        	boolean processed;
						        	try {
										ZipFileProcessor.unzip(Environment.getExternalStorageDirectory() + "/Weltebex", enrollmentId + "_" + packIds.get(processingId)+".zip");
										// Processes the extracted folder, e.g. .../Weltebex/12_7 for
										// the zip above.
										LibraryDownloadProcessor.processLibraryFiles(CourseDownloaderService.this,
												Environment.getExternalStorageDirectory() + "/Weltebex" + "/" + enrollmentId + "_" + packIds.get(processingId), milestoneIds.get(processingId), enrollmentId);
										processed = true;
									} catch (IOException | RuntimeException e) {
										Log.e("LB", String.valueOf(e.getMessage()));
										processed = false;
									}
				        			// The update and the check share one lock on the map. The
				        			// completion check therefore runs after the put that fills the
				        			// last pending entry, whichever thread makes it.
				        			synchronized (processingStatus) {
				        				processingStatus.put(packIds.get(processingId), processed);
				        				checkStatus(enrollmentId, processingStatus, start, updateIntent, dbLibraryEnrollment, milestoneIds, packIds, echoBundle);
				        			}
				        		}
				        	}.start();
				        }
				        @Override
				        protected void paused(BaseDownloadTask task, int soFarBytes,
				        		int totalBytes) {
				        	System.out.println("Pending");
				        }

				        @Override
				        protected void error(BaseDownloadTask task, Throwable e) {
				        	// Only Exception subtypes are sent to analytics, since
				        	// sendExceptionEvent takes an Exception; an Error is not reported.
				        	if (e instanceof Exception) {
								GoogleAnalyticsHelper.sendExceptionEvent(((WeltebexApplication)getApplication()), "download_intent", (Exception)e);
							}
				        	if (e instanceof FileDownloadOutOfSpaceException) {
				        		
				        	}
				        	synchronized (processingStatus) {
				        		// A failed download counts as a finished pack with a false
				        		// outcome, so the enrollment can still reach its final check.
				        		processingStatus.put(packIds.get(processingId), false);
				        		checkStatus(enrollmentId, processingStatus, start, updateIntent, dbLibraryEnrollment, milestoneIds, packIds, echoBundle);
				        	}
				        }

				         @Override
				        protected void warn(BaseDownloadTask task) {
				        	System.out.println("Pending");
				        }
				    })
			    .setPath(Environment.getExternalStorageDirectory() + "/Weltebex" + "/" + enrollmentId + "_" + packIds.get(i)+".zip").start();
		}
	}
	
	/**
	 * Example: {7=true, 8=null} is not complete, so nothing happens. {7=true, 8=false} is complete
	 * with failure. {7=true, 8=true} is complete with success.
	 */
	private void checkStatus(String enrollmentId, Map<String, Boolean> processingStatus, long start, Intent updateIntent, LibraryEnrollment enrollment, ArrayList<String> milestoneIds, ArrayList<String> packIds, Bundle echoBundle) {
		boolean completed = true;
    	boolean success = true;
    	for(String packId: processingStatus.keySet()) {
    		if(processingStatus.get(packId)==null)
    			completed = false;
    		else if(!processingStatus.get(packId))
    			success = false;
    	}
    	if(completed) {
    		long stop = new Date().getTime();
    		String successString;
    		if (!success) {
    			successString = "failure";
    		} else {
    			successString = "success";
    		}
    		// The duration is in milliseconds, measured from when handleIntent started.
    		GoogleAnalyticsHelper.sendTimingEvent(((WeltebexApplication)getApplication()), "course_download", enrollmentId, successString, (stop-start));
    		updateIntent.putExtra("success", success);
    		if(echoBundle!=null)
    			updateIntent.putExtra("echo_bundle", echoBundle);
    		if (!success) {
	        	// On any failed pack, the product's download record is removed through
	        	// deleteProductDownload instead of being marked as downloaded.
	        	WeltebexLibraryDatabaseHelper.deleteProductDownload(enrollmentId, false);
			} else {
				if (enrollment != null) {
					enrollment.setStatus("Downloaded");
					WeltebexLibraryDatabaseHelper.saveLibraryEnrollment(enrollment);
				}
				// Each listed milestone is loaded, set to "Downloaded" and written in one batch
				// save.
				List<Object> milestones = new ArrayList<Object>();
				for (String milestoneId : milestoneIds) {
					LibraryMilestone milestone = WeltebexLibraryDatabaseHelper.getMilestone(Integer.valueOf(milestoneId));
					milestone.setStatus("Downloaded");
					milestones.add(milestone);
				}
				WeltebexLibraryDatabaseHelper.saveLibraryObjects(new ArrayList<>(milestones));
			}
    		// The intent carries the action name taken from intent_name, and LocalBroadcastManager
    		// delivers it only to receivers inside this app.
    		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
			bm.sendBroadcast(updateIntent);
    	}
	}

}
