/*
 * Reconciles stored update state with the running system on each broadcast. If the recorded OTA
 * version equals the system version, the stored download fields are cleared and a screen naming
 * that version is opened. Flags read afterwards decide whether to start the version-check service
 * and whether to resume an unfinished, unpaused download while online.
 */
package android.prestigio.update.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.prestigio.update.R;
import android.prestigio.update.activity.NewVersionInstalledActivity;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.prestigio.update.service.CheckNewVersionService;
import android.prestigio.update.service.DownloadService;
import android.prestigio.update.utils.HttpConnectionUtils;
import android.prestigio.update.utils.SystemPropertiesUtils;

public class ServiceBroadcastReceiver extends BroadcastReceiver {

	// Проверить, установлена ли скачанная версия; при совпадении версии
	// сбросить состояние обновления и выдать уведомление.
	@Override
	public void onReceive(Context context, Intent intent) {
		String otaVers = ApplicationPreferences.getOtaVersion();
		String sysVers = SystemPropertiesUtils.getSystemVersion();

		if(otaVers.equals(sysVers)){
			ApplicationPreferences.setFoundNewVersion(false);
			ApplicationPreferences.setDownloadInProgress(false);
			ApplicationPreferences.setDownloadComplete(false);
			ApplicationPreferences.setDownloadInPause(false);
			ApplicationPreferences.setLastUpdateString(context.getResources().getString(R.string.never));
			ApplicationPreferences.setUpdateLog("");
			ApplicationPreferences.setOtaName("");
			ApplicationPreferences.setOtaUri("");
			ApplicationPreferences.setOtaPackageLength(0);
			ApplicationPreferences.clearOtaVersion();
			Intent newInstalledIntent = new Intent(context, NewVersionInstalledActivity.class);
			newInstalledIntent.putExtra(NewVersionInstalledActivity.EXTRA_VERSION, otaVers);
			// A receiver's context is not an activity, so Android needs a new task to start one
			// from here.
			newInstalledIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newInstalledIntent);
		}

		// These flags are read after the reset above, so a version just found installed starts no
		// resumed download.
		boolean is_auto_check = ApplicationPreferences.isAutoCheck();
		boolean is_download_in_progress = ApplicationPreferences.isDownloadInProgress();
		boolean is_download_complete = ApplicationPreferences.isDownloadComplete();

		if (is_auto_check && ! is_download_in_progress) {
			// The stored OTA URI goes in as the intent data; after a reset it is the empty string.
			Intent checkNewVersionService = new Intent(Intent.ACTION_VIEW,
					Uri.parse(ApplicationPreferences.getOtaUri()),
					context.getApplicationContext(),
					CheckNewVersionService.class);
			context.startService(checkNewVersionService);
		}

		if (HttpConnectionUtils.isInternetConnected()
				&& is_download_in_progress
				&& (! is_download_complete) && (! ApplicationPreferences.isDownloadInPause())) {
			try {
				// This waits two seconds on the receiver's thread before resuming. An interrupt is
				// only logged, and the download still starts.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			DownloadService.startDownloadService();
		}
	}

}
