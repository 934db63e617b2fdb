/*
 * Shows a reboot prompt each time the activity resumes and, when the user confirms, starts the
 * firmware update chosen by the stored reboot mode. Modes 1 to 3 and 6 hand off to
 * RebootRecoveryUtils, mode 4 passes a package file to RecoverySystem.installPackage, and mode 5
 * starts a CopyFilesAsyncTask with two folders read from preferences. With no mode set, the OTA
 * product name picks one of the same kinds of action, and a plain recovery reboot is the fallback.
 * Declining finishes the activity. An exception thrown while the update starts is only logged.
 */
package android.prestigio.update.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.RecoverySystem;
import android.prestigio.update.R;
import android.prestigio.update.UpdateApplication;
import android.prestigio.update.asynctasks.CopyFilesAsyncTask;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.prestigio.update.utils.Log;
import android.prestigio.update.utils.RebootRecoveryUtils;
import android.prestigio.update.utils.SystemPropertiesUtils;

import java.io.File;

/**
 * Asks the user to reboot and starts the firmware update in the way that fits
 * the configured reboot mode or, if none is set, the device model.
 */
public class FirmwareUpdatingActivity extends Activity implements DialogInterface, DialogInterface.OnClickListener {

	private final String TAG = "FirmwareUpdatingActivity";

	/**
	 * Holds the dialog shown by the latest onResume so that onPause can dismiss it; it stays null
	 * until the first resume.
	 */
	private AlertDialog mDialog = null;

