/*
 * Polls an update server on a timer while auto-check is on and no download is running, and records
 * any offered update. Each start reloads the last check time from ApplicationPreferences, then
 * either schedules UpdateTimeTask on a new Timer or stops the service. Each timer tick calls
 * checkNewVersion on the timer thread. That method skips the check when offline or when under 12
 * hours have passed since the last one. Otherwise it calls requestRemoteServerForUpdate, which
 * sends a HEAD request to the URL from getRemoteUri and copies the update's response headers into
 * ApplicationPreferences. When an update is found, the service shows a notification, and the first
 * tick after it is more than 5 minutes old cancels it.
 */
package android.prestigio.update.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.prestigio.update.utils.CustomHttpClient;
import android.prestigio.update.utils.DateTimeUtils;
import android.prestigio.update.utils.HttpConnectionUtils;
import android.prestigio.update.utils.HttpHeaderUtils;
import android.prestigio.update.utils.Log;
import android.prestigio.update.utils.NotificationUtils;
import android.prestigio.update.utils.SystemPropertiesUtils;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

public class CheckNewVersionService extends Service {

    private final static String TAG = "PrestigioUpdateService";

    private Timer mUpdateTimer;
    private UpdateTimeTask mUpdateTimeTask;
    /**
     * Time in epoch milliseconds when the found-update notification was last shown; 0 means none
     * has been shown by this instance, which turns off the 5-minute auto-cancel.
     */
    private long mLastNotificationShowTime;
    /**
     * Time in epoch milliseconds of the last check; onStart reloads it from preferences so the
     * 12-hour spacing survives a service restart.
     */
    private long mLastUpdateTime;
    private NotificationUtils notificationUtils;

    /**
     * Every call reaches onStart, which cancels and reschedules the timer, so the first check is
     * again delayed by one minute.
     */
    public static void startUpdate(Context context) {
        Intent intent = new Intent(context, CheckNewVersionService.class);
        context.startService(intent);
    }

    public CheckNewVersionService() {
        mLastNotificationShowTime = 0;
        mLastUpdateTime = 0;
        mUpdateTimer = new Timer();
        mUpdateTimeTask = null;
        notificationUtils = new NotificationUtils();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Must be read before any tick runs, because checkNewVersion compares against it.
        mLastUpdateTime = ApplicationPreferences.getLastUpdateTime();

        //Если включена авто проверка обновлений, то начать периодическую проверку обновлений.
        //Иначе отменить предыдущие проверки
        boolean bAutoCheck = ApplicationPreferences.isAutoCheck();
        boolean bDownloadInProgress = ApplicationPreferences.isDownloadInProgress();

        // Polling runs only while auto-check is on and no download is running; otherwise the
        // service ends itself.
        if (bAutoCheck && !bDownloadInProgress) {
            //Отменяем предыдущий таймер и начинаем проверку заново
            int updateTimeMin = 60;
            // A cancelled Timer cannot be reused and drops its queued tasks, so the old one is
            // cancelled and a fresh one built; this keeps repeated starts from stacking timers.
            if (mUpdateTimer != null)
                mUpdateTimer.cancel();
            mUpdateTimer = new Timer();
            // Delay is 1*60*1000 = 60000 ms and period is 60*60*1000 = 3600000 ms, so the first
            // tick comes after one minute and later ticks come hourly.
            mUpdateTimer.schedule(new UpdateTimeTask(), 1 * 60 * 1000, updateTimeMin * 60 * 1000);
        } else {
            if (mUpdateTimeTask != null)
                mUpdateTimeTask.cancel();
            Log.d(TAG, "::: stop self");
            // onDestroy then cancels the timer.
            stopSelf();
        }
    }

    public static String getRemoteUri() {
        // Only the product name is URL-encoded; host, version, serial and language are inserted as
        // returned. LN is the default locale's language code, such as "en".
        String uri = "http://" + SystemPropertiesUtils.getRemoteHost() + "/OTA/?product=" + Uri.encode(SystemPropertiesUtils.getProductName()) + "&version=" + SystemPropertiesUtils.getSystemVersion() + "&SN=" + SystemPropertiesUtils.getPhoneSerialNumber() + "&LN=" + Locale.getDefault().getLanguage();
        Log.d(TAG, "URL " + uri);
        return uri;
    }


