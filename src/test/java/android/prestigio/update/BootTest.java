/*
 * Checks what a BOOT_COMPLETED broadcast does with the stored update state. Each test first seeds
 * ApplicationPreferences, and sometimes the ro.product.version property. It then sends the
 * broadcast through boot() and reads back the preferences and the activities and services the
 * application asked to start. The three cases are a version that is already installed, a download
 * left running, and a download left paused.
 */
package android.prestigio.update;

import static android.prestigio.update.TestHost.alert;
import static android.prestigio.update.TestHost.app;
import static android.prestigio.update.TestHost.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.prestigio.update.activity.NewVersionInstalledActivity;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.prestigio.update.service.CheckNewVersionService;
import android.prestigio.update.service.DownloadService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** What the boot receiver does. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Rule
	public TestHost host = new TestHost();

	private static void boot() {
		// Receivers run on the main looper, so idling it delivers the broadcast before any
		// assertion reads the results.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installedVersionResetsTheUpdateAndIsAnnounced() {
		ApplicationPreferences.setOtaVersion("2.0.7");
		ApplicationPreferences.setFoundNewVersion(true);
		ApplicationPreferences.setDownloadComplete(true);
		// The stored OTA version now equals the running product version, which the test name calls
		// the installed case.
		ShadowSystemProperties.override("ro.product.version", "2.0.7");

		boot();

		// After boot, each value is back to its empty state: no found version, no finished
		// download, version "0.0" and last update "never".
		assertFalse(ApplicationPreferences.isFoundNewVersion());
		assertFalse(ApplicationPreferences.isDownloadComplete());
		assertEquals("0.0", ApplicationPreferences.getOtaVersion());
		assertEquals("never", ApplicationPreferences.getLastUpdateString());
		// The receiver queues both the announcement activity and a check service, and the two
		// queues are read independently.
		Intent notice = shadowOf(app()).getNextStartedActivity();
		assertEquals(NewVersionInstalledActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals(CheckNewVersionService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// The activity is built from the intent the receiver started, and its alert is expected to
		// name version 2.0.7.
		Robolectric.buildActivity(NewVersionInstalledActivity.class, notice).setup();
		assertEquals("Version 2.0.7 is installed.", message(alert()));
	}

	@Test
	public void unfinishedDownloadGoesOnAndNoCheckRunsMeanwhile() {
		ApplicationPreferences.setOtaVersion("2.0.7");
		ApplicationPreferences.setDownloadInProgress(true);

		boot();

		// No activity opens, and the download service is started again.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(DownloadService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// The second read finds nothing, so the download service is the only start and no check
		// service runs alongside it.
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void pausedDownloadWaitsForTheUser() {
		ApplicationPreferences.setDownloadInProgress(true);
		// Both flags are set: the download is in progress and also in pause.
		ApplicationPreferences.setDownloadInPause(true);

		boot();

		// Nothing is started, so resuming is left to the user.
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
