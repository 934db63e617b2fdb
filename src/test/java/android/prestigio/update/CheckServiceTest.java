/*
 * Covers two things: the settings screen's auto-check switch and the background service that
 * checks on its own. The switch test reads the stored preference and the service stop and start
 * requests after each click. The timing test runs the real service against the host server with
 * Robolectric's clock moved forward. It then waits in wall-clock time for the new-version
 * notification. The last test shows the service ending at once when auto-check is off.
 */
package android.prestigio.update;

import static android.prestigio.update.TestHost.app;
import static android.prestigio.update.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.prestigio.update.activity.SettingsActivity;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.prestigio.update.service.CheckNewVersionService;
import android.widget.Switch;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** The auto-check switch and the background check service. */
@RunWith(RobolectricTestRunner.class)
public class CheckServiceTest {

	/**
	 * The new-version notification is looked up under this id in the notification manager.
	 */
	private static final int NEW_VERSION_NOTIFICATION_ID = 986;

	@Rule
	public TestHost host = new TestHost();

	@Test
	public void autoCheckSwitchStoresThePreferenceAndStopsOrStartsTheService() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Switch autoCheck = activity.findViewById(R.id.swh_auto_check);

		// The switch starts on, so the first click turns auto-check off and stops the service.
		autoCheck.performClick();
		assertFalse(ApplicationPreferences.isAutoCheck());
		assertEquals(CheckNewVersionService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());

		// The second click turns it back on and asks for the service to start again.
		autoCheck.performClick();
		assertTrue(ApplicationPreferences.isAutoCheck());
		assertEquals(CheckNewVersionService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void serviceChecksAMinuteAfterItStartsAndShowsTheNewVersionNotification() throws Exception {
		host.offer(1000);
		// The device's clock: as the service's timer thread reads Robolectric's, it starts near
		// zero, not twelve hours past the last check (never).
		ShadowSystemClock.advanceBy(Duration.ofHours(13));
		ServiceController<CheckNewVersionService> service =
				Robolectric.buildService(CheckNewVersionService.class).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

		// The wait is 55 seconds of real time, just under the one-minute delay, so nothing may be
		// found yet. Up to 15 more seconds are then allowed for the notification to appear.
		Thread.sleep(55_000);
		assertFalse(ApplicationPreferences.isFoundNewVersion());
		until(15_000, () -> shadowOf(manager).getNotification(NEW_VERSION_NOTIFICATION_ID) != null);

		Notification notification = shadowOf(manager).getNotification(NEW_VERSION_NOTIFICATION_ID);
		assertEquals("A new system version is available.", shadowOf(notification).getContentText().toString());
		assertTrue(ApplicationPreferences.isFoundNewVersion());
		// The stored OTA version becomes the one the host offers, and a last-update time is
		// recorded.
		assertEquals(TestHost.VERSION, ApplicationPreferences.getOtaVersion());
		assertTrue(ApplicationPreferences.getLastUpdateTime() > 0);
		// Destroying the service at the end runs its onDestroy before the next test.
		service.destroy();
	}

	@Test
	public void serviceStopsItselfWhenAutoCheckIsOff() {
		ApplicationPreferences.setAutoCheck(false);
		ServiceController<CheckNewVersionService> service =
				Robolectric.buildService(CheckNewVersionService.class).create().startCommand(0, 1);

		// With auto-check off, the service stops itself during startCommand and starts no other
		// service.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
