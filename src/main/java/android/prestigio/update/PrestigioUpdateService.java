/*
 * Runs a periodic background check for a firmware update package. When started with automatic
 * checks on and no download running, it schedules a timer whose task sends an HTTP HEAD request
 * built from device properties to the update server. Response headers are parsed into static
 * fields, which the check copies into the shared preferences file and announces with a
 * notification that opens the settings screen. Those static fields are shared between the request
 * method and the notification code, so they hold the values from the latest successful response.
 * Device identity comes from system properties read by reflection, the build serial, two files, or
 * the secure Android ID.
 */
package android.prestigio.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.prestigio.update.utils.CustomHttpClient;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

public class PrestigioUpdateService extends Service {

	/**
	 * Package path from the OtaPackageUri header; it is reset to empty on each 200 response, and
	 * only a non-empty value makes a check report a new version.
	 */
	public static String mTargetURI = null;
	/**
	 * Text downloaded from the URL given in the OtaPackageInfo header; it keeps its last value
	 * when a response lacks that header.
	 */
	public static String mDetailInfo = "";
	/**
	 * These three hold the matching response headers; unlike the target path they are not cleared
	 * between responses, so a missing header leaves the earlier value.
	 */
	public static String mOtaPackageName;
	public static String mOtaPackageLength;
	public static String mOtaPackageVersion;
	static String TAG = "PrestigioUpdateService";
	URI mRemoteURI;
	/**
	 * Replaced on each start and cancelled in onDestroy.
	 */
	private Timer timer = new Timer();
	private UpdateTimeTask timerTask;
	private long lastRemoveTime = 0L;
	public static String mSystemVersion;
	private final int notifyId = R.id.notify;
	/**
	 * Time the last notification was posted, or zero when none is shown; checkNewVersion uses it
	 * to cancel the notification after five minutes.
	 */
	private long lastNoteTime = 0L;
	/**
	 * Time of the last server request in milliseconds; it is reloaded from preferences on each
	 * start so the 12-hour spacing holds across service restarts.
	 */
	private long lastUpdate = 0L;
	long lastStart;

