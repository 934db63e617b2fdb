/*
 * Downloads the OTA package whose URI is stored in ApplicationPreferences. Each onStartCommand
 * reads that URI and turns every '#' into '&'. It then cancels any running DownloadFileAsyncTask
 * and starts a new one on the serial executor. onDestroy tears down the current task the same way.
 * The static helpers start and stop the service through the UpdateApplication instance.
 */
package android.prestigio.update.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.prestigio.update.UpdateApplication;
import android.prestigio.update.asynctasks.DownloadFileAsyncTask;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.prestigio.update.utils.Log;

public class DownloadService extends Service {

    private final static String TAG = "DownloadService";

    private String mUrl = null;
    private String mUri = null;
    /**
     * Passed to each new DownloadFileAsyncTask. This class assigns neither field, so the task gets
     * 0 and false.
     */
    private long mContentLength;
    private boolean mAcceptRanges;
    private DownloadFileAsyncTask mDownloadFileAsyncTask = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mDownloadFileAsyncTask != null) {
            // The reference is dropped only after both the AsyncTask cancel (with interrupt) and
            // the task's own mIsAlive flag are cleared.
            mDownloadFileAsyncTask.cancel(true);
            mDownloadFileAsyncTask.mIsAlive = false;
            mDownloadFileAsyncTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart");
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // The URI comes from preferences, not from the intent, so a sticky restart with a null
        // intent still finds its source.
        mUrl = ApplicationPreferences.getOtaUri();
        if (mUrl != null) {
            // For example, "a#b" becomes "a&b". If no URI is stored, null goes through unchanged.
            mUrl = mUrl.replace("#", "&");
        }
        mUri = mUrl;
        Log.d(TAG, "Service start download from " + mUrl);
        // A new start restarts the download instead of running two tasks side by side.
        if (mDownloadFileAsyncTask != null) {
            Log.d(TAG, "mDownloadFileAsyncTask != null");
            mDownloadFileAsyncTask.cancel(true);
            mDownloadFileAsyncTask.mIsAlive = false;
            mDownloadFileAsyncTask = null;
        }
        mDownloadFileAsyncTask = new DownloadFileAsyncTask(mUrl, mUri, mContentLength, mAcceptRanges);
        // On SERIAL_EXECUTOR, AsyncTasks in the process run one at a time, so the new task waits
        // behind any task still running there.
        mDownloadFileAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mUrl);

        // START_STICKY lets the system recreate the service after killing it and call this method
        // again.
        return START_STICKY;
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory" + level);
        super.onTrimMemory(level);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d(TAG, "onBind");
        return null;
    }

    public static void startDownloadService() {
        Log.d(TAG, "startDownloadService");
        // The intent's action and data are not read by onStartCommand; only the explicit component
        // matters.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationPreferences.getOtaUri()), UpdateApplication.getInstance(), DownloadService.class);
        UpdateApplication.getInstance().startService(intent);
    }

    public static boolean stopDownloadService() {
        Log.d(TAG, "stopDownloadService");
        Intent intent = new Intent(Intent.ACTION_SHUTDOWN, Uri.parse(""), UpdateApplication.getInstance(), DownloadService.class);
        // Returns true only if a running instance was stopped.
        return UpdateApplication.getInstance().stopService(intent);
    }
}
