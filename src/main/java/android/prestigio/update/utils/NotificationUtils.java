/*
 * Shows and clears the app's status-bar notifications: an ongoing download-progress notification
 * built from a custom RemoteViews layout, and a notice that a new system version exists. The
 * manager and the current progress Notification are static, so all instances share them. The first
 * constructor call fills them and later instances reuse them. Both notifications open
 * SettingsActivity when tapped.
 */
package android.prestigio.update.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.prestigio.update.R;
import android.prestigio.update.UpdateApplication;
import android.prestigio.update.activity.SettingsActivity;
import android.widget.RemoteViews;

public class NotificationUtils {

	/**
	 * Fixed IDs let each notify call replace the earlier notification of the same kind and let
	 * cancel target just the update-found notice.
	 */
	private static final int NOTIFICATION_DOWNLOAD_TITLE_ID = 432;
	private static final int SYSTEM_UPDATE_FOUND_NOTIFICATION_ID = 986;
	
	private static final String TAG = "DownloadFileAsyncTask";

	private static NotificationManager mNotificationManager = null;
	private static Notification mNotification = null;
	
	private int lastProgress;
	private String lastMessage;
	
	/**
	 * An instance must be constructed before any display method runs, because those methods use
	 * the static manager without a null check.
	 */
	public NotificationUtils() {
		if (mNotificationManager == null || mNotification == null) {
			mNotificationManager = (NotificationManager) UpdateApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			mNotification = createDownloadProgressNotification(UpdateApplication.getInstance().getString(R.string.start_download), 0);
		}
	}

	public void displayDownloadMessageNotification() {
		mNotificationManager.cancelAll();
		Log.d(TAG, "displayDownloadMessageNotification");
		mNotificationManager.notify(NOTIFICATION_DOWNLOAD_TITLE_ID, mNotification);
	}

	public void displayNotificationMessage(String text, int progress) {
		// When the text or percentage differs from the last call, a fresh notification is built
		// from start_download at 0% and then overwritten below; an identical repeat reuses the
		// current one. lastMessage starts null, so the first call on each instance always
		// rebuilds.
		if(!text.equals(lastMessage) || progress != lastProgress){
			mNotification = createDownloadProgressNotification(UpdateApplication.getInstance().getString(R.string.start_download), 0);
			lastMessage=text;
			lastProgress=progress;
		}
		Log.d(TAG, "displayNotificationMessage " + text + " " + progress);
		mNotification.contentView.setTextViewText(R.id.download_notification_title, text);
		mNotification.contentView.setTextViewText(R.id.download_notification_progress_text, progress + "%");
		// The maximum is 100 and the bar is determinate, so progress is a percentage: 42 shows 42%
		// and fills 42 of 100.
		mNotification.contentView.setProgressBar(R.id.download_notification_progress_bar, 100, progress, false);
		mNotificationManager.notify(NOTIFICATION_DOWNLOAD_TITLE_ID, mNotification);
	}
	
	/**
	 * Clears every notification, including the update-found notice, before resolving the string
	 * and delegating.
	 */
	public void displayNotificationMessage(int resource_id, int progress) {
		mNotificationManager.cancelAll();
		Log.d(TAG, "displayNotificationMessage " + resource_id + " " + progress);
		displayNotificationMessage(UpdateApplication.getInstance().getString(resource_id), progress);
	}
	
	public void cancelAllNotifications() {
		Log.d(TAG, "cancelAllNotifications");
		mNotificationManager.cancelAll();
	}
	
	private Notification createDownloadProgressNotification(String process_text, int progress) {
		RemoteViews contentView = new RemoteViews(UpdateApplication.getInstance().getPackageName(),
				R.layout.download_notification);
		contentView.setTextViewText(R.id.download_notification_title, process_text);
		contentView.setTextViewText(R.id.download_notification_progress_text, progress + "%");
		contentView.setImageViewResource(R.id.download_notification_icon, R.drawable.ota_update);
		contentView.setProgressBar(R.id.download_notification_progress_bar, 100, progress, false);

		Intent intentNotification = new Intent(UpdateApplication.getInstance(), SettingsActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(UpdateApplication.getInstance(), 1, intentNotification, 0);
		contentView.setOnClickPendingIntent(R.id.download_notification_progress_bar, contentIntent);

		Notification notification = new Notification();
		// The custom contentView and contentIntent assigned next replace the content set here;
		// FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
		notification.setLatestEventInfo(UpdateApplication.getInstance(), "OTA Download", "download", contentIntent);
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;

		return notification;
	}

	public void cancelSystemUpdateFoundNotification() {
		Log.d(TAG, "cancelSystemUpdateFoundNotification");
		mNotificationManager.cancel(SYSTEM_UPDATE_FOUND_NOTIFICATION_ID);
	}
	
	public void showSystemUpdateFoundNotification() {
		mNotificationManager.cancelAll();
		Log.d(TAG, "showSystemUpdateFoundNotification");
		String title = UpdateApplication.getInstance().getString(R.string.app_name);
	    Intent notificationIntent = new Intent(UpdateApplication.getInstance(), SettingsActivity.class);
	    notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	    
	    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0, and
	    // setAutoCancel removes the notice once it is tapped.
	    Notification.Builder notificationBuilder = new Notification.Builder(
	            UpdateApplication.getInstance()).setSmallIcon(R.drawable.ota_update)
	            .setAutoCancel(true).setTicker(title)
	            .setContentText(UpdateApplication.getInstance().getString(R.string.msg_new_version))
	            .setContentIntent(
	                    PendingIntent.getActivity(UpdateApplication.getInstance(),
	                            0, notificationIntent,
	                            PendingIntent.FLAG_CANCEL_CURRENT))
	            .setWhen(System.currentTimeMillis()).setContentTitle(title)
	            .setDefaults(Notification.DEFAULT_ALL);
	    Notification notification = notificationBuilder.getNotification();
	 
	    mNotificationManager.notify(SYSTEM_UPDATE_FOUND_NOTIFICATION_ID, notification);
	}
}