	@Override
	protected void onResume() {
		super.onResume();
		// Built in onResume, so the prompt shows again each time the activity returns to the
		// foreground. onPause dismisses it.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// With setCancelable(false), the back key and touches outside the dialog do nothing, so
		// the prompt can only be left through one of its two buttons.
		alert.setTitle(R.string.app_name).setCancelable(false).setMessage(ApplicationPreferences.getRebootMsg())
				.setPositiveButton(R.string.btn_reboot, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Log.d(TAG, "start shutdown");
							// Each listed mode has its own branch; any other value reaches the
							// empty default below.
							ApplicationPreferences.RebootMode mode = ApplicationPreferences.getRebootMode();
							switch (mode) {
							case REBOOT_MODE_1: {
								RebootRecoveryUtils.rebootRecoveryWC();
								break;
							}
							case REBOOT_MODE_2: {
								RebootRecoveryUtils.rebootRecoverySd();
								break;
							}
							case REBOOT_MODE_3: {
								RebootRecoveryUtils.rebootRecovery();
								break;
							}
							case REBOOT_MODE_4: {
								// The package file is the stored image name inside the stored
								// reboot folder, with "/cache" and "update.zip" passed to the two
								// lookups.
								String path = ApplicationPreferences.getRebootFilePath("/cache");
								String img_file = ApplicationPreferences.getFileImgName("update.zip");
								File packageFile = new File(path,img_file);
								// installPackage is given the application context instead of the
								// activity; if it fails, the exception goes to the catch below.
								RecoverySystem.installPackage(UpdateApplication.getInstance(),  packageFile);
								break;
							}
							case REBOOT_MODE_5: {
								// Mode 5 unpacks the downloaded update.zip from the download
								// folder (s_path) into the reboot copy folder (d_path). The task
								// takes the folder to unpack into first and the package's folder
								// second, as the model branches below pass them.
								String s_path = ApplicationPreferences.getFilePathName("/mnt/sdcard");
								String d_path = ApplicationPreferences.getRebootFilePath("/mnt/extsd");
								CopyFilesAsyncTask mycopy = new CopyFilesAsyncTask(FirmwareUpdatingActivity.this);
								mycopy.execute(new String[]{d_path, s_path});
								break;
							}
							case REBOOT_MODE_6: {
								RebootRecoveryUtils.rebootRecoverySD_Media();
								break;
							}
							case REBOOT_MODE_NOT_DEFINED: {
								// The product name read from system properties selects the branch
								// when no reboot mode has been stored.
								String model = SystemPropertiesUtils.getOtaProductName();

									// The test runs the other way round from a usual lookup: each
									// literal is checked for containing the model. So "PAP5450DUO"
									// matches the comma-joined list further down, and a shorter
									// name such as "PMP5880" also matches "PMP5880D". Branches are
									// tried from top to bottom and the first match wins; a null
									// model throws and ends in the catch.
									if (("PMP5880D").contains(model)) {
										RebootRecoveryUtils.rebootRecoveryWC();
										// This break leaves the switch, so a matched model never
										// reaches the fallback recovery reboot below.
										break;
									} else if (("PMP7280C3G").contains(model)
											|| ("PMP7079D3G_QUAD").contains(model)
												|| ("PMP7280C3G_QUAD").contains(model)
												|| ("PMP5785C3G_QUAD").contains(model)
												|| ("PMP7480D3G_QUAD").contains(model)
												|| ("PMT7287C3G").contains(model)
												|| ("PMP7380D3G").contains(model)
												|| ("PAP5500DUO,PAP5450DUO,"
													+ "PAP5451DUO,PAP3400DUO,"
													+ "PAP3350DUO,PAP7600DUO").contains(model)) {
											RebootRecoveryUtils.rebootRecoverySd();
											break;
									} else if (("PAP4323,PAP5430").contains(model)) {
										RecoverySystem.installPackage(getApplicationContext(),  new File("/media", "update.zip"));
										break;
									} else if (("PAP5501").contains(model)) {
										RebootRecoveryUtils.rebootRecoverySdMedia();
										break;
									} else if (("PMP3570C,PMT3677_Wi,PMP3670B,PMP3670B-WH," +
												"PER5474BC,PER5684BC,PER5364BC," +
												"PER5574BC").contains(model)) {
										RecoverySystem.installPackage(getApplicationContext(),  new File("/cache", "update.zip"));
										break;
									} else if (("PMP5770D,PMP5580C,PMP3870C").contains(model)) {
										CopyFilesAsyncTask mycopy = new CopyFilesAsyncTask(FirmwareUpdatingActivity.this);
										// These model branches pass a single folder, while GV5850
										// and mode 5 pass two.
										mycopy.execute(new String[]{"/mnt/sdcard/external_sdcard/"});
										break;
									} else if (("PMT5677C_DUO,PMP5670C_DUO").contains(model)) {
										CopyFilesAsyncTask mycopy = new CopyFilesAsyncTask(FirmwareUpdatingActivity.this);
										mycopy.execute(new String[]{"/mnt/external_sdcard/"});
										break;
									} else if (("PMP3970B,PMP3970B_DUO").contains(model)) {
										CopyFilesAsyncTask mycopy = new CopyFilesAsyncTask(FirmwareUpdatingActivity.this);
										mycopy.execute(new String[]{"/mnt/external_sdcard/"});
										break;
									} else if (("PMP5588C,PMT5587_Wi").contains(model)) {
										CopyFilesAsyncTask mycopy = new CopyFilesAsyncTask(FirmwareUpdatingActivity.this);
										mycopy.execute(new String[]{"/storage/external_storage/sdcard1/"});
										break;
									} else if (("GV5850").contains(model)) {
										CopyFilesAsyncTask mycopy = new CopyFilesAsyncTask(FirmwareUpdatingActivity.this);
										// GV5850 passes "/cache/" first and "/mnt/extsd/" second,
										// the same order as d_path and s_path in mode 5.
										mycopy.execute(new String[]{"/cache/", "/mnt/extsd/"});
										break;
									}
								// Reached only when no model branch matched.
								RebootRecoveryUtils.rebootRecovery();
								break;
							}
							default: {
								// A mode without a case starts nothing: the dialog closes and the
								// activity stays open.
								break;
							}
							}
						} catch (Exception e) {
							// The failure is only logged, so the user gets no message and the
							// activity remains on screen without its prompt.
							Log.d(TAG, "Shutdown failed (no permissions?)");
						}
					} }).setNegativeButton(R.string.dialog_btn_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Declining ends the activity without starting any update.
							finish();
						}
					});
					// Each resume replaces the stored dialog with the newly shown one.
					mDialog = alert.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The field is not cleared, so a later pause dismisses the dialog from the latest resume
		// again.
		if (mDialog != null)
			mDialog.dismiss();
	}

	@Override
	public void cancel() {
		// Cancelling through the DialogInterface methods ends the whole activity.
		this.finish();
	}

	@Override
	public void dismiss() {
		// The isFinishing check skips a second finish when the activity is already closing.
		if (!this.isFinishing())
			this.finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The prompt's buttons use the anonymous listeners above, not this method, so it only logs
		// the button index it receives.
		Log.d(TAG, "clicked on button " + which);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() : Entered.");
	}
}
