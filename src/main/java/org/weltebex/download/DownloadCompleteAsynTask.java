/*
 * Records the outcome of a finished download and announces it. On success, doInBackground rebuilds
 * the material's local path, uri, timestamp reference, access date and content type. It writes a
 * PNG thumbnail for images and copies the download fields into assignments or feeds linked through
 * the material's tags. On failure it only stores a reference of -1, and the material is saved on
 * both paths. onPostExecute then disables the held views, shows a toast and broadcasts
 * DOWNLOAD_COMEPLETE_INTENT. That intent's success lists are filled only when the stored reference
 * is positive.
 */
package org.weltebex.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.weltebex.weltebex.WeltebexApplication;
import org.weltebex.weltebex.R;
import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.Assignment;
import org.weltebex.models.Feed;
import org.weltebex.models.Material;
import org.weltebex.models.MaterialTag;
import org.weltebex.util.WeltebexUtils;
import org.weltebex.util.GoogleAnalyticsHelper;

public class DownloadCompleteAsynTask extends AsyncTask<Void, Void, Void> {
	public static final String DOWNLOAD_COMEPLETE_INTENT = "DownloadUpdateIntent";
	Context context;
	Material material;
	String taregtLocation;

	WeakReference<ImageView> icon;
	/**
	 * Views are held weakly, so get() may return null once a screen is gone. onPostExecute checks
	 * each one before use.
	 */
	WeakReference<MenuItem> menuItem;
	WeakReference<RelativeLayout> clickableArea;
	/**
	 * Non-null marks a failed download. Only the second constructor sets it.
	 */
	Throwable exception;


	public DownloadCompleteAsynTask(Context context, Material material, String taregtLocation, ImageView icon, RelativeLayout clickableArea, MenuItem menuItem) {
		this.context = context;
		this.material = material;
		this.taregtLocation = taregtLocation;
		this.icon = new WeakReference<>(icon);
		this.menuItem = new WeakReference<>(menuItem);
		this.clickableArea = new WeakReference<>(clickableArea);

	}

	/**
	 * Failure variant: keeping e lets onPostExecute tell an out-of-space error apart from other
	 * failures.
	 */
	public DownloadCompleteAsynTask(Context context, Material material, String taregtLocation, ImageView icon, RelativeLayout clickableArea, MenuItem menuItem, Throwable e) {
		this(context, material, taregtLocation, icon, clickableArea, menuItem);
		exception = e;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		if (exception == null) {
			GoogleAnalyticsHelper.sendEvent((WeltebexApplication) context.getApplicationContext(),
					WeltebexDownloadManager.DOWNLOAD_MANAGER_SCREEN_NAME, "download_success");


			ArrayList<MaterialTag> tags = WeltebexDatabaseHelper.getMaterialTags(material.getId());
			// Current epoch milliseconds become the download reference. Being positive, the value
			// is what onPostExecute reads as success, while the failure branch stores -1 instead.
			Long reference = new Date().getTime();

			// Must match the path handed to setPath in WeltebexDownloadManager, which is base + "/" +
			// title.
			material.setDownloadLocation(taregtLocation + "/" + material.getTitle());
			Uri uri = Uri.parse(material.getDownloadLocation());
			material.setDownloadUri(uri.toString());
			material.setDownloadReference(reference);

			// The pattern gives year-month-day, a literal T, the 24-hour time and a numeric zone
			// offset such as +0000.
			material.setLastAccessedDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()));

