/*
 * Pins down the rules the updater decides by: reboot modes read from their HTTP value, check-sum
 * equality, server headers with their defaults and URL decoding, size formatting, and the reboot
 * message and update file path for each model. The last two tests run the unpacking task on zips
 * written into the TestHost folders, then ask ShadowRecoverySystem whether a package reached
 * recovery. Model-dependent checks override ro.product.model just before each call. The TestHost
 * rule resets the static caches and folders for each test, so no test depends on another having
 * run first.
 */
package android.prestigio.update;

import static android.prestigio.update.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.prestigio.update.activity.FirmwareUpdatingActivity;
import android.prestigio.update.asynctasks.CopyFilesAsyncTask;
import android.prestigio.update.preferences.ApplicationPreferences.CheckSum;
import android.prestigio.update.preferences.ApplicationPreferences.RebootMode;
import android.prestigio.update.utils.FlashFolderUtils;
import android.prestigio.update.utils.HttpHeaderUtils;
import android.prestigio.update.utils.MemoryUtils;
import android.prestigio.update.utils.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import recovery.ShadowRecoverySystem;

/** The rules that the check, the download and the install rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Gives each test a new temporary root, empty static caches, a cleared recovery record and the
	 * default model, so the file checks below start from empty folders.
	 */
	@Rule
	public TestHost host = new TestHost();

	@Test
	public void rebootModeFromItsHttpValue() {
		assertEquals(RebootMode.REBOOT_MODE_3, RebootMode.getRebootModeByHttpValue("3"));
		// Only the exact text matches: a leading space already gives NOT_DEFINED, as do an unknown
		// number and null.
		assertEquals(RebootMode.REBOOT_MODE_NOT_DEFINED, RebootMode.getRebootModeByHttpValue(" 3"));
		assertEquals(RebootMode.REBOOT_MODE_NOT_DEFINED, RebootMode.getRebootModeByHttpValue("7"));
		assertEquals(RebootMode.REBOOT_MODE_NOT_DEFINED, RebootMode.getRebootModeByHttpValue(null));
	}

	@Test
	public void checkSumsAreEqualByTextAndSize() {
		assertEquals(new CheckSum("ab12", 10), new CheckSum("ab12", 10));
		assertNotEquals(new CheckSum("ab12", 10), new CheckSum("ab12", 11));
		assertNotEquals(new CheckSum("ab12", 10), new CheckSum("ab13", 10));
		CheckSum noText = new CheckSum(null, 0);
		// A check sum with null text is not equal even to itself, so a missing sum can never pass
		// as a match.
		assertFalse(noText.equals(noText));
		// A CheckSum never equals a plain String, even with matching empty text.
		assertFalse(new CheckSum("", 0).equals(""));
	}

	@Test
	public void headersFallBackToTheirDefaultsAndAreUrlDecoded() {
		// With no headers at all, each getter falls back to its default: no target URI, length 0,
		// the SD card image path, update.zip, external storage, reboot mode 5 and the default
		// reboot paths.
		HttpResponse none = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		assertNull(HttpHeaderUtils.getTargetURI(none));
		assertEquals(0, HttpHeaderUtils.getPackageLength(none));
		assertEquals("/mnt/sdcard/", HttpHeaderUtils.getImageFilePath(none));
		assertEquals("update.zip", HttpHeaderUtils.getImageFileName(none));
		assertTrue(HttpHeaderUtils.isExternal(none));
		assertEquals(RebootMode.REBOOT_MODE_5, HttpHeaderUtils.getRebootMode(none));
		assertEquals("/storage/external_storage/sdcard1/", HttpHeaderUtils.getRebootFilePath(none));
		assertEquals("/sdcard/update.zip", HttpHeaderUtils.getRebootFileName(none));

		HttpResponse given = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// Values arrive URL-encoded: %2F turns into a slash and + into a space, giving /mnt/ext
		// sd/.
		given.addHeader("otaCfgImageFilePath", "%2Fmnt%2Fext+sd%2F");
		// A length that is not a number gives 0, the same as a missing header, instead of failing
		// the read.
		given.addHeader("OtaPackageLength", "12x");
		given.addHeader("otaCfgIsExternal", "FALSE");
		given.addHeader("otaCfgRebootMode", "2");
		assertEquals("/mnt/ext sd/", HttpHeaderUtils.getImageFilePath(given));
		assertEquals(0, HttpHeaderUtils.getPackageLength(given));
		assertFalse(HttpHeaderUtils.isExternal(given));
		assertEquals(RebootMode.REBOOT_MODE_2, HttpHeaderUtils.getRebootMode(given));
		// "FALSE" counted as false, but "no" does not, so any other text keeps the default of
		// external storage.
		given.setHeader("otaCfgIsExternal", "no");
		assertTrue(HttpHeaderUtils.isExternal(given));
		assertEquals("bytes=100-300", HttpHeaderUtils.getRequestHeaderRange(100, 300).getValue());
	}

	@Test
	public void fileSizesInWholeBytesKilobytesOrMegabytes() {
		assertEquals("1023 B", MemoryUtils.formatFileSize(1023));
		assertEquals("1 KB", MemoryUtils.formatFileSize(1024));
		// 1048575 bytes is 1023.99 KB but shows as 1023 KB, because sizes are whole units and get
		// cut down, not rounded.
		assertEquals("1023 KB", MemoryUtils.formatFileSize(1024 * 1024 - 1));
		// 5 GiB shows as 5120 MB, so megabytes is the largest unit used.
		assertEquals("5120 MB", MemoryUtils.formatFileSize(5L * 1024 * 1024 * 1024));
	}

	/**
	 * Sets the model before asking, because the message is chosen from ro.product.model.
	 */
	private static String rebootMessage(String model) {
		ShadowSystemProperties.override("ro.product.model", model);
		return ResourceUtils.getDefaultRebootMessage();
	}

	@Test
	public void rebootMessagePerModel() {
		// The space in "PMP 5880D" and the lower case in "pmp3170b" still select their series
		// messages; a model matching no series gets the recovery mode text.
		assertEquals("Restart the device to install the update from the cache (5880 series)?", rebootMessage("PMP 5880D"));
		assertEquals("Restart the device to install the update? Keep it on the charger (3170 series).", rebootMessage("pmp3170b"));
		assertEquals("Restart the device to install the update from the SD card (3770 series)?", rebootMessage("PMP3470B"));
		assertEquals("Restart the device now to install the update?", rebootMessage("PMP7280C3G"));
		assertEquals("Restart the device in recovery mode to install the update?", rebootMessage("XT1000"));
	}

	private static String updateFile(String model) {
		ShadowSystemProperties.override("ro.product.model", model);
		return FlashFolderUtils.getUpdateFileImagePath();
	}

	@Test
	public void updateFilePathPerModel() {
		// A model matching no listed series, such as XT1000, gets the external SD path.
		assertEquals("/cache/recovery/update.zip", updateFile("PMP5880D"));
		assertEquals("/mnt/sdcard/update.zip", updateFile("PMP7280C3G"));
		assertEquals("/cache/update.zip", updateFile("PMP3570C"));
		assertEquals("/mnt/extsd/update.zip", updateFile("XT1000"));
	}

	@Test
	public void unpackingSkipsEntriesOutsideItsFolder() throws Exception {
		File download = host.folder("download");
		File target = host.folder("target");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(download, "update.zip")))) {
			// This entry would land in host.root, the parent of target, if the task unpacked it as
			// named.
			zip.putNextEntry(new ZipEntry("../outside.txt"));
			zip.write(1);
			zip.putNextEntry(new ZipEntry("update.zip"));
			zip.write(2);
		}
		FirmwareUpdatingActivity activity = Robolectric.buildActivity(FirmwareUpdatingActivity.class).setup().get();

		// Arguments go target first, then download folder, each ending in a slash.
		new CopyFilesAsyncTask(activity).execute(target + "/", download + "/");
		// Polls the main looper every 20 ms, up to 10,000 ms, until recovery has been handed a
		// package; only then are the file checks safe.
		until(10_000, () -> ShadowRecoverySystem.getInstalledPackage() != null);

		assertTrue(new File(target, "update.zip").exists());
		assertFalse(new File(host.root, "outside.txt").exists());
		// After a successful unpack the downloaded package is removed.
		assertFalse(new File(download, "update.zip").exists());
	}

	@Test
	public void unpackingThatFailsKeepsThePackageAndInstallsNothing() throws Exception {
		FirmwareUpdatingActivity activity = Robolectric.buildActivity(FirmwareUpdatingActivity.class).setup().get();
		File download = host.folder("download");
		File target = host.folder("target");
		// a package with an entry that cannot be written: its folder is a file
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(download, "update.zip")))) {
			zip.putNextEntry(new ZipEntry("update.zip"));
			zip.write(1);
			// This entry needs update.zip to be a folder, but the entry before made it a file, so
			// unpacking fails.
			zip.putNextEntry(new ZipEntry("update.zip/notes.txt"));
			zip.write(2);
		}

		CopyFilesAsyncTask task = new CopyFilesAsyncTask(activity);
		task.execute(target + "/", download + "/");
		// Waits for the task to finish instead of for an install, since none is expected.
		until(10_000, () -> task.getStatus() == AsyncTask.Status.FINISHED);
		// A failed unpack leaves the downloaded package in place, so it is still there to retry.
		assertTrue(new File(download, "update.zip").exists());
		assertNull(ShadowRecoverySystem.getInstalledPackage());
	}
}
