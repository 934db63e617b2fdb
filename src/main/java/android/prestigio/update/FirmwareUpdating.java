/*
 * Shows a confirmation dialog for a firmware update and, once the user confirms, reboots into
 * recovery by a route chosen from the device model name. onResume picks the dialog text from the
 * model, registers a receiver for media unmount and shows the dialog; onPause dismisses it, so
 * each resume builds a new one. The confirm button does one of three things: it writes a command
 * file under /cache/recovery and reboots, it passes a fixed update.zip to RecoverySystem, or it
 * starts CopyFiles. CopyFiles unpacks an archive off the UI thread and then installs the
 * update.zip found inside it. The receiver closes the activity when the volume holding the image
 * path is unmounted.
 */
package android.prestigio.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FirmwareUpdating extends Activity implements
		DialogInterface, DialogInterface.OnClickListener {
	private String TAG = "FirmwareUpdating";

	/**
	 * Filled from the launching intent's extra and may be null when the extra is absent; only
	 * mReceiver reads it, to decide whether an unmounted volume holds the image.
	 */
	private String mImageFilePath;

	/**
	 * Kept so onPause can dismiss the dialog that onResume showed; it is replaced on every resume.
	 */
	private AlertDialog mDialog;

	@Override
	public void cancel() {
		// Because the activity implements DialogInterface itself, cancelling it simply ends the
		// activity.
		finish();
	}

	@Override
	public void dismiss() {
		// The isFinishing guard keeps a dismiss that arrives while the activity is already closing
		// from calling finish again.
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only logs the index; the dialog's real buttons use the anonymous listeners built in
		// onResume.
		Log.d(TAG, "clicked on button " + which);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageFilePath = getIntent().getStringExtra("android.prestigio.update.extra.IMAGE_PATH");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// The same model lookup runs again inside the reboot button listener, so both places read
		// the current value rather than sharing one.
		String model = PrestigioUpdateService.getOtaProductName(this);
		String msg = this.getResources().getString(R.string.msg_reboot);
		String mCheck = "PMP3270B,PMP3470B,PMP3770B";
		// Substring test against a comma list: a model equal to any listed entry matches because
		// that entry occurs inside the string. The later branches use case-insensitive exact
		// matches. The first branch that matches picks the message, and an unlisted model keeps
		// the default reboot text.
		if (mCheck.contains(model)){
			msg = this.getResources().getString(R.string.msg_reboot_3770);
		}
		else if (model.equalsIgnoreCase("PMP5197DULTRA")){
			msg = this.getResources().getString(R.string.msg_reboot_5197);
		}
		 else if (model.equalsIgnoreCase("PMP3170B")){
				msg = this.getResources().getString(R.string.msg_reboot_3170);
		}
		 else if (model.equalsIgnoreCase("PMP3170BEN")){
				msg = this.getResources().getString(R.string.msg_reboot_3170);
		}
		 else if (model.equalsIgnoreCase("GV7777")){
				msg = this.getResources().getString(R.string.msg_reboot_7777);
		}
		 else if (model.equalsIgnoreCase("GV7780")){
				msg = this.getResources().getString(R.string.msg_reboot_7777);
		}
		 else if (model.equalsIgnoreCase("PMP5880D")){
				msg = this.getResources().getString(R.string.msg_reboot_5880);
		}
		 else if (model.equalsIgnoreCase("PMP7570C3G")){
				msg = this.getResources().getString(R.string.msg_reboot_7570);
		}
		 else if (model.equalsIgnoreCase("PMP7280C3G")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PMT7287_3G")){
			msg = this.getResources().getString(R.string.msg_reboot_7280);
	}
		 else if (model.equalsIgnoreCase("PAP7500GB16")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PAP7500GB32")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PAP7500")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PAB2411")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PAD2411")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PMP7079D3G_QUAD")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PMP7910D3G_QUAD")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PMT7077_3G")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PMP7079E3G_QUAD")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PMT7077D3G_QUAD")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PMP7280C3G_QUAD")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PMP7280D3G_QUAD")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PMP5785C3G_QUAD")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PMP7480D3G_QUAD")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PMT7287C3G")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PMP7380D3G")){
			msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PAP4323")){
			msg = this.getResources().getString(R.string.msg_reboot_7280);
		}
		 else if (model.equalsIgnoreCase("PAP5430")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PAP5500DUO")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PAP5450DUO")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PAP5451DUO")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PAP3400DUO")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PAP3350DUO")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PAP7600DUO")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PAP5501")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMP3570C")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMP3670B")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMT3677_Wi")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PER5574BC")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMP3670B-WH")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PER5474BC")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PER5684BC")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PER5364BC")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}

		 else if (model.equalsIgnoreCase("PMP5770D")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMP5670C_DUO")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMT5677C_DUO")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMP3870C")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMP5588C")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMT5587_Wi")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMP3970B")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMP3970B_DUO")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMP5580C")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("GV5850")){
				msg = this.getResources().getString(R.string.msg_reboot_7280);
			}
		 else if (model.equalsIgnoreCase("PMP7170B3G")){
				msg = this.getResources().getString(R.string.msg_reboot_7170);
			}
		 else if (model.equalsIgnoreCase("PMP7170B3GCE")){
				msg = this.getResources().getString(R.string.msg_reboot_7170);
			}
		 else if (model.equalsIgnoreCase("PMP7170B3G_DUO")){
			msg = this.getResources().getString(R.string.msg_reboot_7170);
		}
		 else if (model.equalsIgnoreCase("PMT7177B3G_DUO")){
			msg = this.getResources().getString(R.string.msg_reboot_7170);
		}
		 
		// The positive button starts the install route for this model; the negative button only
		// closes the activity.
		alert.setTitle(getResources().getString(R.string.app_name)).setMessage(msg)
		.setPositiveButton(
				getResources().getString(R.string.btn_reboot),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Log.d(TAG, "start shutdown");
							String mCheck = "PMP5880D";
							String model = PrestigioUpdateService.getOtaProductName(FirmwareUpdating.this);
					 // A chain of case-sensitive substring tests against comma-separated lists.
					 // The first match picks the install route, and a model matching none falls
					 // through to rebootRecovery. A name that is only part of a list entry would
					 // also match.
					 if (mCheck.contains(model)){
									rebootRecoveryWC();
					      }
					 else if ("PMP7280C3G,PAP7500GB16,PAP7500GB32,PAP7500,PMT7077D3G_QUAD,PMP7079E3G_QUAD,PMT7077_3G,PMP7910D3G_QUAD,PMP7079D3G_QUAD,PMP5785C3G_QUAD,PMP7280D3G_QUAD,PMP7280C3G_QUAD,PMT7287_3G".contains(model)){
					     // Recovery is told to install /sdcard/update.zip; the listed tablets
					     // share this route.
					     rebootRecoverySD();
					      }
					 else if ("PMP7480D3G_QUAD".contains(model)){
						 rebootRecoverySD();
						  }
					 else if ("PMT7287C3G".contains(model)){
						 rebootRecoverySD();
					  }
					 else if ("PMP7380D3G".contains(model)){
						 rebootRecoverySD();
					     
					  }
					 else if ("PAP4323,PAP5430".contains(model)){
					     // installPackage writes the recovery command for the given file and
					     // reboots. Any exception it throws reaches the catch below, which only
					     // logs it.
					     RecoverySystem.installPackage(getApplicationContext(),new File ("/media","update.zip"));
					  }
					 else if ("PAP5501".contains(model)){
						 // Same as the SD route, but the package path points one directory deeper.
						 rebootRecoverySD_media();
					  }
					 else if ("PAP5500DUO,PAP5450DUO,PAP5451DUO,PAP3400DUO,PAP3350DUO,PAP7600DUO".contains(model)){
						 rebootRecoverySD();
					  }
					 else if ("PMP3570C,PMT3677_Wi,PMP3670B,PMP3670B-WH,PER5474BC,PER5684BC,PER5364BC,PER5574BC,PAB2411,PAD2411".contains(model)){
					     // Expects update.zip to be in /cache already; nothing here copies it
					     // there.
					     RecoverySystem.installPackage(getApplicationContext(),new File ("/cache","update.zip"));
					  }
					 else if ("PMP5770D,PMP5580C,PMP3870C".contains(model)){
					    CopyFiles mycopy =  new CopyFiles();
		                // With one argument, CopyFiles reads the archive from its default
		                // /mnt/sdcard/update.zip. It extracts the archive into this directory and
		                // then installs the update.zip found among the extracted files.
		                mycopy.execute("/mnt/sdcard/external_sdcard/");
					  }
					 else if ("PMT5677C_DUO,PMP5670C_DUO".contains(model)){
					    CopyFiles mycopy =  new CopyFiles();
		                mycopy.execute("/mnt/external_sdcard/");
					  }
					 else if ("PMP3970B,PMP3970B_DUO".contains(model)){
					    CopyFiles mycopy =  new CopyFiles();
		                mycopy.execute("/mnt/external_sdcard/");
					  }
					 else if ("PMP5588C,PMT5587_Wi".contains(model)){
					    CopyFiles mycopy =  new CopyFiles();
		                mycopy.execute("/storage/external_storage/sdcard1/");
					  }
					 else if ("GV5850".contains(model)){
					    CopyFiles mycopy =  new CopyFiles();
		                // Two arguments: extract into /cache/ from the archive
		                // /mnt/extsd/update.zip, then install /cache/update.zip.
		                mycopy.execute("/cache/","/mnt/extsd/");
					  }
					 else {
		                 // Only --show_text is written, so recovery starts without a package
		                 // argument.
		                 rebootRecovery();
		             }
						} catch (Exception e) {
							// Any failure of the chosen route, such as a refused reboot, is only
							// logged; the activity stays open and nothing is retried.
							Log.d(TAG, "Shutdown failed (no permissions?)");
						}
					}
				})
		.setNegativeButton(
				getResources().getString(R.string.dialog_btn_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});

		// Add a special intent receiver for the case that the SDcard gets
		// ejected.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry the mount point as a file URI, so the filter needs this scheme or
		// no unmount intent would match it.
		filter.addDataScheme("file");
		registerReceiver(mReceiver, filter);

		// show() returns the dialog instance, which is stored for onPause.
		mDialog = alert.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is rebuilt in onResume, so dismissing here does not lose any state.
		if (mDialog != null)
			mDialog.dismiss();
	}

	private void rebootRecovery() {
		File RECOVERY_DIR = new File("/cache/recovery");
		File COMMAND_FILE = new File(RECOVERY_DIR, "command");
		String SHOW_TEXT = "--show_text";
		// mkdirs creates /cache/recovery when it is missing. Any earlier command file is then
		// deleted so the file holds only the line written below.
		RECOVERY_DIR.mkdirs();

		COMMAND_FILE.delete();
		try {
			FileWriter command = new FileWriter(COMMAND_FILE);
			command.write(SHOW_TEXT);
			command.write("\n");
			command.close();
		} catch (IOException e) {
			// A failed write is only printed; the reboot below still happens, so recovery then
			// starts without this command.
			e.printStackTrace();
		}
		PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The reboot needs the reboot permission. If it is refused, the exception propagates to
		// the button listener's catch.
		mPowerManager.reboot("recovery");
	}
	
   private void rebootRecoveryWC() {
        File RECOVERY_DIR = new File("/cache/recovery");
        File COMMAND_FILE = new File(RECOVERY_DIR, "command");
        // Names the package on the cache partition, that is /cache/recovery/update.zip. Unlike the
        // other routes, no trailing newline is written.
        String SHOW_TEXT = "--update_package=CACHE:/recovery/update.zip";
        RECOVERY_DIR.mkdirs();

        COMMAND_FILE.delete();

        try {
            FileWriter command = new FileWriter(COMMAND_FILE);
            command.write(SHOW_TEXT);
            command.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mPowerManager.reboot("recovery");
    }	
   
   private void rebootRecoverySD() {
       File RECOVERY_DIR = new File("/cache/recovery");
       File COMMAND_FILE = new File(RECOVERY_DIR, "command");
       // The path is given as recovery sees it, so update.zip must be at the top of the sdcard
       // volume.
       String SHOW_TEXT = "--update_package=/sdcard/update.zip";
       RECOVERY_DIR.mkdirs();

       COMMAND_FILE.delete();

       try {
       	 Log.d("FirmwareUpdate", "create command file");
           FileWriter command = new FileWriter(COMMAND_FILE);
           command.write(SHOW_TEXT + "\n");
           command.close();
       } catch (IOException e) {
       	// As in rebootRecovery, the error is logged and the reboot below still runs.
       	Log.d("FirmwareUpdate", "process error" + e.getMessage());
           e.printStackTrace();
       }

       PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
       mPowerManager.reboot("recovery");
   }	
   
   private void rebootRecoverySD_media() {
       File RECOVERY_DIR = new File("/cache/recovery");
       File COMMAND_FILE = new File(RECOVERY_DIR, "command");
       // Differs from rebootRecoverySD only in this path, which is one folder deeper under media.
       String SHOW_TEXT = "--update_package=/sdcard/media/update.zip";
       RECOVERY_DIR.mkdirs();

       COMMAND_FILE.delete();

       try {
       	 Log.d("FirmwareUpdate", "create command file");
           FileWriter command = new FileWriter(COMMAND_FILE);
           command.write(SHOW_TEXT + "\n");
           command.close();
       } catch (IOException e) {
       	Log.d("FirmwareUpdate", "process error" + e.getMessage());
           e.printStackTrace();
       }

       PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
       mPowerManager.reboot("recovery");
   }	
	
	private void callReboot() {
		Intent intent = new Intent();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() : Entered.");
		// Clearing the path means a late broadcast can no longer match it.
		mImageFilePath = null;
		// Pairs with the registration in onResume; the receiver stays registered until the
		// activity is destroyed.
		unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String originalmountPoint;

			if (intent.getAction() == Intent.ACTION_MEDIA_UNMOUNTED) {
				// The URI path is the mount point that was removed.
				originalmountPoint = intent.getData().getPath();

				Log.d(TAG, "mReceiver.onReceive() : original mount point : "
						+ originalmountPoint + "; image file path : "
						+ mImageFilePath);

				// Containment test: with a mount point /mnt/sdcard and an image path
				// /mnt/sdcard/update.zip, the path contains the mount point and the activity
				// closes.
				if (mImageFilePath != null && mImageFilePath.contains(originalmountPoint)) {
					Log.d(TAG,
							"mReceiver.onReceive() : Media that img file live in is unmounted,  finish this activity.");
					finish();
				}
			}
		}
	};
	
	/**
	 * Unpacks dPath/update.zip into resPath in the background, behind a spinner. On success it
	 * deletes the source archive and installs resPath/update.zip. The second argument is optional.
	 */
	private  class CopyFiles extends AsyncTask<String, Integer, Integer>{
		private ProgressDialog mProgressDialog;
		/**
		 * Folder that entries are extracted into; each entry name is appended to it directly, so
		 * it needs a trailing separator.
		 */
		private String resPath="/mnt/sdcard/external_sdcard/";
		/**
		 * Folder holding the source archive; it keeps this default when no second argument is
		 * passed.
		 */
		private String dPath="/mnt/sdcard/";
		@Override
		protected Integer doInBackground(String... params) {
			// 1 means the source archive was unpacked. 0 means there was no source archive or
			// unpacking failed, and nothing is installed.
			int result = 1;
			resPath = params[0];
			if (resPath == null || resPath.length() == 0){
				resPath="/mnt/sdcard/external_sdcard/";
			}
			try{
			// A call with one argument throws ArrayIndexOutOfBoundsException here, which is caught
			// so dPath stays at its default.
			dPath = params[1];
			} catch (Exception e){
				Log.d("Update","use default path");
			}
			if (dPath == null || dPath.length() == 0){
				dPath="/mnt/sdcard/";
			}
			File dFile = new File(dPath,"update.zip");
			// A missing archive goes straight to result 0, so onPostExecute installs nothing.
			if (dFile.exists()){
			try {
				FileInputStream input = new FileInputStream(dFile);
				BufferedInputStream buffer = new BufferedInputStream(input);
				ZipInputStream zip = new ZipInputStream(buffer);
				try {
					ZipEntry ze = null;
					// An IOException anywhere in this loop, including failure to open an output
					// file, stops extraction of the remaining entries and sets result to 0.
					while ((ze = zip.getNextEntry()) != null) {
						String filename = ze.getName();
						byte[] buff = new byte[4096];
						// Plain concatenation: with resPath /cache/ and the entry name update.zip
						// this gives /cache/update.zip.
						File resFile = new File(resPath+filename);

						// Skip entries that would land outside the target directory
						if (!resFile.getCanonicalPath().startsWith(
								new File(resPath).getCanonicalPath() + File.separator)) {
							continue;
						}
						// Directory entries make no file; their paths are created through the
						// mkdirs call for the files inside them.
						if (ze.isDirectory()) {
							continue;
						}
						// Creates any parent folders the entry name implies, for example sub for
						// the entry sub/a.bin.
						resFile.getParentFile().mkdirs();

						if (resFile.exists()){
							// An old file of the same name is removed before it is rewritten.
							resFile.delete();
						}
						
						FileOutputStream output = new FileOutputStream(resFile);
						int count;
						try {
							// ZipInputStream.read returns -1 at the end of the current entry, not
							// the whole archive, so this loop copies exactly one entry.
							while ((count = zip.read(buff)) != -1) {
								output.write(buff, 0, count);
							}
						} catch (IOException e) {
							Log.d(TAG, "unzip process failed");
							e.printStackTrace();
							// A read or write error here is caught per entry. Result becomes 0,
							// the output is still closed, and the loop moves on to the next entry.
							result = 0;
						}
						output.flush();
						output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					result = 0;
				} finally {
					try {
						// Closing the zip stream also closes the buffered and file streams under
						// it.
						zip.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Covers an archive that exists but cannot be opened, and an output file that
				// cannot be created.
				result = 0;
			}
			} else {
				result = 0;
			}
			return result;
		}
		
	protected void onPreExecute(){
			super.onPreExecute();
			// Runs on the UI thread before doInBackground and shows a spinner until onPostExecute
			// dismisses it.
			mProgressDialog = new ProgressDialog(FirmwareUpdating.this);
			mProgressDialog.setTitle(R.string.app_name);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.show();
		}
		
	protected void onPostExecute(Integer result){
		super.onPostExecute(result);
		mProgressDialog.dismiss();
		// Installation happens only after a full unpack with no error, and only if an update.zip
		// is among the extracted files; otherwise the spinner closes and the activity stays open.
		if (result == 1){
			File dFile = new File(dPath,"update.zip");
			File updFile = new File(resPath,"update.zip");
			if (updFile.exists()){
				Log.d("Update","copy success");
				// The source archive is deleted before the install starts, so a failed install
				// leaves only the extracted copy.
				dFile.delete(); 
				
				try {
					// installPackage writes the recovery command for the extracted file and
					// reboots into recovery; an IOException from it is only printed.
					RecoverySystem.installPackage(getApplicationContext(),updFile);
					Log.d("Update","install started");
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		
	}
	}
	
	
}
