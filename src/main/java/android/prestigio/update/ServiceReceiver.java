/*
 * Handles a broadcast by reconciling the stored update state. If the saved target version equals
 * the running system version, the upgrade counts as installed: all stored update data is reset and
 * an activity announces the version. It then starts the polling service when automatic checks are
 * on and no download is running. When the device is online and a download is unfinished, it
 * restarts the download service with the saved package URI.
 */
package android.prestigio.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.prestigio.update.activity.NewVersionInstalledActivity;

public class ServiceReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences shared = context.getSharedPreferences(Settings.prefFile, Context.MODE_PRIVATE);
        // The default "0.0" matches only if the system version itself reads "0.0".
        String version = shared.getString("android.prestigio.update.version", "0.0");
        String currVersion = PrestigioUpdateService.getSystemVersion(context);
        if (version.equals(currVersion)) {
        	// firmware upgraded
            shared.edit().putBoolean("android.prestigio.update.found_new_version", false).commit();
            shared.edit().putBoolean("android.prestigio.update.download_process", false).commit();
            shared.edit().putBoolean("android.prestigio.update.download_complete", false).commit();
            shared.edit().putBoolean("android.prestigio.update.download_pause", false).commit();
            shared.edit().putString("android.prestigio.update.last_update", context.getResources().getString(R.string.never)).commit();
            shared.edit().putString("android.prestigio.update.update_log", "").commit();
            shared.edit().putString("android.prestigio.update.otaPackageName", "").commit();
            shared.edit().putString("android.prestigio.update.otaPackageURI", "").commit();
            shared.edit().putString("android.prestigio.update.otaPackageLength", "").commit();
            // Clearing the saved version keeps later broadcasts from repeating the announcement.
            shared.edit().putString("android.prestigio.update.version" , "").commit();
            Intent intentmsg = new Intent(context, NewVersionInstalledActivity.class);
            intentmsg.putExtra(NewVersionInstalledActivity.EXTRA_VERSION, version);            
            // NEW_TASK is required to start an activity from a receiver's context.
            intentmsg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentmsg);
        }
        // These flags are read after the reset, so a download flag just cleared there lets polling
        // start.
        boolean auto = shared.getBoolean("android.prestigio.update.auto_check", true);
        boolean download = shared.getBoolean("android.prestigio.update.download_process", false);
        boolean downCompl = shared.getBoolean("android.prestigio.update.download_complete", false);
        if (auto && !download) {
        	String remoteUri = shared.getString("android.prestigio.update.otaPackageURI", "");
        	// The URI is attached as data, but the service's onStart reads its settings only from
        	// preferences.
        	Intent intenttoPrestigioUpdateService = new Intent( "android.intent.action.VIEW",
        		Uri.parse(remoteUri), context.getApplicationContext(), PrestigioUpdateService.class);
        	context.startService(intenttoPrestigioUpdateService);
        }
        boolean connect = PrestigioUpdateService.isConnected(context);
        if (connect && download && !downCompl) {
        	// download process
        	try {
				// Blocks onReceive for two seconds before the download service is started.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Intent intentdown = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(shared.getString(
                            "android.prestigio.update.otaPackageURI", "")),
                            context.getApplicationContext(),
                    DownloadService.class);
            context.startService(intentdown);
        }
	}

}
