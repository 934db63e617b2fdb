/*
 * Drives the settings screen's check-now path against the host's update server and asserts what
 * the user sees. In the found case that is the dialog with its three message fields and the
 * updated screen, plus the preferences derived from the server's config lines. The other cases
 * cover a server that offers the installed version, a server that has been stopped, and no active
 * network. Each of those is expected to leave isFoundNewVersion false where it is checked.
 */
package android.prestigio.update;

import static android.prestigio.update.TestHost.app;
import static android.prestigio.update.TestHost.checkNow;
import static android.prestigio.update.TestHost.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.prestigio.update.activity.SettingsActivity;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** "Check now" asks the update server and shows what it found. */
@RunWith(RobolectricTestRunner.class)
public class CheckNowTest {

	@Rule
	public TestHost host = new TestHost();

	@Test
	public void newVersionFoundShowsVersionSizeNoteAndChangeLog() throws Exception {
		// The extra strings are config lines handed to the server; the test later expects the note
		// in message2 and reboot mode 4 stored.
		host.offer(1000, "otaCfgRebootNote=Keep it charged", "otaCfgRebootMode=4");
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		AlertDialog dialog = checkNow(activity);

		// With host.offer(1000) the dialog shows "1 KB" and adds a mobile-data warning; the
		// screen's own new_version label below carries the same line without the warning.
		assertEquals("New version 2.0.7 found (1 KB). You are on mobile data, charges may apply.",
				text(dialog, R.id.message1));
		assertEquals("Keep it charged", text(dialog, R.id.message2));
		assertEquals("Version 2.0.7\n- Faster start", text(dialog, R.id.message3));
		assertEquals("New version 2.0.7 found (1 KB).",
				((TextView) activity.findViewById(R.id.new_version)).getText().toString());
		assertEquals("Download", ((TextView) activity.findViewById(R.id.btn_check_now)).getText().toString());
		// Only the "Last check: " prefix is asserted; the rest of the text is not.
		assertTrue(((TextView) activity.findViewById(R.id.tvLastCheck)).getText().toString().startsWith("Last check: "));
		assertEquals(ApplicationPreferences.RebootMode.REBOOT_MODE_4, ApplicationPreferences.getRebootMode());
		// The package address is plain http to the server's host and port, followed by
		// /OTA/package/<model>/firmware.zip.
		assertEquals("http://127.0.0.1:" + host.server.getPort() + "/OTA/package/" + TestHost.MODEL + "/firmware.zip",
				ApplicationPreferences.getOtaUri());
	}

	@Test
	public void serverOffersTheInstalledVersion() throws Exception {
		host.offer(1000);
		// Making the device report TestHost.VERSION is what turns the offer into "no new version".
		ShadowSystemProperties.override("ro.product.version", TestHost.VERSION);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		assertEquals("No new version is available.", message(checkNow(activity)));
		assertFalse(ApplicationPreferences.isFoundNewVersion());
	}

	@Test
	public void serverThatDoesNotAnswerIsNoConnection() throws Exception {
		host.offer(1000);
		// The server is stopped before the check, and an unanswered request is expected to show
		// the same "No connection" title as a missing network.
		host.server.stop();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		assertEquals("No connection", shadowOf(checkNow(activity)).getTitle().toString());
	}

	@Test
	public void noConnection() throws Exception {
		host.offer(1000);
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how ConnectivityManager reports no connection at all.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		AlertDialog dialog = checkNow(activity);

		assertEquals("No connection", shadowOf(dialog).getTitle().toString());
		assertEquals("There is no Internet connection. Connect to a network and try again.", message(dialog));
		assertFalse(ApplicationPreferences.isFoundNewVersion());
	}

	/**
	 * Reads the text of a view in the dialog by id; a missing view or one that is not a TextView
	 * throws instead of returning.
	 */
	static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
