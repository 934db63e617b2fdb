/*
 * Opens the settings screen as a fresh activity and checks what it shows at first: the auto-check
 * switch labelled and switched on, no check made yet, and the Check now button.
 */
package android.prestigio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.prestigio.update.activity.SettingsActivity;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	@Test
	public void launcherOpensTheSettingsScreen() {
		// setup() takes the activity through create, start and resume, so its views are inflated
		// before the lookups.
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		Switch autoCheck = activity.findViewById(R.id.swh_auto_check);
		assertEquals("Check for updates automatically", autoCheck.getText().toString());
		// Automatic checking is on when no setting has been saved yet.
		assertTrue(autoCheck.isChecked());
		assertEquals("Last check: never", ((TextView) activity.findViewById(R.id.tvLastCheck)).getText().toString());
		assertEquals("Check now", ((Button) activity.findViewById(R.id.btn_check_now)).getText().toString());
	}
}
