/*
 * Shows a one-button dialog that reports the installed version, read from the EXTRA_VERSION extra
 * of the launching intent; OK finishes the activity.
 */
package android.prestigio.update.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.prestigio.update.R;

public class NewVersionInstalledActivity extends Activity {

	public static String EXTRA_VERSION = "EXTRA_VERSION";
	private String mVersion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent, which replaces the empty default.
		mVersion = intent.getStringExtra(EXTRA_VERSION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.app_name)
				.setMessage(String.format(getResources().getString(R.string.new_version_install), mVersion))
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						NewVersionInstalledActivity.this.finish();}});
		// Unlike the reboot prompt, this dialog is cancelable and is not kept in a field, so
		// nothing dismisses it on pause, and cancelling it leaves the activity open.
		alert.show();
	}
}
