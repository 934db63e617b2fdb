/*
 * Checks free space on a storage path before a download and formats byte counts as whole B, KB or
 * MB text.
 */
package android.prestigio.update.utils;

import android.os.StatFs;

public class MemoryUtils {

	private static final String TAG = "MemoryUtils";

	/**
	 * The cached StatFs and the path it was built for are static, so every caller shares them.
	 */
	private static StatFs statFs = null;
	private static String path = null;

	public static boolean isMemorySizeAvailable(String folder_path, long download_bytes) {
		boolean isAvailable = false;
		try {
			if (statFs == null) {
				statFs = new StatFs(folder_path);
				path = folder_path;
			}
			// A different path rebuilds the StatFs, and the same path calls restat to refresh its
			// counts. On the first call the StatFs has just been built, so it is restatted once
			// more.
			if (!folder_path.equals(path)) {
				statFs = new StatFs(folder_path);
				path = folder_path;
			} else {
				statFs.restat(folder_path);
			}
			@SuppressWarnings("deprecation")
			long availableSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
			
			Log.e(TAG, "Available space on " + folder_path + " == " + availableSpace);
			
			
			// Needs strictly more free bytes than requested; any exception, such as one for an
			// invalid path, leaves the result false.
			if (availableSpace > download_bytes) {
				isAvailable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isAvailable;
	}

	public static String formatFileSize(long size_in_bytes) {
		String result = "";

		// Integer division truncates: 1536 gives 1 KB, 3500000 gives 3 MB and 1023 gives 1023 B.
		if (size_in_bytes >= 1024) {
			if (size_in_bytes / 1024 / 1024 > 0) {
				result = size_in_bytes / 1024 / 1024 + " MB";
			} else {
				result = size_in_bytes / 1024 + " KB";
			}
		} else {
			result = size_in_bytes + " B";
		}

		return result;
	}

	public static String formatFileSizeLong(long size_in_bytes) {
		String result = "";

		// Uses the same thresholds and truncation as formatFileSize, so both return the same text
		// for any size.
		if (size_in_bytes >= 1024) {
			if (size_in_bytes / 1024 / 1024 > 0) {
				result = size_in_bytes / 1024 / 1024 + " MB";
			} else {
				result = size_in_bytes / 1024 + " KB";
			}
		} else {
			result = size_in_bytes + " B";
		}

		return result;
	}

}
