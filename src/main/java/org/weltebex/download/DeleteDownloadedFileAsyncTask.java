/*
 * Removes one downloaded material off the UI thread. It clears the material's download data in the
 * database, deletes the file at its stored location if that file exists, and then sends
 * DELETE_FILE_INTENT as a local broadcast carrying the material id and a delete flag.
 */
package org.weltebex.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

import org.weltebex.db.WeltebexDatabaseHelper;
import org.weltebex.models.Material;

public class DeleteDownloadedFileAsyncTask extends AsyncTask<Void, Void, Void> {
	public final static String DELETE_FILE_INTENT = "DELETE_DOWNLOADED_FILE";

	private Context context;
	private Material material;


	public DeleteDownloadedFileAsyncTask (Context context, Material material) {
		super();

		this.material = material;
		this.context = context;

	}

	@Override
	protected Void doInBackground(Void... voids) {
		try {
			ArrayList<Material> materials = new ArrayList<>();
			materials.add(material);

			File file = new File(material.getDownloadLocation());

			// The database record is cleared before the file is deleted. Any exception skips the
			// broadcast and is only printed.
			WeltebexDatabaseHelper.clearDownloadData(materials);
			if (file.exists()) {
				file.delete();
			}

			Intent intent = new Intent(DELETE_FILE_INTENT);
			intent.putExtra("material_id", material.getId());
			intent.putExtra("delete", true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
