/*
 * Reboots the device into recovery after writing a command to /cache/recovery/command. Each public
 * method chooses one command, either an --update_package path or --show_text, writes it, and then
 * calls PowerManager.reboot with the recovery reason. Recovery reads the file on boot, so the
 * write must come before the reboot.
 */
package android.prestigio.update.utils;

import android.content.Context;
import android.os.PowerManager;
import android.prestigio.update.UpdateApplication;
import android.prestigio.update.preferences.ApplicationPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class RebootRecoveryUtils {
	
	private static final File RECOVERY_DIR = new File("/cache/recovery");
	private static final File COMMAND_FILE = new File(RECOVERY_DIR, "command");
	
	public static void rebootRecoverySd() {
		writeCommandToRecoveryFile("--update_package=/sdcard/update.zip\n");
		rebootDeviceInRecoveryMode();
	}

	public static void rebootRecovery() {
		writeCommandToRecoveryFile("--show_text\n");
		rebootDeviceInRecoveryMode();
	}
	
	public static void rebootRecoveryWC() {
		writeCommandToRecoveryFile("--update_package=CACHE:/recovery/update.zip");
		rebootDeviceInRecoveryMode();
	}
	
	public static void rebootRecoverySdMedia() {
		writeCommandToRecoveryFile("--update_package=/sdcard/media/update.zip\n");
		rebootDeviceInRecoveryMode();
	}
	
	/**
	 * Uses the second preference path when /mnt/sdcard2 is available, else the first. Path and
	 * name are joined directly, so /sdcard2/ and update.zip give
	 * --update_package=/sdcard2/update.zip.
	 */
	public static void rebootRecoverySD_Media() {
		String fileName = singleLine(ApplicationPreferences.getRebootFileName("update.zip"), "update.zip");
		if (SystemPropertiesUtils.isExternalStorageAvailable("/mnt/sdcard2")) {
			writeCommandToRecoveryFile("--update_package=" + singleLine(ApplicationPreferences.getRebootFilePath2("/sdcard2/"), "/sdcard2/")
					+ fileName + "\n");
		} else {
			writeCommandToRecoveryFile("--update_package=" + singleLine(ApplicationPreferences.getRebootFilePath("/sdcard/"), "/sdcard/")
					+ fileName + "\n");
		}
		rebootDeviceInRecoveryMode();
	}

	/**
	 * Returns the fallback when the value contains a newline, carriage return or NUL, so a stored
	 * value cannot add lines to the command file; null is returned unchanged.
	 */
	private static String singleLine(String value, String defaultValue) {
		if (value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\0') >= 0)) {
			Log.d("FirmwareUpdate", "ignoring multi-line reboot file value");
			return defaultValue;
		}
		return value;
	}


	private static void writeCommandToRecoveryFile(String path) {
		RECOVERY_DIR.mkdirs();
		// Creates the directory if needed and removes any earlier command file. An IOException is
		// only logged, and the caller still goes on to reboot.
		COMMAND_FILE.delete();
		FileWriter command;
		Log.d("FirmwareUpdate", "create command file");
		try {
			command = new FileWriter(COMMAND_FILE);
			command.write(path);
			command.close();
		} catch (IOException e) {
			Log.d("FirmwareUpdate", "process error" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	private static void rebootDeviceInRecoveryMode() {
		PowerManager pm = (PowerManager) UpdateApplication.getInstance().getSystemService(Context.POWER_SERVICE);
		// PowerManager.reboot needs the REBOOT permission and does not return when the reboot
		// succeeds.
		pm.reboot("recovery");
	}
	
}
