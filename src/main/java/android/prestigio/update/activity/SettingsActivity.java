/*
 * Shows over-the-air update status and drives the check, download and install flow from one
 * settings screen. onResume reads the persisted update state from ApplicationPreferences and uses
 * it to pick the main button's label and click action: check the server, download, continue a
 * download, or install. Downloads run in DownloadService, which reports back through the static
 * send* methods. Those methods post to a static Handler that exists only while an instance of this
 * activity is alive, and the handler turns each message code into dialog changes on the main
 * thread. Dialogs are the managed kind: onCreateDialog builds each id once, and removeDialog
 * forces it to be rebuilt on the next showDialog.
 */
package android.prestigio.update.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.prestigio.update.R;
import android.prestigio.update.UpdateApplication;
import android.prestigio.update.asynctasks.CheckServerAsyncTask;
import android.prestigio.update.asynctasks.DownloadProgress;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.prestigio.update.service.CheckNewVersionService;
import android.prestigio.update.service.DownloadService;
import android.prestigio.update.utils.DateTimeUtils;
import android.prestigio.update.utils.FlashFolderUtils;
import android.prestigio.update.utils.HttpConnectionUtils;
import android.prestigio.update.utils.Log;
import android.prestigio.update.utils.MemoryUtils;
import android.prestigio.update.utils.NotificationUtils;
import android.prestigio.update.utils.SystemPropertiesUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public class SettingsActivity extends Activity {

	/**
	 * Ids for showDialog and onCreateDialog. Ids 1 to 3 are public, and removeAllDialogs clears
	 * every id here except DIALOG_ID_DOWNLOAD_PROGRESS.
	 */
	public static final int DIALOG_ID_NO_CONNECT = 1;
	public static final int DIALOG_ID_NOT_AVAILABLE = 2;
	public static final int DIALOG_ID_NEW_VERSION_FOUND = 3;
	private static final int DIALOG_ID_DOWNLOAD_PROGRESS = 5;
	private static final int DIALOG_ID_SERVER_ERROR = 6;
	private static final int DIALOG_ID_SERVER_TIMEOUT = 7;
	private static final int DIALOG_ID_PLEASE_MOUNT_SD_CARD = 8;
	private static final int DIALOG_ID_FREE_SPACE = 9;
	/**
	 * Static so the static send* methods can reach the live screen. onCreate replaces it, and
	 * onPause sets it to null when finishing, so messages sent with no screen open are dropped.
	 */
	private static Handler mHandler = null;
	/**
	 * Codes carried in Message.arg1. Negative values are errors, 0 to 99 are download percentages,
	 * and 100 means the download is done. A progress message at exactly 100 percent therefore
	 * takes the download-done branch in the handler.
	 */
	private static final int HANDLER_CONSTANT_SERVER_ERROR = -3;
	private static final int HANDLER_CONSTANT_SERVER_TIMEOUT = -4;
	private static final int HANDLER_CONSTANT_FREE_SPACE = -5;
	private static final int HANDLER_CONSTANT_DOWNLOAD_DONE = 100;
	private static final String TAG = "Settings";
	/**
	 * Set by the handler when it closes the progress dialog for a final or paused state. onResume
	 * reads it once and then clears it.
	 */
	private static boolean isDownloadErrorOccured = false;
	private ProgressDialog mProgressDialog = null;
	private Switch mSwitchAutoCheckUpdates = null;
	/**
	 * Package size in bytes used for the free-space checks. It stays 0 until onResume or the
	 * new-version dialog loads it from preferences.
	 */
	private long mDownloadSize = 0;
	/**
	 * Kept across configuration changes through onRetainNonConfigurationInstance, so a rotation
	 * doesn't lose a running server check.
	 */
	private CheckServerAsyncTask mCheckServerAsyncTask = null;

	private TextView mTextViewVersion;

	private TextView mTextViewChangeLog;

	private TextView mTextViewLastCheck;

	private TextView mTextViewRebootNote;

	private Button mButtonCheckNow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		// The progress dialog is built here, before any handler message can ask to show or update
		// it.
		initProgressDialog();

		mSwitchAutoCheckUpdates = (Switch) findViewById(R.id.swh_auto_check);
		mButtonCheckNow = (Button) findViewById(R.id.btn_check_now);

		// The switch starts from the stored preference. The listener is attached after setChecked,
		// so this first set doesn't start or stop the service.
		boolean check = ApplicationPreferences.isAutoCheck();
		mSwitchAutoCheckUpdates.setChecked(check);

		mSwitchAutoCheckUpdates
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// The new choice is stored before the service is started or stopped, so
						// whatever runs next sees the same value the user chose.
						ApplicationPreferences.setAutoCheck(isChecked);

						if (isChecked) {
							Intent setIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(""), getApplicationContext(),
									CheckNewVersionService.class);
							startService(setIntent);
						} else {
							Intent stopIntent = new Intent(
									Intent.ACTION_SHUTDOWN, Uri.parse(""),
									getApplicationContext(),
									CheckNewVersionService.class);
							stopService(stopIntent);
						}

					}
				});

		mTextViewLastCheck = (TextView) findViewById(R.id.tvLastCheck);

		mTextViewChangeLog = (TextView) findViewById(R.id.change_log);
		mTextViewRebootNote = (TextView) findViewById(R.id.reboot_note);
		mTextViewVersion = (TextView) findViewById(R.id.new_version);

		// Picks up a check task kept across a rotation. It is reattached to this instance, and if
		// still running its onPreExecute is called again so it can set up against the new screen.
		mCheckServerAsyncTask = (CheckServerAsyncTask) getLastNonConfigurationInstance();
		if (mCheckServerAsyncTask != null) {
			mCheckServerAsyncTask.attach(this);
			if (mCheckServerAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
				mCheckServerAsyncTask.onPreExecute();
			}
		}

		// Placed last so that handler messages only arrive once every view field above is set.
		initHandler();
	}

	/**
	 * Saves an in-progress AsyncTask during a configuration change.
	 */
	@Override
	@Deprecated
	public Object onRetainNonConfigurationInstance() {
		// Detaches the running task from the old instance and hands it to the next one; onCreate
		// reattaches it.
		if (mCheckServerAsyncTask != null) {
			mCheckServerAsyncTask.detach();
			return mCheckServerAsyncTask;
		} else {
			return super.onRetainNonConfigurationInstance();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only a real finish drops the handler. On a rotation the next onCreate simply replaces
		// it.
		if (isFinishing()) {
			mHandler = null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// A download that is running and not paused keeps its progress dialog unless the handler
		// has flagged a final state since then. In every other state the progress dialog is
		// removed outright.
		if (!ApplicationPreferences.isDownloadInPause()
				&& ApplicationPreferences.isDownloadInProgress()) {
			if (isDownloadErrorOccured == true) {
				removeProgressDialog();

				isDownloadErrorOccured = false;
			}
		} else {
			removeProgressDialog();
		}

		boolean isDownloadInProgress = ApplicationPreferences
				.isDownloadInProgress();
		boolean isDownloadComplete = ApplicationPreferences
				.isDownloadComplete();
		boolean isDownloadInPause = ApplicationPreferences.isDownloadInPause();

		Log.d(TAG, "onResume isDownloadInProgress "
				+ isDownloadInProgress);
		Log.d(TAG, "onResume isDownloadComplete " + isDownloadComplete);
		Log.d(TAG, "onResume isDownloadInPause " + isDownloadInPause);

		// Branches on whether a new version is known. If so, the labels show it and the button
		// starts or continues the download. If not, the button runs a fresh server check.
		if (ApplicationPreferences.isFoundNewVersion()) {
			// Loaded before getDownloadSizeLabel and the later free-space check so both use the
			// current package length.
			mDownloadSize = ApplicationPreferences.getOtaPackageLength();

			mTextViewVersion.setText(String.format(
					getString(R.string.new_version_found),
					ApplicationPreferences.getOtaVersion(),
					getDownloadSizeLabel()));

			mTextViewRebootNote.setText(ApplicationPreferences.getRebootNote(""));

			mTextViewChangeLog.setText(ApplicationPreferences.getUpdateLog());

			mButtonCheckNow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					checkInternetAndExternalStorageBeforeDownload();
				}
			});

			if (isDownloadInProgress) {

				mButtonCheckNow.setText(R.string.btn_ctn_download);

				// An active, unpaused, unfinished download needs the SD card. Without it the
				// screen shows a toast and closes; the return skips the rest of onResume.
				if (!isDownloadInPause && !isDownloadComplete) {
					if (!ApplicationPreferences.isSDCardMounted()) {
						Toast.makeText(this,
								"Please mount SD Card before continue",
								Toast.LENGTH_LONG).show();
						finish();
						return;
					}
				}
			} else {
				mButtonCheckNow.setText(R.string.btn_download);
			}

			// For a completed download the connection and timeout dialogs are cleared. The button
			// becomes Install only when FlashFolderUtils finds the update file; otherwise it keeps
			// the download action set above.
			if (isDownloadComplete == true) {
				removeDialog(DIALOG_ID_NO_CONNECT);
				removeDialog(DIALOG_ID_SERVER_TIMEOUT);

				if (FlashFolderUtils.isUpdateFileExists()) {
					mButtonCheckNow.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String img_name = ApplicationPreferences.getFileImgName("");
							String img_path = ApplicationPreferences.getFilePathName("");

							// If either stored name is empty, a media-mounted broadcast for the
							// card path is sent instead of starting the install, and the user has
							// to press again.
							if ((img_name.equals("") || img_path.equals(""))) {
								Intent in = new Intent(
										Intent.ACTION_MEDIA_MOUNTED,
										Uri.parse("file:///mnt/sdcard"));
								sendBroadcast(in);
								return;
							}

							// Path and name are joined as they are, with no separator added, so
							// the stored path must already end with one.
							String update_file = img_path + img_name;

							Intent intent = new Intent();
							intent.setClass(SettingsActivity.this,
									FirmwareUpdatingActivity.class);
							intent.putExtra(
									"android.prestigio.update.extra.IMAGE_PATH",
									update_file);
							// NEW_TASK is set because the activity is started from the application
							// context rather than from this activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getApplicationContext().startActivity(intent);
						}
					});

					mTextViewRebootNote.setText(ApplicationPreferences.getRebootNote(""));
					mTextViewChangeLog.setText(ApplicationPreferences.getUpdateLog());

					mButtonCheckNow.setText(R.string.btn_install);

					// The complete flag is written again here after the file has been confirmed to
					// exist.
					ApplicationPreferences.setDownloadComplete(true);

					removeDialog(DIALOG_ID_DOWNLOAD_PROGRESS);
				}
			}
		} else {
			mButtonCheckNow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Cancels any earlier check before starting a new one, so only one task is
					// ever held in the field.
					if (mCheckServerAsyncTask != null) {
						mCheckServerAsyncTask.cancel(true);
					}
					mCheckServerAsyncTask = new CheckServerAsyncTask(SettingsActivity.this);
					mCheckServerAsyncTask.execute();

					// The time of this press is stored as the last check, whatever the server
					// result turns out to be.
					Date now = Calendar.getInstance().getTime();
					String strDate = DateTimeUtils.SIMPLE_DATE_FORMAT.format(now);
					mTextViewLastCheck.setText(getString(R.string.last_check)
							+ " " + strDate);
					ApplicationPreferences.setLastUpdateString(strDate);
				}
			});

		}

		// Runs on every path through onResume, so the label always shows the stored check time.
		String lastUpdate = ApplicationPreferences.getLastUpdateString();
		mTextViewLastCheck.setText(getString(R.string.last_check) + " "
				+ lastUpdate);
	}

	/**
	 * Returns the stored update state to "no version found". Flags, change log, OTA address, name,
	 * length and version are all cleared. The server-error dialog calls it before finishing.
	 */
	private void resetParams() {
		ApplicationPreferences.setFoundNewVersion(false);
		ApplicationPreferences.setDownloadInProgress(false);
		ApplicationPreferences.setDownloadComplete(false);
		ApplicationPreferences.setDownloadInPause(false);

		ApplicationPreferences.setUpdateLog("");

		ApplicationPreferences.setOtaUri("");
		ApplicationPreferences.setOtaName("");
		ApplicationPreferences.setOtaPackageLength(0);
		ApplicationPreferences.clearOtaVersion();

	}

	/**
	 * Called only when an id has no cached dialog. The view changes made in some cases below
	 * therefore happen once per creation, not on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_NO_CONNECT:

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.no_connect)
					.setMessage(R.string.no_connect_info)
					.setPositiveButton(R.string.dlg_btn_settings,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Both buttons stop the download service first. The positive
									// button then opens the Wi-Fi picker of the system settings
									// app.
									DownloadService.stopDownloadService();

									Intent intent = new Intent();
									intent.setComponent(new ComponentName(
											"com.android.settings",
											"com.android.settings.wifi.WifiPickerActivity"));
									intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.dlg_btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									DownloadService.stopDownloadService();
								}
							}).create();

			break;
		case DIALOG_ID_NOT_AVAILABLE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setCancelable(false)
					.setMessage(R.string.no_new_version)
					.setNeutralButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// With the dialog not cancelable, OK is the only way out, and
									// it closes the screen.
									finish();
								}
							}).create();

			break;
		case DIALOG_ID_NEW_VERSION_FOUND:
			// Besides building the dialog, this case fills the main screen with the version data
			// and turns the button into Download, the same as onResume does for a known version.
			mDownloadSize = ApplicationPreferences.getOtaPackageLength();

			mTextViewVersion.setText(String.format(
					getString(R.string.new_version_found),
					ApplicationPreferences.getOtaVersion(),
					getDownloadSizeLabel()));

			mTextViewRebootNote.setText(ApplicationPreferences.getRebootNote(""));

			mTextViewChangeLog.setText(ApplicationPreferences.getUpdateLog());

			mButtonCheckNow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					checkInternetAndExternalStorageBeforeDownload();
				}
			});

			mButtonCheckNow.setText(R.string.btn_download);

			View textEntryView = getLayoutInflater().inflate(
					R.layout.update_dialog_layout, null);

			TextView textView1 = (TextView) textEntryView
					.findViewById(R.id.message1);
			TextView textView2 = (TextView) textEntryView
					.findViewById(R.id.message2);
			TextView textView3 = (TextView) textEntryView
					.findViewById(R.id.message3);

			// The mobile-data wording is chosen when HttpConnectionUtils reports that no free
			// connection is active.
			textView1.setText(String.format(
					getString(HttpConnectionUtils.isFreeInternetConnected() ? R.string.new_version_found
							: R.string.new_version_found_mobi),
					ApplicationPreferences.getOtaVersion(),
					getDownloadSizeLabel()));
			textView2.setText(ApplicationPreferences.getRebootNote(""));
			textView3.setText(ApplicationPreferences.getUpdateLog());

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setCancelable(false)
					.setView(textEntryView)
					.setPositiveButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									checkInternetAndExternalStorageBeforeDownload();
								}
							}).setNegativeButton(R.string.dialog_btn_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
								}
							}).create();

			break;
		case DIALOG_ID_DOWNLOAD_PROGRESS:

			// Works out the progress from the partial file and posts it through the handler, so
			// the progress dialog opens showing the current state. For example, 30 MB downloaded
			// of 120 MB gives (30 * 100) / 120 = 25 percent. The cached mProgressDialog is
			// returned rather than a new one.
			long currentFileSize = ApplicationPreferences.getTempDownloadFile().length();

			long contentLength = ApplicationPreferences.getOtaPackageLength();
			int percentage = (int) (currentFileSize * 100 / contentLength);

			DownloadProgress progress = new DownloadProgress();
			progress.percentage = percentage;
			progress.readBytes = currentFileSize;
			progress.allBytes = contentLength;

			sendDownloadProgressMessage(progress);

			dialog = mProgressDialog;
			break;
		case DIALOG_ID_SERVER_ERROR:

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setCancelable(false)
					.setMessage(R.string.msg_server_error)
					.setNeutralButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A server error ends the whole attempt: the service is
									// stopped, the stored state is reset and the screen closes.
									DownloadService.stopDownloadService();

									resetParams();

									finish();
								}
							}).create();

			break;
		case DIALOG_ID_SERVER_TIMEOUT:

			dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(R.string.msg_server_timeout)
					.setNeutralButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A timeout stops the service but keeps the stored state, so
									// the download can be started again later.
									DownloadService.stopDownloadService();

								}
							}).create();

			break;
		case DIALOG_ID_PLEASE_MOUNT_SD_CARD:

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.sd_card_msg)
					.setPositiveButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Storage is checked again when OK is pressed. With external
									// storage this uses the stored reboot file path; otherwise it
									// uses the older check. If storage is still missing, nothing
									// happens beyond the dialog closing.
									boolean isSDCardExists = false;
									if (ApplicationPreferences.isExternal()) {
										String tempPath = ApplicationPreferences.getRebootFilePath("");
										isSDCardExists = SystemPropertiesUtils.isExternalStorageAvailable(tempPath);
									} else {
										isSDCardExists = SystemPropertiesUtils.isExternalStorageAvailableOldWay();
									}
									if (isSDCardExists) {
										// Same start sequence as
										// checkInternetAndExternalStorageBeforeDownload, without
										// the notification step.
										if (MemoryUtils
												.isMemorySizeAvailable(
														ApplicationPreferences.getDownloadDir(),
														mDownloadSize)) {

											DownloadService
													.startDownloadService();

											showDialog(DIALOG_ID_DOWNLOAD_PROGRESS);

											mButtonCheckNow
													.setText(R.string.btn_ctn_download);

											ApplicationPreferences.setDownloadInPause(false);
										} else {
											showDialog(DIALOG_ID_FREE_SPACE);
										}
									}
								}
							})
					.setNegativeButton(R.string.dialog_btn_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();

			break;
		case DIALOG_ID_FREE_SPACE:

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.no_free_space)
					.setNeutralButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();

			break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismisses the check task's own progress dialog so it doesn't outlive this window. Any
		// error from that dialog is only printed.
		if (mCheckServerAsyncTask != null) {
			try {
				if (mCheckServerAsyncTask.mProgressDialog != null
						&& mCheckServerAsyncTask.mProgressDialog.isShowing()) {
					mCheckServerAsyncTask.mProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Formats the stored package length for the version text and the download dialogs.
	 */
	private String getDownloadSizeLabel() {

		return MemoryUtils.formatFileSize(ApplicationPreferences.getOtaPackageLength());
	}

	/**
	 * Runs the checks before a download starts, in this order: network, external storage, a
	 * storage rule for particular product names, then free space in the download directory. Only
	 * if every check passes does the download start, with a notification at the current
	 * percentage, the progress dialog and the Continue label.
	 */
	private void checkInternetAndExternalStorageBeforeDownload() {
		if (!HttpConnectionUtils.isInternetConnected()) {
			showDialog(DIALOG_ID_NO_CONNECT);
		} else {
			// A product name found inside the single-model string calls for the SD card check. A
			// product name found inside the longer list always gets the mount dialog, so those
			// devices never reach the free-space branch here. The match uses String.contains on
			// the listed text.
			String model = SystemPropertiesUtils.getOtaProductName();

			if (ApplicationPreferences.isExternal()
					&& !SystemPropertiesUtils.isExternalStorageAvailable(ApplicationPreferences.getRebootFilePath(""))) {
				showDialog(DIALOG_ID_PLEASE_MOUNT_SD_CARD);
			} else if ("PAP3350DUO".contains(model) && !SystemPropertiesUtils.isSDCardExists()) {
				showDialog(DIALOG_ID_PLEASE_MOUNT_SD_CARD);
			} else if (("PMP3270B,GV5850,PMP3470B,PMP3770B,PMT5677C_DUO,PMP5670C_DUO,PMP5770D,"
				+ "PMP3870C,PMP5580C,PMT5587_Wi,PMP5588C,"
				+ "PMP3970B,PMP3970B_DUO,PAP7600DUO")
				.contains(model)) {
				showDialog(DIALOG_ID_PLEASE_MOUNT_SD_CARD);
			} else if (MemoryUtils.isMemorySizeAvailable(
					ApplicationPreferences.getDownloadDir(), mDownloadSize)) {
				NotificationUtils notificationUtils = new NotificationUtils();

				long currentFileSize = ApplicationPreferences.getTempDownloadFile().length();
				long contentLength = ApplicationPreferences.getOtaPackageLength();
				// Progress before resuming. For example, 50 MB already in the temp file of a 200
				// MB package gives 25 percent for the notification.
				int percentage = (int) (currentFileSize * 100 / contentLength);

				notificationUtils.cancelAllNotifications(); // ignore possible
															// old notification
				notificationUtils.displayNotificationMessage(
						UpdateApplication.getInstance().getString(
								R.string.download_process), percentage);
				DownloadService.startDownloadService();

				showDialog(DIALOG_ID_DOWNLOAD_PROGRESS);

				mButtonCheckNow.setText(R.string.btn_ctn_download);

				ApplicationPreferences.setDownloadInPause(false);
			} else {
				showDialog(DIALOG_ID_FREE_SPACE);
			}
		}
	}

	private void initHandler() {
		// Created on the main thread in onCreate, so it uses that thread's looper, and
		// runOnUiThread runs the body straight away.
		mHandler = new Handler() {

			@Override
			public void handleMessage(final Message message) {
				final int progress = message.arg1;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						DownloadProgress downloadProgress = null;
						if (message.obj != null) {
							downloadProgress = (DownloadProgress) message.obj;
						}

						// Every message first clears all the non-progress dialogs, so only the
						// dialog chosen below stays on screen.
						removeAllDialogs();

						// Error codes, completion at 100, and the paused or complete states all
						// close the progress dialog. They also set the flag that lets the next
						// onResume remove it as well.
						if (progress < 0 || progress == 100
								|| ApplicationPreferences.isDownloadInPause()
								|| ApplicationPreferences.isDownloadComplete()) {
							isDownloadErrorOccured = true;

							removeProgressDialog();
						}

						switch (progress) {
						case HANDLER_CONSTANT_FREE_SPACE:
							Log.d(TAG, "HANDLER_CONSTANT_FREE_SPACE");
							// The free-space dialog is shown only while a download is still marked
							// as in progress.
							if (ApplicationPreferences.isDownloadInProgress()) {
								Log.d(TAG, "isDownloadInProgress");
								showDialog(DIALOG_ID_FREE_SPACE);
							}

							break;
						case HANDLER_CONSTANT_SERVER_ERROR:
							Log.d(TAG, "HANDLER_CONSTANT_SERVER_ERROR");
							showDialog(DIALOG_ID_SERVER_ERROR);

							break;
						case HANDLER_CONSTANT_SERVER_TIMEOUT:
							Log.d(TAG, "HANDLER_CONSTANT_SERVER_TIMEOUT");
							showDialog(DIALOG_ID_SERVER_TIMEOUT);

							break;
						case HANDLER_CONSTANT_DOWNLOAD_DONE:
							Log.d(TAG, "HANDLER_CONSTANT_DOWNLOAD_DONE");

							// The state is marked complete before recreate, so the new instance's
							// onResume finds the file and offers Install.
							ApplicationPreferences.setDownloadComplete(true);
							ApplicationPreferences.setDownloadInProgress(false);

							recreate();

							break;
						default:

							// Plain progress values update the dialog only while a download runs
							// unpaused, and the dialog is reopened if it was closed.
							// downloadProgress comes from message.obj, which
							// sendDownloadProgressMessage always sets.
							if (ApplicationPreferences.isDownloadInProgress() && !ApplicationPreferences.isDownloadInPause()) {

								if (!mProgressDialog.isShowing()) {
									showDialog(DIALOG_ID_DOWNLOAD_PROGRESS);
									showDialog(DIALOG_ID_DOWNLOAD_PROGRESS);
								}

								mProgressDialog
										.setProgress(downloadProgress.percentage);
								mProgressDialog.setTitle(getString(R.string.download_process)
										+ " ("
										+ MemoryUtils.formatFileSizeLong(downloadProgress.readBytes)
										+ "/"
										+ MemoryUtils.formatFileSize(downloadProgress.allBytes)
										+ ")");
							}

							break;
						}
					}
				});

			}
		};

	}

	/**
	 * Removal, not dismissal, so the next showDialog goes through onCreateDialog again and
	 * recomputes progress from the temp file.
	 */
	private void removeProgressDialog() {
		Log.d(TAG, "removeProgressDialog");

		removeDialog(DIALOG_ID_DOWNLOAD_PROGRESS);
	}

	private void removeAllDialogs() {
		Log.d(TAG, "removeAllDialogs");

		removeDialog(DIALOG_ID_NO_CONNECT);
		removeDialog(DIALOG_ID_NOT_AVAILABLE);
		removeDialog(DIALOG_ID_NEW_VERSION_FOUND);
		removeDialog(DIALOG_ID_SERVER_ERROR);
		removeDialog(DIALOG_ID_SERVER_TIMEOUT);
		removeDialog(DIALOG_ID_PLEASE_MOUNT_SD_CARD);
		removeDialog(DIALOG_ID_FREE_SPACE);
	}

	/**
	 * The static senders below wrap a code in a new Message. When no screen is registered they do
	 * nothing.
	 */
	public static void sendServerTimeoutMessage() {
		Message message = new Message();
		message.arg1 = HANDLER_CONSTANT_SERVER_TIMEOUT;

		if (mHandler != null) {
			mHandler.sendMessage(message);
		}
	}

	public static void sendFreeSpaceMessage() {
		Message message = new Message();
		message.arg1 = HANDLER_CONSTANT_FREE_SPACE;

		if (mHandler != null) {
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Sends the same free-space code as sendFreeSpaceMessage.
	 */
	public static void sendShow() {
		Message message = new Message();
		message.arg1 = HANDLER_CONSTANT_FREE_SPACE;

		if (mHandler != null) {
			mHandler.sendMessage(message);
		}

	}

	public static void sendServerErrorMessage() {
		Message message = new Message();
		message.arg1 = HANDLER_CONSTANT_SERVER_ERROR;
		if (mHandler != null) {
			mHandler.sendMessage(message);
		}

	}

	/**
	 * The percentage goes in arg1, so the handler can pick its branch, and the whole object goes
	 * in obj for the title text.
	 */
	public static void sendDownloadProgressMessage(DownloadProgress progress) {
		Log.d(TAG, "sendDownloadProgressMessage " + progress);

		Message message = new Message();
		message.arg1 = progress.percentage;
		message.obj = progress;

		if (mHandler != null) {
			mHandler.sendMessage(message);
		}

	}

	/**
	 * Builds the one progress dialog used for the whole life of this instance. Its title and bar
	 * start from the partial file. A missing file counts as 0 bytes, and a package length of 0
	 * leaves the bar at 0 percent. Both buttons close the dialog when pressed.
	 */
	private void initProgressDialog() {

		final NotificationUtils notificationUtils = new NotificationUtils();

		long currentFileSize = 0;

		if (ApplicationPreferences.getTempDownloadFile().exists())
			currentFileSize = ApplicationPreferences.getTempDownloadFile().length();

		long contentLength = ApplicationPreferences.getOtaPackageLength();

		int percentage = 0;
		if (contentLength > 0) {
			percentage = (int) (currentFileSize * 100 / contentLength);
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle(getString(R.string.download_process) + " ("
				+ MemoryUtils.formatFileSizeLong(currentFileSize) + "/"
				+ MemoryUtils.formatFileSize(contentLength) + ")");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setProgress(percentage);
		mProgressDialog.setMax(100);

		mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btn_dlg_pause),
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// Pause only sets the stored flag and replaces the notification with a paused one
				// showing the current percentage. The service isn't stopped here.
				ApplicationPreferences.setDownloadInPause(true);

				// Notification parameters
				long currentFileSize = ApplicationPreferences.getTempDownloadFile().length();
				long contentLength = ApplicationPreferences.getOtaPackageLength();
				int percentage = (int) (currentFileSize * 100 / contentLength);

				NotificationUtils notificationUtils = new NotificationUtils();

				notificationUtils.cancelAllNotifications();
				notificationUtils.displayNotificationMessage(R.string.btn_dlg_pause, percentage);
			}
		});

		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_dlg_stop),
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// The dialog is reset first. The temp file, checksum and download flags are
				// cleared only when stopDownloadService reports success; otherwise they are left
				// untouched.
				mProgressDialog.setProgress(0);
				mProgressDialog.setTitle(R.string.download_process);

				if (DownloadService.stopDownloadService()) {
					if (ApplicationPreferences.getTempDownloadFile().exists()) {
						boolean delete = ApplicationPreferences.getTempDownloadFile().delete();

						// The checksum is cleared even if the delete fails, and that failure is
						// only logged.
						ApplicationPreferences.clearDownloadFileChecksum();

						if (!delete) {
							Log.d(TAG, "cannot delete file");
						}
					}

					ApplicationPreferences.setDownloadInProgress(false);
					ApplicationPreferences.setDownloadInPause(false);

					mButtonCheckNow.setText(R.string.btn_download);

					// Uses the NotificationUtils created when the dialog was built, captured by
					// this listener.
					notificationUtils.cancelAllNotifications();
				}
			}
		});
	}
}
