/*
 * Exercises the download path end to end against the host server and the device's simulated
 * storage. Most tests accept the found dialog through checkAndAcceptDownload. They then hand the
 * queued service start to the host with startServices and wait for an alert or the install
 * activity. Free space, a missing SD card, a changed package and a silent server each produce an
 * alert. Pause and resume work from a part file plus a stored checksum checkpoint, which
 * partOnDisk writes to simulate an interrupted download. Stopping clears the part, the checkpoint,
 * the in-progress flag and every notification.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.prestigio.update.activity.FirmwareUpdatingActivity;
import android.prestigio.update.activity.SettingsActivity;
import android.prestigio.update.asynctasks.DownloadFileAsyncTask;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.prestigio.update.preferences.ApplicationPreferences.CheckSum;
import android.prestigio.update.service.DownloadService;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Download, pause and resume, stop. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The download notification is looked up under this id.
	 */
	private static final int DOWNLOAD_NOTIFICATION_ID = 432;

	@Rule
	public TestHost host = new TestHost();

	/**
	 * Set by checkAndAcceptDownload and replaced when a test opens a new settings screen; later
	 * view lookups use the latest one.
	 */
	private SettingsActivity activity;

	/** Checks, then presses OK in the "new version found" dialog. */
	private void checkAndAcceptDownload() throws Exception {
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Pressing the positive button of the found dialog is what asks for the download.
		press(checkNow(activity), DialogInterface.BUTTON_POSITIVE);
	}

	private File temp() {
		// While the download runs, the partial package sits on host.sdcard under
		// TEMP_DOWNLOAD_FILE_NAME.
		return new File(host.sdcard, ApplicationPreferences.TEMP_DOWNLOAD_FILE_NAME);
	}

	/** The host starts the download service; the whole package lands under its configured name. */
	private void downloadRunsToTheEnd() throws Exception {
		startServices();
		// The end of the download is detected by an activity being queued, within 10 seconds. Peek
		// leaves it in the queue for the caller to read.
		until(10_000, () -> shadowOf(app()).peekNextStartedActivity() != null);
		// The finished file, update.zip, must equal the offered package byte for byte.
		assertArrayEquals(host.pkg, Files.readAllBytes(new File(host.sdcard, "update.zip").toPath()));
	}

	private static String notificationTitle() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(DOWNLOAD_NOTIFICATION_ID);
		assertEquals(R.layout.download_notification, notification.contentView.getLayoutId());
		// The notification uses a custom RemoteViews layout, so the test inflates it into a
		// FrameLayout to read its text.
		View view = notification.contentView.apply(app(), new FrameLayout(app()));
		// Title and progress are joined with a space, giving for example "Downloading 0%".
		return ((TextView) view.findViewById(R.id.download_notification_title)).getText() + " "
				+ ((TextView) view.findViewById(R.id.download_notification_progress_text)).getText();
	}

	@Test
	public void downloadFetchesThePackageAndOpensTheInstallScreen() throws Exception {
		host.offer(300_000);
		checkAndAcceptDownload();

		// Right after accepting, the latest dialog is the download progress dialog.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Downloading 0%", notificationTitle());
		downloadRunsToTheEnd();

		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(FirmwareUpdatingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(host.sdcard + "/update.zip", next.getStringExtra("android.prestigio.update.extra.IMAGE_PATH"));
		// No part file remains once the download is complete.
		assertFalse(temp().exists());
		assertTrue(ApplicationPreferences.isDownloadComplete());
		assertFalse(ApplicationPreferences.isDownloadInProgress());
		assertEquals("complete 100%", notificationTitle());
	}

	@Test
	public void notEnoughFreeSpaceUntilTheCardHasRoom() throws Exception {
		host.offer(1000);
		// The card reports 100 blocks with none free and none available, so the space check fails.
		ShadowStatFs.registerStats(host.sdcard, 100, 0, 0);
		checkAndAcceptDownload();

		assertEquals("There is not enough free space for the update.", message(alert()));
		// No service start is requested, so the download never begins.
		assertNull(shadowOf(app()).getNextStartedService());

		press(alert(), DialogInterface.BUTTON_NEUTRAL);
		// The neutral button of the free-space alert closes the settings screen.
		assertTrue(activity.isFinishing());
		// Now all 100 blocks are free. A new settings screen's button starts the download service
		// directly, without another check.
		ShadowStatFs.registerStats(host.sdcard, 100, 100, 100);
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		activity.findViewById(R.id.btn_check_now).performClick();
		assertEquals(DownloadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void sdCardMissing() throws Exception {
		host.offer(1000);
		// Removing host.extsd is what triggers the SD card prompt.
		TestHost.delete(host.extsd);
		checkAndAcceptDownload();

		assertEquals("Please insert an SD card for the update and press OK.", message(alert()));
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void packageChangedOnTheServer() throws Exception {
		host.offer(1000);
		checkAndAcceptDownload();
		// The package is replaced after the check but before the service runs, so the download
		// meets data that differs from what was announced.
		host.replacePackage(TestHost.packageZip(2000));
		startServices();
		until(10_000, () -> alert() != null);

		assertEquals("Server error: the update package has changed. Check for updates again.", message(alert()));
		// The notification carries the same error text, still at 0%.
		assertEquals("Server error: the update package has changed. Check for updates again. 0%", notificationTitle());
		press(alert(), DialogInterface.BUTTON_NEUTRAL);
		// Confirming the alert clears the found flag and the stored package address, so a new
		// check is needed.
		assertFalse(ApplicationPreferences.isFoundNewVersion());
		assertEquals("", ApplicationPreferences.getOtaUri());
	}

	@Test
	public void serverDoesNotAnswer() throws Exception {
		host.offer(1000);
		checkAndAcceptDownload();
		// The server is stopped after the check, so only the download request goes unanswered.
		host.server.stop();
		startServices();
		until(20_000, () -> alert() != null);

		assertEquals("The server does not answer. Try again later.", message(alert()));
		assertEquals("The server does not answer. Try again later. 0%", notificationTitle());
		// A failed download leaves no update.zip behind.
		assertFalse(new File(host.sdcard, "update.zip").exists());
	}

	/** The part on disk as the download left it: the first bytes, and the checksum of the first `saved`. */
	private void partOnDisk(byte[] part, int saved) throws Exception {
		// The temp file receives the whole part, but the hash is taken only over the first saved
		// bytes, copied to a scratch file under host.root. That hash and saved together form the
		// resume checkpoint. For example, a 120000-byte part with saved = 100000 hashes bytes 0 to
		// 99999 only.
		Files.write(temp().toPath(), part);
		File first = new File(host.root, "first");
		Files.write(first.toPath(), Arrays.copyOf(part, saved));
		ApplicationPreferences.setDownloadFileChecksum(
				new CheckSum(DownloadFileAsyncTask.getFileChecksum(first), saved));
	}

	@Test
	public void pauseKeepsThePartAndDownloadResumesFromTheSavedSize() throws Exception {
		host.offer(300_000);
		checkAndAcceptDownload();
		// on disk: what was written past the last saved checksum is cut off before the download goes on
		byte[] part = Arrays.copyOf(host.pkg, 120_000);
		// The first 100000 bytes match the package and the last 20000 are filler; only the
		// matching prefix is checkpointed.
		Arrays.fill(part, 100_000, part.length, (byte) 7);
		partOnDisk(part, 100_000);
		CheckSum saved = ApplicationPreferences.getDownloadFileChecksum();

		// The neutral button of the progress dialog pauses the download.
		press((ProgressDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
		startServices();
		// Idling lets the pause reach the preferences and the notification before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ApplicationPreferences.isDownloadInPause());
		// The percent is taken from the bytes on disk, not from the checkpoint, in integer
		// division: a 300000-byte package would give 120000 * 100 / 300000 = 40.
		assertEquals("Pause " + 120_000 * 100 / host.pkg.length + "%", notificationTitle());
		// Pausing leaves both the part, filler included, and the checkpoint untouched.
		assertArrayEquals(part, Files.readAllBytes(temp().toPath()));
		assertEquals(saved, ApplicationPreferences.getDownloadFileChecksum());

		TextView button = activity.findViewById(R.id.btn_check_now);
		assertEquals("Continue download", button.getText().toString());
		// The relabelled button resumes and clears the pause flag.
		button.performClick();
		assertFalse(ApplicationPreferences.isDownloadInPause());
		// The final file must equal host.pkg, which shows the filler past the checkpoint did not
		// survive the resume.
		downloadRunsToTheEnd();
	}

	@Test
	public void partThatDoesNotMatchItsChecksumIsDroppedAndTheNextDownloadStartsOver() throws Exception {
		host.offer(300_000);
		checkAndAcceptDownload();
		byte[] part = Arrays.copyOf(host.pkg, 100_000);
		part[50_000]++;
		// The checkpoint is taken from the true first 100000 bytes. The file is then overwritten
		// with a copy that differs at byte 50000, so the stored hash no longer matches.
		partOnDisk(Arrays.copyOf(host.pkg, 100_000), 100_000);
		Files.write(temp().toPath(), part);
		startServices();
		until(10_000, () -> alert() != null);

		// A checksum mismatch shows the same package-changed message as a change on the server.
		assertEquals("Server error: the update package has changed. Check for updates again.", message(alert()));
		assertFalse(temp().exists());
		// Both the part and the checkpoint are reset, the latter to EMPTY_CHECKSUM.
		assertEquals(ApplicationPreferences.EMPTY_CHECKSUM, ApplicationPreferences.getDownloadFileChecksum());
		alert().dismiss();
		// After dismissing the alert, the same button starts over, and the download completes in
		// full.
		activity.findViewById(R.id.btn_check_now).performClick();
		downloadRunsToTheEnd();
	}

	@Test
	public void stopEndsTheServiceAndDeletesThePartAndItsChecksum() throws Exception {
		host.offer(300_000);
		checkAndAcceptDownload();
		partOnDisk(Arrays.copyOf(host.pkg, 100_000), 100_000);
		// Android stops a running service by its component; Robolectric answers stopService
		// only for an intent equal to one that it started.
		app().startService(new Intent(Intent.ACTION_SHUTDOWN, Uri.parse(""), app(), DownloadService.class));

		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The negative button of the progress dialog stops the download.
		press(progress, DialogInterface.BUTTON_NEGATIVE);

		// Stopping asks for the download service to stop and removes the part and its checkpoint.
		// It also clears the in-progress flag, relabels the button "Download" and leaves no
		// notification at all.
		assertEquals(DownloadService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(temp().exists());
		assertEquals(ApplicationPreferences.EMPTY_CHECKSUM, ApplicationPreferences.getDownloadFileChecksum());
		assertFalse(ApplicationPreferences.isDownloadInProgress());
		assertEquals("Download", ((TextView) activity.findViewById(R.id.btn_check_now)).getText().toString());
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
	}
}