			if (material.getFileType() != null && material.getFileType().startsWith("image")) {
				// The uri string is the plain local path parsed and reprinted, so decodeFile reads
				// the downloaded file. The full-size original is recycled right after scaling to
				// free its memory, and only the thumbnail is written.
				Bitmap original = BitmapFactory.decodeFile(material.getDownloadUri());
				Bitmap thumbnail = WeltebexUtils.getScaledBitmap(original, 100);
				if (original != null) {
					original.recycle();
				}
				FileOutputStream fos = null;
				// Failures while writing the thumbnail are swallowed, so the material is still
				// updated and saved.
				try {
					fos = new FileOutputStream(WeltebexUtils.getThumbnailLocation(material.getDownloadLocation()));
					thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
					thumbnail.recycle();
				} catch (Exception e) {

				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
					}
				}
			}


			// Processed materials are marked as PDF. Otherwise fileType is used, falling back to
			// body when fileType is null.
			if ("PROCESSED".equals(material.getStatus())) {
				material.setDownloadContentType(WeltebexDownloadManager.PDF_CONTENT_TYPE);
			} else {
				if (material.getFileType() != null) {
					material.setDownloadContentType(material.getFileType());
				} else {
					material.setDownloadContentType(material.getBody());
				}
			}

			String tagType;
			// Each typed tag pushes the download fields into the record it links. Assignment, exam
			// and quiz tags update the matching material inside that assignment and save it.
			// Admin_notice tags are skipped, and any other type updates every feed tied to this
			// material. Tags with a null type are ignored.
			for (MaterialTag mTag : tags) {
				if (mTag.getTagType() != null) {

					tagType = mTag.getTagType();
					switch (tagType) {
						case "assignment":
						case "exam":
						case "quiz":
							// The tag id is parsed as an int, so a non-numeric id throws
							// NumberFormatException out of doInBackground.
							Assignment assignment = WeltebexDatabaseHelper.getAssignment(Integer.parseInt(mTag.getTagId()));
							if (assignment != null) {
								ArrayList<Material> materials = assignment.getMaterials();
								for (Material mat : materials) {
									if (mat.getId().equals(material.getId())) {
										mat.setDownloadContentType(material.getDownloadContentType());
										mat.setDownloadUri(uri.toString());
										mat.setDownloadLocation(material.getDownloadLocation());
									}
								}
								WeltebexDatabaseHelper.saveAssignment(assignment);
							}
							break;
						case "admin_notice":

							break;
						default:
							ArrayList<Feed> feeds = WeltebexDatabaseHelper.getFeeds("material", material.getId());
							for (Feed feed : feeds) {
								feed.setDownloadReference(material.getDownloadReference());
								feed.setDownloadUri(uri.toString());
								feed.setDownloadContentType(material.getDownloadContentType());
								feed.setDownloadLocation(material.getDownloadLocation());
							}
							WeltebexDatabaseHelper.updateFeed(feeds);
					}
				}
			}
		} else {
			material.setDownloadReference(-1L);
		}

		// Reached on both branches, so a failed download persists its reference of -1.
		ArrayList<Material> results = new ArrayList<>();
		results.add(material);
		WeltebexDatabaseHelper.saveMaterial(results);
		return null;
	}

	@Override
	protected void onPostExecute(Void aLong) {
		if (material != null) {
			RelativeLayout rview = clickableArea.get();
			if (rview != null) {
				try {
					rview.setEnabled(false);
				} catch (Exception e) {

				}
			}
			// The menu item is disabled and given the spinner icon. The animation starts only if
			// the icon loads as an AnimationDrawable, and any error here is swallowed.
			MenuItem item = menuItem.get();
			if (item != null) {
				try {
					item.setEnabled(false);
					item.setIcon(R.drawable.spin_animation);
					if (item.getIcon() instanceof AnimationDrawable) {
						AnimationDrawable frameAnimation = (AnimationDrawable) item.getIcon();
						frameAnimation.start();
					}
				} catch (Exception e) {

				}
			}

			ArrayList<String> success_materials = new ArrayList<String>();
			ArrayList<String> success_files = new ArrayList<String>();
			ArrayList<String> success_uris = new ArrayList<String>();
			ArrayList<String> success_content_type = new ArrayList<String>();
			// A single slot, because the intent carries references as long[]. It stays 0 on
			// failure.
			long[] success_references = new long[1];

			if (material.getDownloadReference() > 0) {
				Toast.makeText(context, material.getTitle() + " Downloaded", Toast.LENGTH_LONG).show();
				success_materials.add(material.getId());
				success_uris.add(material.getDownloadUri());
				success_references[0] = (material.getDownloadReference());
				success_files.add(material.getDownloadLocation());
				success_content_type.add(material.getDownloadContentType());
			} else {
				// Out-of-space failures get their own advice text; every other failure just reads
				// Download Failed.
				String localizedMessage = exception instanceof FileDownloadOutOfSpaceException
						? "There is no space available on the device. Please clean up some space and try again"
						: "Download Failed";

				GoogleAnalyticsHelper.sendEvent((WeltebexApplication) context.getApplicationContext(),
						WeltebexDownloadManager.DOWNLOAD_MANAGER_SCREEN_NAME, "download_failed_");

				Toast.makeText(context, material.getTitle() + "Download Failed " + localizedMessage, Toast.LENGTH_LONG).show();
			}


			// Sent on both outcomes. Receivers tell a failure by its empty success lists and zero
			// reference.
			Intent intent = new Intent(DOWNLOAD_COMEPLETE_INTENT);
			intent.putExtra("success_material_ids", success_materials);
			intent.putExtra("success_locations", success_files);
			intent.putExtra("success_references", success_references);
			intent.putExtra("success_uris", success_uris);
			intent.putExtra("success_content_types", success_content_type);

			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
}
