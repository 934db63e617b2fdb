/*
 * Downloads an update package over HTTP into a temporary file, resuming from whatever bytes are
 * already on disk, and reports progress through one status-bar notification and through messages
 * to Settings.handler. onStart takes the URL from the intent and starts a DownloadFile task unless
 * one is still mid-transfer. The task calls getDownloadFileInfo to check the server's length
 * header and the URL against the values saved in shared preferences, picks a storage root from the
 * product name, and streams the body with a Range header. On success onPostExecute calls
 * copyResult, which renames the file, hands it on for installation and stops the service. The
 * alive and dread flags, mContentLength and mAcceptRanges are shared between the service's main
 * thread and the background task.
 */
package android.prestigio.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Message;
import android.prestigio.update.utils.CustomHttpClient;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class DownloadService extends Service {
	public DownloadService() {
		super();
	}
	
	/**
	 * The same id is passed to every notify call, so each progress update replaces the single
	 * notification instead of adding a new one.
	 */
	private static int NOTIFY_ID = R.string.notification_download_title;
	private DownloadFile download;
	ProgressBar indicator;
	ProgressDialog mProgres;

	private NotificationManager notificationMgr;
	private Notification notification;
	private long mContentLength;
	/**
	 * Minimum gap in milliseconds between two progress publishes from the read loop, so the UI is
	 * not flooded with one update per 8 KB chunk.
	 */
	private final int periodTime = 700; // time for get downloading info
	private String sUrl;
	private String mUri;
	private final String TAG = "DownloadService";
	private boolean mAcceptRanges;
	private boolean mDebug = false;
	/**
	 * Cleared by onDestroy, by a restart in onStart and by download errors; the read loop stops at
	 * the next chunk once it is false, and copyResult then deletes the temporary file instead of
	 * installing it.
	 */
	private boolean alive = true;
	/**
	 * False while the read loop is blocked between chunks and true while a chunk is being written;
	 * onStart uses it to decide whether a running task may be cancelled or should be left alone.
	 */
	private boolean dread = true;
	private String FLASH_ROOT = "/mnt/sdcard";
	private String SDCARD_ROOT = "/mnt/extsd";
	private String CACHE_ROOT = "/cache/recovery";
	private String CACHE_R = "/cache";
	private int lastStartId = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Built once and reused; displayNotificationMessage edits this object's RemoteViews in
		// place and re-posts it.
		notification = createDownloadProgressNotification(getResources().getString(R.string.start_download), 0);
	}

	@Override
	public void onDestroy() {
		// Besides removing the notification, clearing alive makes a running read loop exit at its
		// next chunk, in case cancellation alone does not interrupt the blocking read.
		notificationMgr.cancelAll();
		alive = false;
		if (download != null) 
			download.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		lastStartId = startId;
		if (intent != null) {
			sUrl = intent.getDataString();
			// The same '#' to '&' substitution is applied to the stored URI in
			// getDownloadFileInfo, so the two strings compare equal.
			if (sUrl != null)
				sUrl = sUrl.replace("#", "&");
			mUri = sUrl;
			
			// Restart rule: if the old task is between chunks it is cancelled; if it is writing
			// and not finished, only the notification is re-posted and the request is ignored; a
			// finished task falls through to a fresh start.
			if (download != null) {
				if (!dread) {
					Log.d(TAG, "cancel ask");
					download.cancel(true);
				} else {
					AsyncTask.Status stat = download.getStatus();
					if ( stat != AsyncTask.Status.FINISHED) {
						notificationMgr.notify(NOTIFY_ID, notification);
						Log.d(TAG, "Already downlad");
						return;
					}
				}
				// Stops the old task's loop even if cancellation does not interrupt its read,
				// before a new task reuses the shared fields.
				alive = false;
			}
			
			Log.d(TAG, "Service start download from " + sUrl);
			alive = true;
			
			if (download != null)
				download.cancel(true);
			download = new DownloadFile();
			
			// THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queueing
			// behind them on the default serial executor.
			download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sUrl);
			notificationMgr.notify(NOTIFY_ID, notification);
		}
	}
	
	/**
	 * Returns 0 only when the server answers 200 and its OtaPackageLength header and the requested
	 * URL both match the length and URI saved in preferences; for example, header 5000, saved
	 * "5000" and the same URL give 0 and enable ranged requests. A mismatch returns 1, while a
	 * non-200 status or a non-numeric length throws.
	 */
	private int getDownloadFileInfo() throws IOException,
	ClientProtocolException, Exception {
		HttpGet httpget = new HttpGet(mUri);
		httpget.setHeader("accept-language", Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
		httpget.setHeader("client-language",Locale.getDefault().getLanguage());
		HttpResponse response = CustomHttpClient.createHttpClient().execute(httpget);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Log.d(TAG, "response statusCode = " + statusCode);
			httpget.abort();
			throw new Exception("resource is not exist!");
		}
		
		if (mDebug) {
			Header[] headers = response.getAllHeaders();
			for (Header header : headers)
				Log.d(TAG,header.getName() + ":" + header.getValue());
		}
		
		Header[] headers;
		headers = response.getHeaders("OtaPackageLength");
		// If the header is missing, mContentLength keeps its previous value, which starts at 0.
		if(headers.length>0) mContentLength = Long.valueOf(headers[0].getValue());
		
		SharedPreferences pref = getSharedPreferences(Settings.prefFile, Context.MODE_PRIVATE);
		long len = Long.valueOf(pref.getString("android.prestigio.update.otaPackageLength", "-1"));
		String uri = pref.getString("android.prestigio.update.otaPackageURI", "");
		// Aborting releases the connection without reading the body, since only the headers were
		// needed.
		httpget.abort();
		
		if (len != mContentLength || !uri.replace("#", "&").equals(mUri)) {
			return 1;
		} 

		mAcceptRanges = true;
		return 0;
	}

	private Notification createDownloadProgressBuilderNotification(String title,
			int progress) {
		Intent intent = new Intent(this, Settings.class);
		Notification.Builder builder = new Notification.Builder(
				getApplicationContext())
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setAutoCancel(true)
				.setTicker(getResources().getString(R.string.app_name))
				.setContentText(progress + "%")
				.setProgress(100, progress, false)
				.setContentIntent(
						PendingIntent.getActivity(getApplicationContext(), 0,
								intent,
								Intent.FLAG_ACTIVITY_NEW_TASK))
				.setWhen(System.currentTimeMillis()).setContentTitle(title);
		return builder.getNotification();
	}

	/**
	 * Builds the legacy-style notification with the custom download layout; the ongoing flag keeps
	 * the user from swiping it away, and tapping the progress bar or the notification opens
	 * Settings.
	 */
	@SuppressWarnings("deprecation")
	private Notification createDownloadProgressNotification(String title,
			int progress) {
		Notification notify;
		RemoteViews remoteview = new RemoteViews(getPackageName(),
				R.layout.download_notification);
		remoteview.setTextViewText(R.id.download_notification_title, title);
		remoteview.setTextViewText(R.id.download_notification_progress_text,
				progress + "%");
		remoteview.setImageViewResource(R.id.download_notification_icon,
				R.drawable.ota_update);
		remoteview.setProgressBar(R.id.download_notification_progress_bar, 100,
				progress, false);
		Intent intent = new Intent(this, Settings.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 1, intent, 0);
		remoteview.setOnClickPendingIntent(R.id.download_notification_progress_bar,
				contentIntent);
		notify = new Notification();
		notify.setLatestEventInfo(getApplicationContext(), "OTA Download",
				"download", contentIntent);
		notify.icon = android.R.drawable.stat_sys_download;
		notify.flags |= Notification.FLAG_ONGOING_EVENT;
		// Assigning contentView replaces the default layout set up by setLatestEventInfo above, so
		// only the custom views are shown.
		notify.contentView = remoteview;
		notify.contentIntent = contentIntent;
		return notify;
	}

	/**
	 * Called from both the background thread and the UI thread; it mutates the shared notification
	 * object and re-posts it under NOTIFY_ID.
	 */
	private void displayNotificationMessage(String message, int progress) {
		notification.contentView.setTextViewText(R.id.download_notification_title,
				message);
		notification.contentView.setTextViewText(
				R.id.download_notification_progress_text, progress + "%");
		notification.contentView.setProgressBar(R.id.download_notification_progress_bar,
				100, progress, false);
		notificationMgr.notify(NOTIFY_ID, notification);
	}

	private class DownloadFile extends AsyncTask<String, Integer, String> {
		private String TAG = "AsyncTask";
		long contentLength = 0;
		/**
		 * Last computed percentage, kept so that onPostExecute can show pause and error messages
		 * with the progress reached.
		 */
		int curr = 0;

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "call preexecue");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aURL) {
			String word = "";
			try {
			Log.d(TAG, "start doInBackground ....");

			int prepare = 0;
			try {
				prepare = getDownloadFileInfo();
			} catch (Exception e) {
				Log.d(TAG, "error = " + e);
				Message msg = new Message();
				// Settings receives arg1 -4 when the info request failed or threw, -3 when length
				// or URL did not match the saved values, and 0 to 100 for progress.
				msg.arg1 = -4;
				if (Settings.handler != null)
					Settings.handler.sendMessage(msg);
				return "error";
			}
			if (prepare != 0) {
				Message msg = new Message();
				msg.arg1 = -3;
				if (Settings.handler != null)
					Settings.handler.sendMessage(msg);
				displayNotificationMessage(getResources().getString(
						R.string.msg_server_error), curr);
				return "error";
			}

			/*
			 * Detect ota mode and set file output
			 */
			String model = PrestigioUpdateService.getOtaProductName(DownloadService.this);
			// Storage root: a saved custom path wins; otherwise the product name selects the SD
			// card, the cache or the flash root, and unlisted models keep the flash root.
			// copyResult repeats this table, and both copies must stay identical or the finished
			// file will not be found.
			String fullpath = FLASH_ROOT;
			
			SharedPreferences pref = DownloadService.this
					.getSharedPreferences(Settings.prefFile,
							Context.MODE_PRIVATE);
			String fp = pref.getString("android.prestigio.update.param_file_path_name", "");
			if (!fp.equals("")) {
				fullpath = fp;
			} else {
				// PMP3770B packet to external sdcard root
				if ("PMP3770B".equals(model))
					fullpath = SDCARD_ROOT;

				// PMP3270B packet to external sdcard root
				if ("PMP3270B".equals(model))
					fullpath = SDCARD_ROOT;

				// GV5850 packet to external sdcard root
				if ("GV5850".equals(model))
					fullpath = SDCARD_ROOT;

				// PMP3470B packet to external sdcard root
				if ("PMP3470B".equals(model))
					fullpath = SDCARD_ROOT;

				if ("PMP5880D".equals(model))
					fullpath = CACHE_ROOT;

				if ("PMP3570C".equals(model))
					fullpath = CACHE_R;
				
				if ("PMP3670B".equals(model))
					fullpath = CACHE_R;
				
				if ("PAD2411".equals(model))
					fullpath = CACHE_R;
				
				if ("PAB2411".equals(model))
					fullpath = CACHE_R;
				
				if ("PMT3677_Wi".equals(model))
					fullpath = CACHE_R;
				
				if ("PER5574BC".equals(model))
					fullpath = CACHE_R;
				
				if ("PMP3670B-WH".equals(model))
					fullpath = CACHE_R;
				
				if ("PER5474BC".equals(model))
					fullpath = CACHE_R;
				
				if ("PER5684BC".equals(model))
					fullpath = CACHE_R;
				
				if ("PER5364BC".equals(model))
					fullpath = CACHE_R;
				
				if ("PMP5770D".equals(model))
					fullpath = FLASH_ROOT;
				
				if ("PMP5670C_DUO".equals(model))
					fullpath = FLASH_ROOT;
				
				if ("PMT5677C_DUO".equals(model))
					fullpath = FLASH_ROOT;
				
				if ("PMP3870C".equals(model))
					fullpath = FLASH_ROOT;
				
				if ("PMP5588C".equals(model))
					fullpath = FLASH_ROOT;
				
				if ("PMT5587_Wi".equals(model))
					fullpath = FLASH_ROOT;
				
				if ("PMP3970B".equals(model))
					fullpath = FLASH_ROOT;
				
				if ("PMP3970B_DUO".equals(model))
					fullpath = FLASH_ROOT;
				
				if ("PMP5580C".equals(model))
					fullpath = FLASH_ROOT;
			}
			
			// The temporary file's current length is the resume offset, so bytes left from an
			// interrupted run are kept and appended to.
			File file = new File(fullpath, "tmp_update.tmp");
			
			long long_read = 0;
			if (file.exists()) {
				long_read = file.length();
			}
			Log.d(TAG, "long is " + long_read);

			long nextProgressTime = System.currentTimeMillis() + periodTime;
			StringBuffer path = new StringBuffer();
			
			String url = sUrl;			
			try {
				URI uri = new URI(url);
				HttpGet httpget = new HttpGet(uri);
				httpget.setHeader("accept-language", Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
				httpget.setHeader("client-language",Locale.getDefault().getLanguage());
			
				// A file that already has the expected length is reported as complete without
				// sending another request; for example, 5000 bytes on disk with a 5000-byte
				// package returns success right away.
				if (long_read == mContentLength) {
					Log.d(TAG, "file downloaded ");
					word = "success";
					publishProgress(100);
					return word;
				}

				Log.d(TAG, "read from length" + long_read);
				
				// Reaching this point requires getDownloadFileInfo to return 0, which sets
				// mAcceptRanges, so the request asks only for the missing part, e.g.
				// "bytes=1000-5000" when 1000 bytes are already on disk.
				if (mAcceptRanges)
					httpget.addHeader("Range", "bytes=" + long_read + "-" + mContentLength);

				HttpResponse response;

				response = CustomHttpClient.createHttpClient().execute(httpget);
				int statusCode = response.getStatusLine().getStatusCode();
				if (mDebug) {
					Header[] headers = response.getAllHeaders();
					for (Header header : headers) {
						String name = header.getName();
						String val = header.getValue();
						Log.d(TAG, name + ":" + val);
					}
				}

				// A 206 answer, or a plain 200 when no range was asked for, is streamed to the
				// file; any other status aborts and reports an error.
				if (statusCode == HttpStatus.SC_PARTIAL_CONTENT || (statusCode == HttpStatus.SC_OK && !mAcceptRanges)) {
					InputStream inputStream = response.getEntity().getContent();
					RandomAccessFile accessfile = new RandomAccessFile(file,
							"rw");
					// Seeking to the resume offset makes the new bytes land directly after those
					// already written.
					accessfile.seek(long_read);

					byte[] buffer = new byte[8 * 1024];
					// Integer percentage, e.g. 1000 * 100 / 5000 = 20. A zero mContentLength makes
					// this throw ArithmeticException, which the enclosing catch turns into an
					// error result.
					curr = ((int) (long_read * 100 / mContentLength));
					publishProgress(curr);
					displayNotificationMessage(getResources().getString(
							R.string.download_process), curr);
					// Marks a download in progress; only the completion branch below clears it.
					pref.edit()
							.putBoolean("android.prestigio.update.download_process",
									true).commit();
					// A pause set before the transfer starts skips the loop entirely, closes the
					// streams and returns "pause".
					boolean isPaused = pref.getBoolean(
							"android.prestigio.update.download_pause", false);

					Log.d(TAG, "process pause is " + isPaused);
					if (!isPaused) {
						curr = ((int) (long_read * 100 / mContentLength));
						publishProgress(curr);
						dread = false;
						try {
							while (true) {
								int count = inputStream.read(buffer);
								if (count == -1) break;
								
								// The stop check comes after the read but before the write, so a
								// chunk read while stopping is dropped and the file length stays
								// exactly equal to the bytes written, which keeps the resume
								// offset correct.
								if (!alive || isPaused || this.isCancelled()) break;
								dread = true;

								accessfile.write(buffer, 0, count);
								long_read = long_read + count;

								if (mDebug)
									Log.d(TAG, "data read " + count);

								long now = System.currentTimeMillis();
								// The pause flag is re-read after every chunk, but progress is
								// published at most once per periodTime and never while paused.
								isPaused = pref
										.getBoolean("android.prestigio.update.download_pause",
												false);
								if (now > nextProgressTime) {
									nextProgressTime = now + periodTime;
									curr = ((int) (long_read * 100 / mContentLength));
									if (!isPaused)
										publishProgress(curr);
								}
								dread = false;	
							}
						} catch (Exception e) {
							Log.d(TAG, "error read data " + e.getLocalizedMessage());
						}
					}
						
					try {
						// complete or pause
						accessfile.close();
						Log.d(TAG, "try close inputstream");
						httpget.abort();
						inputStream.close();
					} catch (Exception e) {
						Log.d(TAG, "error close dATA" + e.getMessage());
					}
					
					if (isPaused)
						return "pause";

					// Completion requires the integer percentage to reach exactly 100; 4999 of
					// 5000 bytes gives 99 and falls through to the error return.
					curr = ((int) (long_read * 100 / mContentLength));
					if (curr == 100) {
						pref.edit().putBoolean("android.prestigio.update.download_complete", true).commit();
						pref.edit().putBoolean("android.prestigio.update.download_process", false).commit();
						publishProgress(100);
						word = "success";
						return word;
					}
				} else {
					httpget.abort();
					return "error";
				}
			} catch (Exception e) {
				Log.e(TAG, "error get info " + e.getMessage());
				// Any failure in the request or transfer, including a bad URI, clears alive.
				alive = false;
			}
			}catch (Exception e) {
				Log.e(TAG, "cannot create output file");
				alive = false;
			}
			
			return "error";
		}

		/**
		 * Runs on the UI thread; the percentage goes into arg1, whose non-negative values Settings
		 * can tell apart from the negative error codes.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			displayNotificationMessage(getResources().getString(
					R.string.download_process), values[0]);
			Message message = new Message();
			message.arg1 = values[0];
			if (Settings.handler != null)
				Settings.handler.sendMessage(message);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "last operation w=" + result);
			if (result.equals("success"))
				copyResult();
			else if (result.equals("pause")) {
				displayNotificationMessage(getResources().getString(
						R.string.btn_dlg_pause), curr);
			} else if (result.equals("error")) {
				if (!PrestigioUpdateService.isConnected(DownloadService.this)) {
					displayNotificationMessage(getResources().getString(
							R.string.no_connect), curr);
				} else {
					displayNotificationMessage(getResources().getString(
							R.string.msg_server_timeout), curr);
				}
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is used only through startService, so binding is not supported.
		return null;
	}

	/**
	 * Runs on the UI thread after a successful download and must resolve the same storage root as
	 * doInBackground to find tmp_update.tmp.
	 */
	public void copyResult() {
		String model = PrestigioUpdateService.getOtaProductName(DownloadService.this);
		String fullpath = FLASH_ROOT;
		SharedPreferences pref = DownloadService.this
				.getSharedPreferences(Settings.prefFile,
						Context.MODE_PRIVATE);
		String fp = pref.getString("android.prestigio.update.param_file_path_name", "");
		
		if (!fp.equals("")) {
			fullpath = fp;
		} else {
			// PMP3770B packet to external sdcard root
			if ("PMP3770B".equals(model))
				fullpath = SDCARD_ROOT;

			// PMP3270B packet to external sdcard root
			if ("PMP3270B".equals(model))
				fullpath = SDCARD_ROOT;

			// GV5850 packet to external sdcard root
			if ("GV5850".equals(model))
				fullpath = SDCARD_ROOT;

			// PMP3470B packet to external sdcard root
			if ("PMP3470B".equals(model))
				fullpath = SDCARD_ROOT;

			if ("PMP5880D".equals(model))
				fullpath = CACHE_ROOT;

			if ("PMP3570C".equals(model))
				fullpath = CACHE_R;
			
			if ("PMP3670B".equals(model))
				fullpath = CACHE_R;
			
			if ("PAD2411".equals(model))
				fullpath = CACHE_R;
			
			if ("PAB2411".equals(model))
				fullpath = CACHE_R;
			
			if ("PMT3677_Wi".equals(model))
				fullpath = CACHE_R;
			
			if ("PER5574BC".equals(model))
				fullpath = CACHE_R;
			
			if ("PMP3670B-WH".equals(model))
				fullpath = CACHE_R;
			
			if ("PER5474BC".equals(model))
				fullpath = CACHE_R;
			
			if ("PER5684BC".equals(model))
				fullpath = CACHE_R;
			
			if ("PER5364BC".equals(model))
				fullpath = CACHE_R;
			
			if ("PMP5770D".equals(model))
				fullpath = FLASH_ROOT;
			
			if ("PMP5670C_DUO".equals(model))
				fullpath = FLASH_ROOT;
			
			if ("PMT5677C_DUO".equals(model))
				fullpath = FLASH_ROOT;
			
			if ("PMP3870C".equals(model))
				fullpath = FLASH_ROOT;
			
			if ("PMP5588C".equals(model))
				fullpath = FLASH_ROOT;
			
			if ("PMT5587_Wi".equals(model))
				fullpath = FLASH_ROOT;
			
			if ("PMP3970B".equals(model))
				fullpath = FLASH_ROOT;
			
			if ("PMP3970B_DUO".equals(model))
				fullpath = FLASH_ROOT;
			
			if ("PMP5580C".equals(model))
				fullpath = FLASH_ROOT;
		}
		
		File file = new File(fullpath, "tmp_update.tmp");
		
		// A download stopped by onDestroy, a restart or an error leaves alive false, and the
		// partial file is discarded instead of installed.
		if (!alive) {
			Log.d(TAG, "download break");
			if (file.exists()) file.delete();
		}
		else {
			Log.d(TAG, "Download complete");
			displayNotificationMessage("complete", 100);

			if (file.exists()) {
				String img_name = pref.getString("android.prestigio.update.param_file_img_name", "");

				// With both a custom path and an image name saved, the file takes that name and
				// FirmwareUpdating is started with its absolute path.
				if (!fp.equals("") && !img_name.equals("")) {
					Log.d(TAG, "start rename img file");
					File rfile = new File(fullpath, img_name);
					try {
						file.renameTo(rfile);
						
						Log.d(TAG, "img file rename success");
					}catch (Exception e) {
						Log.d(TAG, "cannot move file");
						Log.d(TAG, "" + e.getMessage());
						return;
					}
					Intent intent = new Intent();
					intent.setClass(DownloadService.this, FirmwareUpdating.class);
					String path = rfile.getAbsolutePath();
					intent.putExtra("android.prestigio.update.extra.IMAGE_PATH", path);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				} else {
					boolean isClass1 = false;
					String mCheck_f = "PMP3170B,PMP3170BEN,PMP3270B,GV5850,PMP3470B,PMP3770B,PMP5197DULTRA,PMP5880D,PMP7570C3G,GV7777,GV7780," +
							"PMP7280C3G,PAP7500,PAP7500GB16,PAP7500GB32,PMT7287_3G,PMT7077D3G_QUAD,PMP7079E3G_QUAD,PMT7077_3G,PMP7910D3G_QUAD,PMP7079D3G_QUAD," +
							"PMP7280D3G_QUAD,PMP7280C3G_QUAD,PMP5785C3G_QUAD,PMT7287C3G,PMP3570C,PMP7170B3G,PMP7480D3G_QUAD,PMP7170B3G_DUO,PMT7177B3G_DUO," +
							"PMP7170B3GCE,PMP5770D,PMT5677C_DUO,PMP5670C_DUO,PMP3870C,PMT5587_Wi,PMP5588C,PMP3970B,PMP3970B_DUO,PMP5580C,PER5474BC,PER5684BC,PER5364BC," +
							"PMT3677_Wi,PMP3670B,PER5574BC,PMP3670B-WH,PAP4323,PAP5430,PAP5500DUO,PAP5450DUO,PAP5451DUO,PAP3400DUO,PAP3350DUO,PAP7600DUO,PAP5501,PAB2411,PAD2411";
					// contains is a substring test on the whole comma-separated list, so a name
					// that is part of a listed entry also matches, e.g. "PMP367" as well as
					// "PMP3670B".
					if (mCheck_f.contains(model)) isClass1 = true;
					
					// Listed models get update.zip and go straight to FirmwareUpdating; the other
					// models only get the file renamed, followed by a media-mounted broadcast for
					// the internal storage path.
					if (isClass1) {
						Log.d(TAG, "start rename img file");
						File rfile = new File(fullpath, "update.zip");
						try {							
							file.renameTo(rfile);
							Log.d(TAG, "img file rename success");
						}catch (Exception e) {
							Log.d(TAG, "cannot move file");
							Log.d(TAG, "" + e.getMessage());
							return;
						}						
						Intent intent = new Intent();
						intent.setClass(DownloadService.this, FirmwareUpdating.class);
						String path = rfile.getAbsolutePath();
						intent.putExtra("android.prestigio.update.extra.IMAGE_PATH", path);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);						
					} else {
												
						// PMP5080B alone expects an update.img image instead of update.zip.
						if (model.equals("PMP5080B")) {
							File rfile = new File(fullpath, "update.img");
							file.renameTo(rfile);
						} else {
							File rfile = new File(fullpath, "update.zip");
							file.renameTo(rfile);
						}						
						
						Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
								.parse("file:///mnt/sdcard"));
						sendBroadcast(intent);
					}
				}
			} else {
				Log.d(TAG, "file " + file.getAbsolutePath() + " not exist, for model " + model);
			}
		}
		// Reached on every path except the two catch returns above, which leave the service
		// running.
		stopSelf();
	}
}
