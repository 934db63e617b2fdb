/*
 * Stores the update app's state in one private SharedPreferences file through static getters and
 * setters: check and download flags, the last check time, the expected checksum and size of the
 * temporary download, the update package's URI, name, version and length, download paths and
 * reboot parameters. Each read and write goes through getInstance, which opens the file via the
 * application context, and each write goes through a typed save helper that picks apply or commit
 * by API level. CheckSum pairs a hash string with a byte size, and RebootMode maps the strings
 * kept under one key to enum constants.
 */
package android.prestigio.update.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.prestigio.update.R;
import android.prestigio.update.UpdateApplication;
import android.prestigio.update.utils.ResourceUtils;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class ApplicationPreferences {

	/**
	 * Holds a checksum string and file size as one value; the two parts are saved under separate
	 * keys and rebuilt together by getDownloadFileChecksum.
	 */
	public static class CheckSum {

		private String checkSum = "";
		private long fileSize   = 0;

		public CheckSum(String checkSum, long fileSize) {
			this.checkSum = checkSum;
			this.fileSize = fileSize;
		}

		public String getCheckSum() {
			return checkSum;
		}

		public long getFileSize() {
			return fileSize;
		}

		/**
		 * Equal only when both hash strings are non-null and equal and the sizes match; for
		 * example a hash with size 10 and the same hash with size 11 differ, and two null hashes
		 * are never equal.
		 */
		@Override
		public boolean equals(Object object) {

			boolean equal = false;

			if (object != null && object instanceof CheckSum) {
				CheckSum currCheckSum = (CheckSum) object;

				if (currCheckSum.checkSum != null && this.checkSum != null && currCheckSum.checkSum.equals(this.checkSum)) {
					if (currCheckSum.fileSize == this.fileSize) {
						equal = true;
					}
				}
			}

			return equal;
		}

		@Override
		public String toString() {
			return "CheckSum [checkSum=" + checkSum + ", fileSize=" + fileSize + "]";
		}

	}

	/**
	 * Each constant carries the string that is written under the reboot-mode key;
	 * REBOOT_MODE_NOT_DEFINED holds an empty string, which is also the getter's default.
	 */
	public static enum RebootMode {

		REBOOT_MODE_1("1"),
		REBOOT_MODE_2("2"),
		REBOOT_MODE_3("3"),
		REBOOT_MODE_4("4"),
		REBOOT_MODE_5("5"),
		REBOOT_MODE_6("6"),
		REBOOT_MODE_NOT_DEFINED("");

		public String getHttpValue() {
			return mHttpValue;
		}

		private String mHttpValue = "";

		RebootMode(String httpValue) {
			mHttpValue = httpValue;
		}

		/**
		 * Scans the constants in declaration order and returns the first whose value matches; "3"
		 * gives REBOOT_MODE_3, while "7" or null match nothing and give REBOOT_MODE_NOT_DEFINED.
		 */
		public static RebootMode getRebootModeByHttpValue(String httpValue) {

			RebootMode result = REBOOT_MODE_NOT_DEFINED;

			RebootMode[] modes = RebootMode.values();
			for (RebootMode currRebootMode : modes) {
				if (currRebootMode.mHttpValue.equals(httpValue)) {
					result = currRebootMode;
					break;
				}
			}

			return result;
		}

	}

	private static final String TAG = "ApplicationPreferences";

	/**
	 * Overwritten on every getInstance call rather than read back, so it only holds the latest
	 * wrapper.
	 */
	private static ApplicationPreferences mApplicationPreferences = null;

	private SharedPreferences mSharedPreferences;

	/**
	 * Joined to getDownloadDir by getTempDownloadFile.
	 */
	public static final String TEMP_DOWNLOAD_FILE_NAME = "tmp_update.tmp";

	/**
	 * Has the same values getDownloadFileChecksum returns for missing keys, so a cleared checksum
	 * and one never set read back alike.
	 */
	public static final CheckSum EMPTY_CHECKSUM = new CheckSum("", 0);

	/**
	 * Opened with MODE_PRIVATE, so only this app's process reads or writes the file.
	 */
	private static String prefFile = "android.prestigio.update.prestigio_ota";
	private static final String PREF_FOUND = "android.prestigio.update.found_new_version";
	private static final String PREF_AUTO = "android.prestigio.update.auto_check";
	private static final String PREF_IS_DOWNLOAD_IN_PROGRESS = "android.prestigio.update.download_process";
	
	private static final String PREF_IS_SDCARD_MOUNTED = "android.prestigio.update.is_sdcard_mounted";
	private static final String PREF_IS_DOWNLOAD_COMPLETE = "android.prestigio.update.download_complete";
	private static final String PREF_IS_DOWNLOAD_IN_PAUSE = "android.prestigio.update.download_pause";
	private static final String PREF_LAST_UPDATE_TIME_STRING = "android.prestigio.update.last_update";
	private static final String PREF_LAST_UPDATE_TIME_MILLIS = "android.prestigio.update.last_time";
	private static final String PREF_TEMP_DOWNLOAD_FILE_CHECKSUM = "android.prestigio.update.temp_download_file_checksum";
	private static final String PREF_TEMP_DOWNLOAD_FILE_SIZE_CHECKSUM = "android.prestigio.update.temp_download_file_size_checksum";
	private static final String PREF_UPDATE_LOG = "android.prestigio.update.update_log";
	private static final String PREF_OTA_URI = "android.prestigio.update.otaPackageURI";
	private static final String PREF_OTA_NAME = "android.prestigio.update.otaPackageName";
	private static final String PREF_OTA_VERSION = "android.prestigio.update.version";
	private static final String PREF_OTA_LENGTH = "android.prestigio.update.otaPackageLength";
	
	private static final String PARAM_FILE_IMG_NAME = "android.prestigio.update.param_file_img_name";
	private static final String PARAM_FILE_PATH_NAME = "android.prestigio.update.param_file_path_name";
	private static final String PARAM_IS_EXTERNAL = "android.prestigio.update.param_is_external";
	private static final String PARAM_REBOOT_FILE = "android.prestigio.update.reboot_file";
	private static final String PARAM_REBOOT_COPY_FILE  = "android.prestigio.update.reboot_cp_file";
	private static final String PARAM_REBOOT_COPY_FILE2 = "android.prestigio.update.reboot_cp_file2";
	private static final String PARAM_REBOOT_MODE = "android.prestigio.update.param_reboot_mode";
	private static final String PARAM_REBOOT_MSG = "android.prestigio.update.reboot_msg";
	private static final String PARAM_REBOOT_NOTE = "android.prestigio.update.reboot_note";
	
	/**
	 * Builds a new wrapper on each call; Android hands back the same SharedPreferences object for
	 * one file name within a process, so every wrapper sees the others' writes.
	 */
	private static synchronized ApplicationPreferences getInstance() {
		mApplicationPreferences = new ApplicationPreferences(UpdateApplication.getInstance());
		return mApplicationPreferences;
	}

	private ApplicationPreferences(Context context) {
		mSharedPreferences = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
	}

	public static boolean isFoundNewVersion() {
		return getInstance().mSharedPreferences.getBoolean(PREF_FOUND, false);
	}

	public static void setFoundNewVersion(boolean isFoundNewVersion) {
		saveBooleanPreference(PREF_FOUND, isFoundNewVersion);
	}

	/**
	 * Automatic checking counts as on until a value is stored.
	 */
	public static boolean isAutoCheck() {
		return getInstance().mSharedPreferences.getBoolean(PREF_AUTO, true);
	}

	public static void setAutoCheck(boolean isAutoCheck) {
		saveBooleanPreference(PREF_AUTO, isAutoCheck);
	}

	public static boolean isDownloadInProgress() {
		return getInstance().mSharedPreferences.getBoolean(PREF_IS_DOWNLOAD_IN_PROGRESS, false);
	}

	public static void setDownloadInProgress(boolean isDownloadInProgress) {
		saveBooleanPreference(PREF_IS_DOWNLOAD_IN_PROGRESS, isDownloadInProgress);
	}

	/**
	 * The card counts as mounted until a value is stored.
	 */
	public static boolean isSDCardMounted() {
		return getInstance().mSharedPreferences.getBoolean(PREF_IS_SDCARD_MOUNTED, true);
	}
	
	public static void setSDCardMounted(boolean isSDCardMounted) {
		saveBooleanPreference(PREF_IS_SDCARD_MOUNTED, isSDCardMounted);
	}
	
	public static boolean isDownloadComplete() {
		return getInstance().mSharedPreferences.getBoolean(PREF_IS_DOWNLOAD_COMPLETE, false);
	}

	public static void setDownloadComplete(boolean isDownloadComplete) {
		saveBooleanPreference(PREF_IS_DOWNLOAD_COMPLETE, isDownloadComplete);
	}

	public static boolean isDownloadInPause() {
		return getInstance().mSharedPreferences.getBoolean(PREF_IS_DOWNLOAD_IN_PAUSE, false);
	}

	public static void setDownloadInPause(boolean isDownloadInPause) {
		saveBooleanPreference(PREF_IS_DOWNLOAD_IN_PAUSE, isDownloadInPause);
	}

	public static void setLastUpdateString(String lastUpdate) {
		saveStringPreference(PREF_LAST_UPDATE_TIME_STRING, lastUpdate);
	}
	
	/**
	 * Falls back to the localized "never" string resource when no time has been saved.
	 */
	public static String getLastUpdateString() {
		return getInstance().mSharedPreferences.getString(PREF_LAST_UPDATE_TIME_STRING,
								UpdateApplication.getInstance().getResources().getString(R.string.never));
	}
	
	public static void setLastUpdateTime(long lastUpdateTime) {
		saveLongPreference(PREF_LAST_UPDATE_TIME_MILLIS, lastUpdateTime);
	}
	
	public static long getLastUpdateTime() {
		// Returns 0 when no time has been saved.
		return getInstance().mSharedPreferences.getLong(PREF_LAST_UPDATE_TIME_MILLIS, 0);
	}

	/**
	 * Both keys are written under the class lock that getDownloadFileChecksum also takes, so a
	 * reader in this process never pairs a new hash with an old size.
	 */
	public static synchronized void setDownloadFileChecksum(CheckSum checkSum) {
		Log.d(TAG, "setDownloadFileChecksum " + checkSum);
		saveStringPreference(PREF_TEMP_DOWNLOAD_FILE_CHECKSUM, checkSum.checkSum);
		saveLongPreference(PREF_TEMP_DOWNLOAD_FILE_SIZE_CHECKSUM, checkSum.fileSize);
	}

	public static void clearDownloadFileChecksum() {
		setDownloadFileChecksum(ApplicationPreferences.EMPTY_CHECKSUM);
	}

	public static synchronized CheckSum getDownloadFileChecksum() {
		// Missing keys give an empty hash and a size of 0.
		String strCheckSum = getInstance().mSharedPreferences.getString(PREF_TEMP_DOWNLOAD_FILE_CHECKSUM, "");
		long fileSize = getInstance().mSharedPreferences.getLong(PREF_TEMP_DOWNLOAD_FILE_SIZE_CHECKSUM, 0);
		return new CheckSum(strCheckSum, fileSize);
	}
	
	public static void setUpdateLog(String updateLog) {
		saveStringPreference(PREF_UPDATE_LOG, updateLog);
	}
	
	public static String getUpdateLog() {
		return getInstance().mSharedPreferences.getString(PREF_UPDATE_LOG, "");
	}

	public static void setOtaUri(String otaUri) {
		saveStringPreference(PREF_OTA_URI, otaUri);
	}
	
	public static String getOtaUri() {
		return getInstance().mSharedPreferences.getString(PREF_OTA_URI, "");
	}
	
	public static void setOtaName(String otaName) {
		saveStringPreference(PREF_OTA_NAME, otaName);
	}
	
	public static String getOtaName() {
		return getInstance().mSharedPreferences.getString(PREF_OTA_NAME, "");
	}

	public static void setOtaPackageLength(long otaLength) {
		saveLongPreference(PREF_OTA_LENGTH, otaLength);
	}

	public static long getOtaPackageLength() {
		return getInstance().mSharedPreferences.getLong(PREF_OTA_LENGTH, 0);
	}

	/**
	 * Writes "0.0", the same value getOtaVersion returns when the key is missing.
	 */
	public static void clearOtaVersion() {
		saveStringPreference(PREF_OTA_VERSION, "0.0");
	}
	
	public static void setOtaVersion(String otaName) {
		saveStringPreference(PREF_OTA_VERSION, otaName);
	}
	
	public static String getOtaVersion() {
		return getInstance().mSharedPreferences.getString(PREF_OTA_VERSION, "0.0");
	}
	
	public static void setFileImgName(String fileImgName) {
		saveStringPreference(PARAM_FILE_IMG_NAME, fileImgName);
	}
	
	public static String getFileImgName(String defValue) {
		return getInstance().mSharedPreferences.getString(PARAM_FILE_IMG_NAME, defValue);
	}
	
	public static void setFilePathName(String filePathName) {
		saveStringPreference(PARAM_FILE_PATH_NAME, filePathName);
	}
	
	public static String getFilePathName(String defValue) {
		return getInstance().mSharedPreferences.getString(PARAM_FILE_PATH_NAME, defValue);
	}
	
	/**
	 * Uses the stored path when it is non-empty and /mnt/sdcard otherwise; a stored "/storage/ext"
	 * gives "/storage/ext", an empty or missing one gives "/mnt/sdcard".
	 */
	public static String getDownloadDir() {
		String dir = "/mnt/sdcard";
		String download_dir = getFilePathName("");
		if (!download_dir.equals("")) dir  = download_dir;
		return dir;
	}
	
	/**
	 * Builds a new File on each call, so a change to the stored path also moves the file looked up
	 * here.
	 */
	public static File getTempDownloadFile() {
		return new File(getDownloadDir(), TEMP_DOWNLOAD_FILE_NAME);
	}
	
	public static boolean isExternal() {
		return getInstance().mSharedPreferences.getBoolean(PARAM_IS_EXTERNAL, false);
	}
	
	public static void setIsExternal(boolean isExt) {
		saveBooleanPreference(PARAM_IS_EXTERNAL, isExt);
	}
	
	public static void setRebootFileName(String rebootFile) {
		saveStringPreference(PARAM_REBOOT_FILE, rebootFile);
	}
	
	public static String getRebootFileName(String defValue) {
		return getInstance().mSharedPreferences.getString(PARAM_REBOOT_FILE, defValue);
	}
	
	public static void setRebootFilePath(String rebootCopyFile) {
		saveStringPreference(PARAM_REBOOT_COPY_FILE, rebootCopyFile);
	}
	
	public static String getRebootFilePath(String defValue) {
		return getInstance().mSharedPreferences.getString(PARAM_REBOOT_COPY_FILE, defValue);
	}
	
	public static void setRebootFilePath2(String rebootCopyFile) {
		saveStringPreference(PARAM_REBOOT_COPY_FILE2, rebootCopyFile);
	}
	
	public static String getRebootFilePath2(String defValue) {
		return getInstance().mSharedPreferences.getString(PARAM_REBOOT_COPY_FILE2, defValue);
	}
	
	/**
	 * Stores the constant's string value, so REBOOT_MODE_NOT_DEFINED stores an empty string.
	 */
	public static void setRebootMode(RebootMode rebootMode) {
		saveStringPreference(PARAM_REBOOT_MODE, rebootMode.mHttpValue);
	}
	
	/**
	 * A missing key reads as an empty string and so maps to REBOOT_MODE_NOT_DEFINED.
	 */
	public static RebootMode getRebootMode() {
		String strRebootMode = getInstance().mSharedPreferences.getString(PARAM_REBOOT_MODE, "");
		return RebootMode.getRebootModeByHttpValue(strRebootMode);
	}
	
	public static void setRebootMsg(String rebootMsg) {
		saveStringPreference(PARAM_REBOOT_MSG, rebootMsg);
	}
	
	/**
	 * A missing key uses ResourceUtils' default; if the stored or default message is null or
	 * empty, the msg_reboot_7280 string resource is returned instead.
	 */
	public static String getRebootMsg() {
		String rebootMsg = getInstance().mSharedPreferences.getString(PARAM_REBOOT_MSG, ResourceUtils.getDefaultRebootMessage());
		if (TextUtils.isEmpty(rebootMsg)) {
			rebootMsg = UpdateApplication.getInstance().getString(R.string.msg_reboot_7280);
		}
		return rebootMsg;
	}
	
	public static void setRebootNote(String rebootNote) {
		saveStringPreference(PARAM_REBOOT_NOTE, rebootNote);
	}
	
	public static String getRebootNote(String defValue) {
		return getInstance().mSharedPreferences.getString(PARAM_REBOOT_NOTE, defValue);
	}

	/**
	 * On releases newer than GINGERBREAD_MR1 apply updates memory at once and writes to disk
	 * later; older releases use commit, which writes synchronously, and its result is ignored.
	 * Each call opens its own editor, so each key is a separate write.
	 */
	private static void saveLongPreference(String key, long value) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getInstance().mSharedPreferences.edit().putLong(key, value).apply();
		} else {
			getInstance().mSharedPreferences.edit().putLong(key, value).commit();
		}
	}

	private static void saveStringPreference(String key, String value) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getInstance().mSharedPreferences.edit().putString(key, value).apply();
		} else {
			getInstance().mSharedPreferences.edit().putString(key, value).commit();
		}
	}
	
	private static void saveIntPreference(String key, int value) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getInstance().mSharedPreferences.edit().putInt(key, value).apply();
		} else {
			getInstance().mSharedPreferences.edit().putInt(key, value).commit();
		}
	}

	private static void saveBooleanPreference(String key, boolean value) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getInstance().mSharedPreferences.edit().putBoolean(key, value).apply();
		} else {
			getInstance().mSharedPreferences.edit().putBoolean(key, value).commit();
		}
	}
}
