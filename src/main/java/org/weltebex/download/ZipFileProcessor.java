package org.weltebex.download;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFileProcessor {

	/**
	 * Extracts zipFilePath/filename into a folder named after the file with every ".zip" removed.
	 * Only top-level files of an existing folder are cleared, since delete fails on non-empty
	 * subfolders. Errors are logged and rethrown, so the caller knows the folder is not complete.
	 */
	public static void unzip(String zipFilePath, String filename) throws IOException {
		// create or empty the folder the archive is extracted into
		ZipInputStream zis;
		try {
			String folderName = filename.replace(".zip", "");
			File zipFolder = new File(zipFilePath + "/" + folderName);
			if (!zipFolder.isDirectory()) {
				zipFolder.mkdirs();
			}else{
				for (File file : zipFolder.listFiles()) {
					file.delete();
				}
			}
			// open the archive for reading
			zis = new ZipInputStream(new FileInputStream(zipFilePath + "/" + filename));

			try {
				String targetDir = zipFolder.getCanonicalPath();
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {

					String filePath = zipFilePath + "/" + folderName + "/" + ze.getName();
					// skip entries that would land outside the target folder
					if (!new File(filePath).getCanonicalPath().startsWith(targetDir + File.separator)) {
						continue;
					}

					if (ze.isDirectory()) {
						File dir = new File(filePath);
						if (!dir.isDirectory()) {
							dir.mkdirs();
						}
					} else {
						//create byte buffer for writing file
						byte[] buffer = new byte[4096];

						new File(filePath).getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(filePath, false);


						try {
							int len;
							// read returns -1 at the end of the current entry.
							while ((len = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
							zis.closeEntry();
						} finally {
							fos.close();
						}
					}
				}
			} finally {
				zis.close();
			}
		} catch (Exception e) {
			Log.e("ZIP", "Unzip Exception", e);
			throw e;
		}
	}

}
