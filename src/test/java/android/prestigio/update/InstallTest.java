/*
 * Covers installing a downloaded package by the stored reboot mode. The helper reboot() opens the
 * install screen, confirms its prompt and returns the recovery command file, so modes and model
 * fallbacks can be compared one after another within a single test. Modes 4 and 5 are instead
 * checked through the recovery shadow's installed package, with reason "recovery-update". The
 * other modes leave reason "recovery". Cleanup after each test deletes the command file and only
 * those recovery folders that did not exist before.
 */
package android.prestigio.update;

import static android.prestigio.update.TestHost.alert;
import static android.prestigio.update.TestHost.app;
import static android.prestigio.update.TestHost.checkNow;
import static android.prestigio.update.TestHost.message;
import static android.prestigio.update.TestHost.press;
import static android.prestigio.update.TestHost.startServices;
import static android.prestigio.update.TestHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.prestigio.update.activity.FirmwareUpdatingActivity;
import android.prestigio.update.activity.SettingsActivity;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.prestigio.update.preferences.ApplicationPreferences.RebootMode;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import recovery.ShadowRecoverySystem;

/** Install the downloaded package by the reboot mode. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

	/** RebootRecoveryUtils writes the recovery command here, on this machine too. */
	private static final File RECOVERY = new File("/cache/recovery");
	/**
	 * These flags are recorded when the test instance is constructed, before anything is written,
	 * so cleanup removes only folders the test itself created.
	 */
	private final boolean cacheExisted = RECOVERY.getParentFile().exists();
	private final boolean recoveryExisted = RECOVERY.exists();

	@Rule
	public TestHost host = new TestHost();

	@After
	public void removeRecoveryCommand() {
		// The command file goes first, because File.delete removes a folder only when it is empty.
		new File(RECOVERY, "command").delete();
		if (!recoveryExisted) {
			RECOVERY.delete();
		}
		// The parent folder is removed after its child, and only if it was absent at the start.
		if (!cacheExisted) {
			RECOVERY.getParentFile().delete();
		}
	}

	private static List<String> reboots() {
		// Reboot reasons accumulate in this list across every reboot in one test.
		return shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).getRebootReasons();
	}

	/** Opens the reboot prompt, presses Reboot and gives the recovery command written. */
	private static String reboot(RebootMode mode) throws Exception {
		// The mode is stored before the install screen is built. No image path is passed, and the
		// command file is read back as text.
		ApplicationPreferences.setRebootMode(mode);
		Robolectric.buildActivity(FirmwareUpdatingActivity.class).setup();
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		return new String(Files.readAllBytes(new File(RECOVERY, "command").toPath()));
	}

	@Test
	public void installButtonOpensTheRebootPromptAndModeFiveUnpacksThenInstalls() throws Exception {
		host.offer(5000, "otaCfgRebootMode=5");
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		press(checkNow(activity), DialogInterface.BUTTON_POSITIVE);
		// The download runs to the end, and the install screen it opened is taken off the queue,
		// so the next started activity comes from the Install button.
		startServices();
		until(10_000, () -> shadowOf(app()).peekNextStartedActivity() != null);
		shadowOf(app()).getNextStartedActivity();

		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextView button = activity.findViewById(R.id.btn_check_now);
		// A fresh settings screen shows "Install" once the download is complete.
		assertEquals("Install", button.getText().toString());
		button.performClick();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(FirmwareUpdatingActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(host.sdcard + "/update.zip", intent.getStringExtra("android.prestigio.update.extra.IMAGE_PATH"));

		Robolectric.buildActivity(FirmwareUpdatingActivity.class, intent).setup();
		assertEquals("Restart the device now to install the update?", message(alert()));
		// Confirming the restart prompt starts the install, and the test waits up to 10 seconds
		// for the shadow to record a package.
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		until(10_000, () -> ShadowRecoverySystem.getInstalledPackage() != null);

		File unpacked = new File(host.extsd, "update.zip");
		assertEquals(unpacked, ShadowRecoverySystem.getInstalledPackage());
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(host.pkg));
		zip.getNextEntry();
		// Mode 5 unpacks the first zip entry of the package to extsd/update.zip, hands that file
		// to recovery and deletes the copy on sdcard.
		assertArrayEquals(zip.readAllBytes(), Files.readAllBytes(unpacked.toPath()));
		assertFalse(new File(host.sdcard, "update.zip").exists());
		assertEquals(List.of("recovery-update"), reboots());
	}

	@Test
	public void recoveryCommandPerRebootModeAndModel() throws Exception {
		// Modes 1 to 3 write fixed commands; only the mode 2 and mode 3 commands end with a
		// newline.
		assertEquals("--update_package=CACHE:/recovery/update.zip", reboot(RebootMode.REBOOT_MODE_1));
		assertEquals("--update_package=/sdcard/update.zip\n", reboot(RebootMode.REBOOT_MODE_2));
		assertEquals("--show_text\n", reboot(RebootMode.REBOOT_MODE_3));
		ApplicationPreferences.setRebootFilePath("/storage/sdcard1/");
		ApplicationPreferences.setRebootFileName("fw.zip");
		// Mode 6 builds the package path from the stored path followed by the stored file name.
		assertEquals("--update_package=/storage/sdcard1/fw.zip\n", reboot(RebootMode.REBOOT_MODE_6));
		// no mode from the server: by the model
		ShadowSystemProperties.override("ro.product.model", "PMP 5880D");
		// With no mode set, the model picks among the same three commands: "PMP 5880D" like mode
		// 1, "PMP7280C3G" like mode 2 and "XT1000" like mode 3.
		assertEquals("--update_package=CACHE:/recovery/update.zip", reboot(RebootMode.REBOOT_MODE_NOT_DEFINED));
		ShadowSystemProperties.override("ro.product.model", "PMP7280C3G");
		assertEquals("--update_package=/sdcard/update.zip\n", reboot(RebootMode.REBOOT_MODE_NOT_DEFINED));
		ShadowSystemProperties.override("ro.product.model", "XT1000");
		assertEquals("--show_text\n", reboot(RebootMode.REBOOT_MODE_NOT_DEFINED));
		// Seven reboots so far, each with reason "recovery".
		assertEquals(List.of("recovery", "recovery", "recovery", "recovery", "recovery", "recovery", "recovery"), reboots());
	}

	@Test
	public void modeSixRefusesAMultiLineRebootFileValue() throws Exception {
		ApplicationPreferences.setRebootFilePath("/sdcard/\n--wipe_data\n");
		ApplicationPreferences.setRebootFileName("update.zip\n--wipe_data");
		// Path and name that contain line breaks are not written into the command; the expected
		// result is the same command as mode 2's.
		assertEquals("--update_package=/sdcard/update.zip\n", reboot(RebootMode.REBOOT_MODE_6));
	}

	@Test
	public void modeFourHandsTheRebootFileToRecovery() throws Exception {
		ApplicationPreferences.setRebootFilePath(host.extsd.getPath());
		ApplicationPreferences.setFileImgName("fw.zip");
		ApplicationPreferences.setRebootMode(RebootMode.REBOOT_MODE_4);
		Robolectric.buildActivity(FirmwareUpdatingActivity.class).setup();
		press(alert(), DialogInterface.BUTTON_POSITIVE);

		// Mode 4 joins the stored reboot path with the image name, here extsd/fw.zip, and hands
		// that file to recovery with reason "recovery-update".
		assertEquals(new File(host.extsd, "fw.zip"), ShadowRecoverySystem.getInstalledPackage());
		assertEquals(List.of("recovery-update"), reboots());
	}
}