	/**
	 * Each call reaches onStart, which rereads the settings and reschedules the timer.
	 */
	public static void startUpdate(Context context) {
		Intent intent = new Intent(context, PrestigioUpdateService.class);
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Builds and logs the request URL once at creation; any exception from reading device
			// data is ignored so creation still completes.
			getRemoteUri(PrestigioUpdateService.this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		SharedPreferences shared = getSharedPreferences(Settings.prefFile,
				Context.MODE_PRIVATE);
		lastUpdate = shared.getLong("android.prestigio.update.last_time", 0L);
		boolean auto = shared.getBoolean("android.prestigio.update.auto_check",
				true);
		boolean download = shared.getBoolean(
				"android.prestigio.update.download_process", false);

		// Polling runs only when automatic checks are enabled and no download is in progress;
		// otherwise the service stops itself.
		if (auto && !download) {
			String dataUpdate = shared.getString(
					"updateTimePref", "60");
			int updateTime = 60;
			if (dataUpdate != null) {
				// The interval is stored as a string of minutes, so the default "60" gives a
				// period of 60 * 60000 = 3,600,000 ms.
				updateTime = Integer.valueOf(dataUpdate);
			}
			// run worker
			if (timer != null)
				timer.cancel();

			timer = new Timer();
			// First run after one minute, then every updateTime minutes; the server is contacted
			// only once 12 hours have passed, so most runs just handle the notification and
			// connectivity.
			timer.schedule(new UpdateTimeTask(), 60000, updateTime * 60000L);
		} else {
			// no auto check
			if (timerTask != null)
				timerTask.cancel();
			Log.d(TAG, "::: stop self");
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base implementation routes the call to onStart, where the real start logic lives.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Only the product model is URI-encoded; version, serial and language go into the query as
	 * read, e.g. language "en" ends the URL with "&LN=en".
	 */
	public static String getRemoteUri(Context context) {
		String remoteUrl = "http://"
				+ getRemoteHost(context)
				+ "/OTA/"
				+ "?product="
				+ Uri.encode(getProductName(context))
				+ "&version="
				+ getSystemVersion(context)
				+ "&SN="
				+ getSN(context)
				+ "&LN=" + Locale.getDefault().getLanguage();

		Log.d(TAG, "URL " + remoteUrl);
		return remoteUrl;
	}

	@Override
	public void onDestroy() {
		// Stops both the task and the timer so no check runs after the service is destroyed.
		if (timerTask != null) {
			timerTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private class UpdateTimeTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread, which keeps the network request in checkNewVersion off
		 * the main thread; the thread priority is lowered first.
		 */
		public void run() {
			// start check thread
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			checkNewVersion();
		}
	}

	/**
	 * Cancels a notification older than five minutes, then, when online and more than 43,200,000
	 * ms (12 hours) have passed since lastUpdate, queries the server and saves the outcome.
	 */
	private void checkNewVersion() {
		SharedPreferences shared = this.getSharedPreferences(Settings.prefFile,
				Context.MODE_PRIVATE);
		String dataUpdate = shared.getString("updateTimePref",
				"8");
		Integer.valueOf(dataUpdate);

		if (lastNoteTime != 0L) {
			// hide the notification after 5 minutes
			if (System.currentTimeMillis() - lastNoteTime > 5 * 60 * 1000) {
				NotificationManager notman = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notman.cancel(R.id.notify);
			}
		}

		if (!isConnected(this)) {
			Log.d(TAG, "offline");
		} else {
			// 12 hours interval
			if (System.currentTimeMillis() - lastUpdate > 43200000L) {
				// The timestamp is set before the request, so a failed request also waits 12 hours
				// before the next attempt.
				lastUpdate = System.currentTimeMillis();

				try {

					final boolean found = requestRemoteServerForUpdate(PrestigioUpdateService.this);
					Log.d(TAG, "result is =" + found);
					// Readable check time in day-month-year hours:minutes form, shown as the last
					// update time.
					String currentDate = new SimpleDateFormat("dd-MM-yyyy HH:mm")
							.format(Calendar.getInstance().getTime());

					shared.edit().putString("android.prestigio.update.last_update",
							currentDate).commit();
					shared.edit().putLong("android.prestigio.update.last_time", lastUpdate)
							.commit();
					if (found) {
						shared.edit()
								.putBoolean("android.prestigio.update.found_new_version",
										true).commit();
						if (mTargetURI.length() > 0) {
							shared.edit()
									.putString(
											"android.prestigio.update.otaPackageURI",
											"http://"
													+ getRemoteHost(PrestigioUpdateService.this)
													+ mTargetURI).commit();
						}
						shared.edit()
								.putString("android.prestigio.update.version",
										mOtaPackageVersion).commit();
						shared.edit()
								.putString("android.prestigio.update.otaPackageName",
										mOtaPackageName).commit();
						shared.edit()
								.putString("android.prestigio.update.update_log",
										mDetailInfo).commit();
						shared.edit()
								.putString("android.prestigio.update.otaPackageLength",
										mOtaPackageLength).commit();
						// Posts the new-version notification and starts its five-minute lifetime.
						showStatistics(getResources().getString(
								R.string.msg_new_version));
					} else {
						// A negative answer clears only the flag; package details from an earlier
						// positive answer stay in preferences.
						shared.edit()
								.putBoolean("android.prestigio.update.found_new_version",
										false).commit();
					}
				} catch (Exception e) {
					// Network and parsing errors are logged and dropped; lastUpdate was already
					// advanced, so the next attempt waits the full interval.
					Log.d(TAG, "error check new version" + e.getLocalizedMessage());
				}

			}
		}
	}

	/**
	 * An empty message only resets lastNoteTime; otherwise a notification is posted under
	 * notifyId, replacing any earlier one with that id, and its time is recorded.
	 */
	private void showStatistics(final String message) {
		if (TextUtils.isEmpty(message)) {
			lastNoteTime = 0L;
			return;
		}
		String ntitle = getString(R.string.app_name);
		// setup click intent
		Intent notificationIntent = new Intent(getApplicationContext(),
				Settings.class);
		// The extras carry the version and the raw server path, not the host-prefixed URI stored
		// in preferences.
		notificationIntent.putExtra("version", mOtaPackageVersion);
		notificationIntent.putExtra("url", mTargetURI);
		notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap delivers the newest
		// extras.
		Notification.Builder builder = new Notification.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.ota_update)
				.setAutoCancel(true)
				.setTicker(ntitle)
				.setContentText(message)
				.setContentIntent(
						PendingIntent.getActivity(getApplicationContext(), 0,
								notificationIntent,
								PendingIntent.FLAG_CANCEL_CURRENT))
				.setWhen(System.currentTimeMillis()).setContentTitle(ntitle)
				.setDefaults(Notification.DEFAULT_ALL);

		Notification notify = builder.getNotification();

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(notifyId, notify);

		lastNoteTime = System.currentTimeMillis();
	}

	private String getCurrentFirmwareVersion(Context cont) {
		return SystemPropertiesProxy.get(cont, "ro.firmware.version");
	}

	/**
	 * Removes every space from the model, e.g. "A B C" becomes "ABC".
	 */
	public static String getOtaProductName(Context cont) {
		String model = SystemPropertiesProxy.get(cont, "ro.product.model");
		if (model.contains(" ")) {
			model = model.replaceAll(" ", "");
		}
		return model;
	}

	private static String getProductName(Context cont) {
		return SystemPropertiesProxy.get(cont, "ro.product.model");
	}

	/**
	 * Falls back to a built-in host when the system property is empty.
	 */
	public static String getRemoteHost(Context cont) {
		String host = SystemPropertiesProxy.get(cont, "ro.prestigio.ota.host");
		if (host == null || host.length() == 0) {
			host = "updates.vendor.example";
		}
		return host;
	}

	/**
	 * Falls back to "1.0.0" when the property is empty; the receiver compares this value with the
	 * saved target version.
	 */
	public static String getSystemVersion(Context cont) {
		String version = SystemPropertiesProxy.get(cont, "ro.product.version");
		if (version == null || version.length() == 0) {
			version = "1.0.0";
		}
		return version;
	}

	/**
	 * Reads the device identifier from TelephonyManager, which requires the phone-state
	 * permission.
	 */
	public static String getImei(Context context) {
		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId();
	}

	/**
	 * Tries the build serial unless it is empty or "unknown", then the first line of the board
	 * info file, then the first line of the private id file, then the secure Android ID; a failed
	 * read yields null so the next source is tried.
	 */
	public static String getSN(Context context) {
		String serialNumber = null;
		if (Build.SERIAL != null && !Build.SERIAL.equals("")
				&& !Build.SERIAL.equals("unknown")) {
			serialNumber = Build.SERIAL;
		} else {
			FileReader reader = null;
			// The array only sets the reader's buffer size to 256 characters.
			char[] buffer = new char[256];
			try {
				reader = new FileReader("/sys/class/boardinfo/sn");
				BufferedReader bufferedReader = new BufferedReader(reader,
						buffer.length);
				try {
					serialNumber = bufferedReader.readLine();
				} finally {
					if (bufferedReader != null) {
						// Closing the BufferedReader also closes the FileReader beneath it.
						bufferedReader.close();
					}
				}
			} catch (IOException e) {
				serialNumber = null;
			}
		}
		if (serialNumber == null || serialNumber.equals("")) {
			FileReader reader = null;
			char[] buffer = new char[256];
			try {
				reader = new FileReader("/mnt/private/id.txt");
				BufferedReader bufferedReader = new BufferedReader(reader,
						buffer.length);
				try {
					serialNumber = bufferedReader.readLine();
				} finally {
					if (bufferedReader != null) {
						bufferedReader.close();
					}
				}
			} catch (IOException e) {
				serialNumber = null;
			}
		}
		if (serialNumber == null || serialNumber.equals("")) {
			serialNumber = android.provider.Settings.Secure.getString(
					context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
		return serialNumber;

	}

	/**
	 * A HEAD request carries no body, so every result arrives in response headers; a non-200
	 * status returns false and leaves the static fields unchanged.
	 */
	public static boolean requestRemoteServerForUpdate(Context context)
			throws IOException, ClientProtocolException, URISyntaxException {
		boolean result = false;
		HttpClient httpClient = CustomHttpClient.createHttpClient();
		URI uri = new URI(getRemoteUri(context));
		HttpHead httpHead = new HttpHead(uri);

		// Sent as language and country joined by an underscore, e.g. "en_US".
		httpHead.setHeader("accept-language", Locale.getDefault().getLanguage()
				+ "_" + Locale.getDefault().getCountry());
		httpHead.setHeader("client-language", Locale.getDefault().getLanguage());
		httpHead.setHeader("x-deviceid", getSN(context));
		httpHead.setHeader("x-deviceid2", getImei(context));
		httpHead.setHeader("x-att-deviceid", Build.DEVICE + "/"
				+ Build.DISPLAY);

		HttpResponse httpResp = httpClient.execute(httpHead);
		if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			Header[] headers = httpResp.getAllHeaders();
			int length = headers.length;
			for (int i = 0; i < length; i++) {
				Header header = headers[i];
				String name = header.getName();
				String value = header.getValue();
				// Logs every header before the known ones are picked out.
				Log.d(TAG, name + ":" + value);
			}
			headers = httpResp.getHeaders("OtaPackageLength");
			if (headers.length > 0) {
				mOtaPackageLength = headers[0].getValue();
			}
			headers = httpResp.getHeaders("OtaPackageName");
			if (headers.length > 0) {
				mOtaPackageName = headers[0].getValue();
			}
			headers = httpResp.getHeaders("OtaPackageVersion");
			if (headers.length > 0) {
				mOtaPackageVersion = headers[0].getValue();
			}
			headers = httpResp.getHeaders("OtaPackageUri");
			// Reset so a response without this header yields false instead of reusing an earlier
			// path.
			mTargetURI = "";
			if (headers.length > 0) {
				mTargetURI = headers[0].getValue();
			}
			headers = httpResp.getHeaders("OtaPackageInfo");
			if (headers.length > 0) {
				mDetailInfo = headers[0].getValue();
				// The header holds a URL; readData replaces it with the downloaded text, or with
				// "" if the download fails.
				mDetailInfo = readData(mDetailInfo);
			}
			result = mTargetURI != null && mTargetURI.length() > 0;
		}
		return result;
	}

	/**
	 * Checks Wi-Fi, then mobile, then Ethernet, stopping at the first connected one; missing
	 * mobile or Ethernet info counts as not connected.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean con_result = true;

		con_result = (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnected());

		if (!con_result) {
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
				con_result = conMan.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE).isConnected();
			} else
				con_result = false;
		}
		if (!con_result) {
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) != null) {
				con_result = conMan.getNetworkInfo(
						ConnectivityManager.TYPE_ETHERNET).isConnected();
			} else
				con_result = false;
		}

		return con_result;
	}

	/**
	 * True when Wi-Fi is connected, otherwise Ethernet's state; mobile data is never counted, and
	 * missing Ethernet info gives false.
	 */
	public static boolean isWiFi(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean con_result = true;

		if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {

		} else {
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) != null) {
				con_result = conMan.getNetworkInfo(
						ConnectivityManager.TYPE_ETHERNET).isConnected();
			} else
				con_result = false;
		}
		return con_result;
	}

	/**
	 * A null URL, a non-200 status or any exception all give an empty string; otherwise the body
	 * is read in 1024-byte chunks.
	 */
	public static String readData(String url) {
		String result = "";
		if (url != null)
			try {
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				HttpClient httpClient = CustomHttpClient.createHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response = httpClient.execute(httpGet);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();

					int nByteRead = 0;
					byte[] buff = new byte[1024];
					while ((nByteRead = is.read(buff)) != -1) {
						sb.write(buff, 0, nByteRead);
					}
				} else {
					return "";
				}
				// Decodes the collected bytes with the platform default charset.
				result = sb.toString();
			} catch (Exception e) {
				return "";
			}

		return result;

	}

	// reads hidden SystemProperties from Android using Reflection
	public static class SystemPropertiesProxy {

		/**
		 * This class cannot be instantiated
		 */
		private SystemPropertiesProxy() {
		}

		/**
		 * Get the value for the given key.
		 * 
		 * @return an empty string if the value can't be read
		 * @throws IllegalArgumentException
		 */
		public static String get(Context context, String key)
				throws IllegalArgumentException {

			String ret = "";

			try {
				// The properties class is hidden, so it is loaded by name and its static
				// get(String) is invoked by reflection; the receiver argument is ignored for a
				// static method.
				ClassLoader cl = context.getClassLoader();
				@SuppressWarnings("rawtypes")
				Class SystemProperties = cl
						.loadClass("android.os.SystemProperties");
				// Parameters Types
				@SuppressWarnings("rawtypes")
				Class[] paramTypes = { String.class };
				Method get = SystemProperties.getMethod("get", paramTypes);
				// Parameters
				Object[] params = { new String(key) };
				ret = (String) get.invoke(SystemProperties, params);
			}

			catch (IllegalArgumentException iAE) {
				// Argument errors pass through to the caller, while any other reflection failure
				// returns an empty string.
				throw iAE;
			} catch (Exception e) {
				ret = "";
			}
			return ret;
		}

		/**
		 * Get the value for the given key.
		 * 
		 * @return def if the value can't be read
		 * @throws IllegalArgumentException
		 */
		public static String get(Context context, String key, String def)
				throws IllegalArgumentException {
			// The two-argument get returns def when the property is unset, and def is also the
			// result if reflection fails.
			String ret = def;

			try {
				ClassLoader cl = context.getClassLoader();
				@SuppressWarnings("rawtypes")
				Class SystemProperties = cl
						.loadClass("android.os.SystemProperties");
				// Parameters Types
				@SuppressWarnings("rawtypes")
				Class[] paramTypes = { String.class, String.class };
				Method get = SystemProperties.getMethod("get", paramTypes);
				// Parameters
				Object[] params = { new String(key), new String(def) };
				ret = (String) get.invoke(SystemProperties, params);
			}

			catch (IllegalArgumentException iAE) {
				throw iAE;
			} catch (Exception e) {
				ret = def;
			}
			return ret;
		}

	}

}