    /**
     * Runs on the Timer's background thread.
     */
    private void checkNewVersion() {
        //Если уведомление показано более 5 минут назад - закрыть его
        if (mLastNotificationShowTime != 0 && (System.currentTimeMillis() - mLastNotificationShowTime) > 5 * 60 * 1000) {
            notificationUtils.cancelSystemUpdateFoundNotification();
        }
        if (!HttpConnectionUtils.isInternetConnected()) {
            //Если нет коннекта к интернет, то прекратить обновление
            Log.d(TAG, "offline");
            return;
        } else if (System.currentTimeMillis() - mLastUpdateTime > 12 * 60 * 60 * 1000) {
            //Проверить только если продошло не менее 12 (двенадцати) часов с момента последней проверки
            mLastUpdateTime = System.currentTimeMillis();
            try {
                Date date = Calendar.getInstance().getTime();
                String strDate = DateTimeUtils.SIMPLE_DATE_FORMAT.format(date);
                ApplicationPreferences.setLastUpdateString(strDate);
                ApplicationPreferences.setLastUpdateTime(mLastUpdateTime);

                // Network, URI or header errors land in the catch below and leave the
                // found-version flag as it was.
                boolean bNewVersion = requestRemoteServerForUpdate();
                if (bNewVersion) {
                    ApplicationPreferences.setFoundNewVersion(true);
                    notificationUtils.showSystemUpdateFoundNotification();
                    mLastNotificationShowTime = System.currentTimeMillis();
                } else {
                    ApplicationPreferences.setFoundNewVersion(false);
                }
            } catch (Exception e) {
                Log.d(TAG, "error check new version" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Only response headers are used. The result is true only for a 200 reply with a non-empty
     * target URI, and only in that case are preferences written.
     */
    public static boolean requestRemoteServerForUpdate() throws IOException, ClientProtocolException, URISyntaxException {
        final HttpClient httpClient = CustomHttpClient.createHttpClient();
        final URI uri = new URI(getRemoteUri());
        final HttpHead httpHead = new HttpHead(uri);

        httpHead.setHeader(HttpHeaderUtils.REQUEST_HEADER_ACCEPT_LANGUAGE);
        httpHead.setHeader(HttpHeaderUtils.REQUEST_HEADER_CLIENT_LANGUAGE);
        httpHead.setHeader(HttpHeaderUtils.REQUEST_HEADER_X_DEVICEID);
        httpHead.setHeader(HttpHeaderUtils.REQUEST_HEADER_X_DEVICEID2);
        httpHead.setHeader(HttpHeaderUtils.REQUEST_HEADER_X_ATT_DEVICEID);
        HttpResponse response = httpClient.execute(httpHead);

        boolean bHasNewVersion = false;

        // Any status other than 200 returns false without touching preferences.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            HttpHeaderUtils.printHeadersToLog(TAG, response);
            String targetURI = HttpHeaderUtils.getTargetURI(response);
            if (!TextUtils.isEmpty(targetURI)) {
                bHasNewVersion = true;

                // The target URI is treated as a path on the same host; DownloadService later
                // reads the resulting OTA URI as its download source.
                String sUpdateURI = "http://" + SystemPropertiesUtils.getRemoteHost() + targetURI;
                ApplicationPreferences.setOtaUri(sUpdateURI);
                ApplicationPreferences.setOtaVersion(HttpHeaderUtils.getPackageVersion(response));
                ApplicationPreferences.setOtaName(HttpHeaderUtils.getOtaPackageName(response));
                ApplicationPreferences.setUpdateLog(HttpHeaderUtils.getDetailInfo(response));
                ApplicationPreferences.setOtaPackageLength(HttpHeaderUtils.getPackageLength(response));
                ApplicationPreferences.setFileImgName(HttpHeaderUtils.getImageFileName(response));
                ApplicationPreferences.setFilePathName(HttpHeaderUtils.getImageFilePath(response));
                ApplicationPreferences.setIsExternal(HttpHeaderUtils.isExternal(response));
                ApplicationPreferences.setRebootMsg(HttpHeaderUtils.getRebootMessage(response));
                ApplicationPreferences.setRebootMode(HttpHeaderUtils.getRebootMode(response));
                ApplicationPreferences.setRebootFileName(HttpHeaderUtils.getRebootFileName(response));
                ApplicationPreferences.setRebootFilePath(HttpHeaderUtils.getRebootFilePath(response));
                ApplicationPreferences.setRebootFilePath2(HttpHeaderUtils.getRebootFilePath2(response));
                ApplicationPreferences.setRebootNote(HttpHeaderUtils.getRebootNote(response));

            }
        }
        return bHasNewVersion;
    }

    @Override
    public void onDestroy() {
        // Cancelling the Timer also drops any scheduled UpdateTimeTask, so no check runs after the
        // service is destroyed.
        if (mUpdateTimeTask != null) {
            mUpdateTimeTask.cancel();
        }
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Inner (non-static) so that run can call checkNewVersion and use the service's fields.
     */
    private class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            // This lowers the priority of the Timer's single worker thread, so the setting also
            // holds for every later tick.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

            checkNewVersion();
        }
    }
}
