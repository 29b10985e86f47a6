/*
 * Extracts a zip archive into a directory, can flatten entry paths or keep files that already
 * exist, and reports progress to an optional listener. The expected entry count comes from
 * ZipFile, while the data is read in order through a ZipInputStream. Success means every entry was
 * processed and the two counts agree.
 */
package com.aldavio.sdk.core.internal.helpers;

import com.aldavio.sdk.core.internal.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipHelper {
	private static final String TAG = "ZipHelper";
	
	/**
	 * unzipFileEntryCount is called once with the archive's entry count before extraction;
	 * unzipFileEntryComplete is called after each counted entry, directories included.
	 */
	public interface UnzipProgressListener {
		void unzipFileEntryCount(int count);
		void unzipFileEntryComplete(int currentCount, int totalCount);
	}

	/**
	 * Returns the entry count on success and 0 otherwise, including for an empty archive, a
	 * missing file, a destination that cannot be created, or any exception during extraction.
	 */
	public static int extractZipFile(File zipFile, File extractToDestination, boolean includePathInFilename, boolean shouldOverwriteFiles, UnzipProgressListener listener) {		
		if (!zipFile.exists()
				|| (!extractToDestination.exists() && !extractToDestination.mkdirs()))
			return 0;
		
		InputStream is = null;
		OutputStream os = null;
		FileInputStream fis = null;
		
		int totalCount =0;
		int count=0;
		try {	
			totalCount = new ZipFile(zipFile).size();
			Log.v(TAG, "Unzipping " + zipFile.getAbsolutePath() + " with " + totalCount);
			
			if(listener!=null) listener.unzipFileEntryCount(totalCount);
			
			//going to loop through the zip entries and extract them
			fis = new FileInputStream(zipFile);
			is = new ZipInputStream(fis);

			ZipEntry en;
			byte[] buffer = new byte[20480];
			
			while ((en = ((ZipInputStream) is).getNextEntry()) != null) {
				String name = en.getName();
				//If we aren't including the path, just strip it off
				if (!includePathInFilename &&!en.isDirectory()&& name.indexOf("/") >= 0) {
					name = name.substring(name.lastIndexOf("/") + 1);
				}
				
				File target = new File(extractToDestination.getAbsolutePath() + "/" + name);
				// Rejects entries whose names, such as ../x, would resolve outside the
				// destination; the exception is caught below and the method returns 0.
				if (!isWithinDirectory(extractToDestination, target)) {
					throw new IOException("Zip entry is outside of the target directory: " + en.getName());
				}
				if (includePathInFilename && !target.getParentFile().exists())
					target.getParentFile().mkdirs();
				
				//Going to recursively create dirs in the case that we get directories in the zip files out of order
				if (en.isDirectory() && includePathInFilename) {
					target.mkdirs();
				} else if (!en.isDirectory() ) {
					//if we don't want to overwrite and it's already there, we'll skip over it without counting it
					if ( target.exists() && !shouldOverwriteFiles ) {
						continue;
					}
					//If we're deleting or recreating it, get rid of the existing thing
					if ( target.exists() ) {
						target.delete();
					}
					target.createNewFile();
					os = new FileOutputStream(target);
					try {
						int len = 0;
						// The ZipInputStream returns only the current entry's bytes and gives -1
						// at the end of that entry.
						while ( (len = is.read(buffer, 0, buffer.length)) > 0) {
							os.write(buffer, 0, len);
						}
						os.flush();
					} finally {
						IOHelper.close(os);
					}							
					Log.v(TAG, "zip entry name = " + name + ", target file = " + target.getAbsolutePath());
				}
				count++;
				if(listener!=null) listener.unzipFileEntryComplete(count, totalCount);
			}
		} catch (Exception e) {
			Log.d(TAG, "Error extracting zip file: "
					+ zipFile.getAbsolutePath(), e);
			// Resetting the count makes the mismatch check below return 0 for any non-empty
			// archive whose extraction fails partway.
			count = 0;
		}
		finally {
			IOHelper.close(is);
			IOHelper.close(fis);
			IOHelper.close(os);
		}
		
		// Entries skipped because the file already exists were never counted, so any skip also
		// makes the result 0.
		if(count != totalCount) {
			Log.d(TAG, String.format("Corrupt file, unzip count (%d) does not equal unzipped count (%d)", totalCount, count));
			return 0;
		} else {
			return totalCount;
		}
	}
	private static boolean isWithinDirectory(File directory, File target) throws IOException {
		String basePath = directory.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/outside from matching a base of
		// /data/out.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	public static boolean extractZipFile(File zipFile, File extractToDestination, boolean includePathInFilename, boolean shouldOverwriteFiles) {
		// True only when the full extraction succeeded with at least one entry.
		return extractZipFile(zipFile, extractToDestination, includePathInFilename, shouldOverwriteFiles, null) >0;
	}
}
