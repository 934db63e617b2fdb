/*
 * Screen that lets the user switch periodic update checks on or off, ask a server for a newer
 * system package, download it through a separate service and hand the finished file to an
 * installer screen. All state lives in one shared preferences file. CheckServer writes what the
 * server reports. onResume reads the found, downloading and complete flags to decide what the
 * single button does. The static handler receives download progress and moves those flags forward.
 * Managed dialogs built in onCreateDialog carry most follow-up actions, so a typical run goes
 * check, yes/no dialog, download bar, a recreate at 100, then install.
 */
package android.prestigio.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Settings of PrestigioUpdate
 */

public class Settings extends Activity {

    /**
     * Static, so each onCreate replaces it and it always refers to the most recent instance's
     * handler. It is package-visible, so other classes in this package can post progress to it
     * without holding the activity. It is created on the main thread, so its messages are handled
     * there.
     */
    static Handler handler;
    /**
     * Name of the single preferences file that every key below is stored in; onCreate opens it
     * with mode 0, the private mode.
     */
    static public String prefFile = "android.prestigio.update.prestigio_ota";
    /**
     * Public so other classes can use the same keys. Changing a string here makes values already
     * stored under the old key unreachable.
     */
    public static final String PREF_AUTO = "android.prestigio.update.auto_check";
    public static final String PREF_LAST_UPDATE = "android.prestigio.update.last_update";
    public static final String PREF_FOUND = "android.prestigio.update.found_new_version";
    public static final String PREF_DOWNLOAD = "android.prestigio.update.download_process";
    public static final String PREF_DOWNLOAD_COMPLETE = "android.prestigio.update.download_complete";
    public static final String PREF_DOWNLOAD_PAUSE = "android.prestigio.update.download_pause";
    public static final String PREF_UPDATE_LOG = "android.prestigio.update.update_log";
    public static final String PREF_OTA_NAME = "android.prestigio.update.otaPackageName";
    /**
     * Holds the package size as a decimal string. It is parsed with Long.valueOf, so a non-numeric
     * value throws when the screen shows a found package.
     */
    public static final String PREF_OTA_LENGTH = "android.prestigio.update.otaPackageLength";
    public static final String PREF_OTA_URI = "android.prestigio.update.otaPackageURI";
    public static final String PREF_OTA_VERSION = "android.prestigio.update.version";
    public static final String PREF_LAST_TIME = "android.prestigio.update.last_time";
    public static final String PARAM_REBOOT_FILE = "android.prestigio.update.reboot_file";
    public static final String PARAM_REBOOT_COPY_FILE = "android.prestigio.update.reboot_cp_file";
    public static final String PARAM_REBOOT_MSG = "android.prestigio.update.reboot_msg";
    public static final String PARAM_REBOOT_MODE = "android.prestigio.update.param_reboot_mode";
    /**
     * When both are non-empty, these replace the fixed update.img location in onResume and the
     * install click. A non-empty path alone also redirects the temp-file delete and the first
     * external-card write probe.
     */
    public static final String PARAM_FILE_IMG_NAME = "android.prestigio.update.param_file_img_name";
    public static final String PARAM_FILE_PATH_NAME = "android.prestigio.update.param_file_path_name";
    /**
     * When true, every download path goes to the external-card dialog instead of starting the
     * download directly.
     */
    public static final String PARAM_IS_EXT = "android.prestigio.update.param_is_external";

    /**
     * Ids passed to showDialog and switched on in onCreateDialog. The Activity builds each dialog
     * once per id and reuses it afterwards, so the values only need to be distinct.
     */
    private static final int DIALOG_NO_CONNECT = 1;
    private static final int DIALOG_NOT_AVAILABLE = 2;
    private static final int DIALOG_YES_NO = 3;
    private static final int DIALOG_PROGRESS = 4;
    private static final int DIALOG_DOWNLOAD_PROGRESS = 5;
    private static final int DIALOG_SERVER_ERROR = 6;
    private static final int DIALOG_SERVER_TIMEOUT = 7;
    private static final int DIALOG_ALERT_EXT = 8;
    private static final int DIALOG_FREE_SPACE = 9;

    private String TAG = "PrestigioSettings";
    private SharedPreferences mPreferences;

    private Switch autoCheckSwitch;
    private Button btnCheckNow;
    /**
     * Shared by the spinner and the download bar, whichever was created last. The handler and
     * onResume null-check it, and onResume sets it back to null once the download is complete.
     */
    private ProgressDialog mProgressDialog;
    private TextView tvLastCheck;
    private TextView tvChangeLog;
    private TextView tvVersion;
    /**
     * Kept so that a later progress message or a completed download can cancel these two dialogs
     * while they are still open. Both stay null until their dialog is first created.
     */
    private AlertDialog dialogNoConnect;
    private AlertDialog dialogTimeOut;
    /**
     * Most recent server-check task. A new one is made for each check because an AsyncTask can
     * execute only once.
     */
    CheckServer chServer;

    /**
     * Fixed mount points used to look for update files and to build install paths. FLASH_ROOT2 is
     * used only by the last external-card write probe.
     */
    private String FLASH_ROOT = "/mnt/sdcard";
    private String FLASH_ROOT2 = "/mnt/sdcard2";
    private String CACHE_ROOT = "/cache/recovery";
    private String CACHE_R = "/cache";
    private String SDCARD_ROOT = "/mnt/extsd";

    private String mOtaPackageUri = "";

    /**
     * Size in bytes of the found package, set from PREF_OTA_LENGTH in onResume or when the yes/no
     * dialog is built. Every free-space check compares against it, so while it is 0 any positive
     * free space passes.
     */
    private long download_size = 0;

    /**
     * Binds the switch and the text views, opens the preferences and installs the progress
     * handler. The button gets no action here; onResume sets it, since the action depends on flags
     * that can change while the screen is away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        autoCheckSwitch = (Switch) findViewById(R.id.swh_auto_check);
        btnCheckNow = (Button) findViewById(R.id.btn_check_now);
        // Every later read and write in this class goes through this one instance, so each commit
        // is visible to the next read right away.
        mPreferences = getSharedPreferences(prefFile, 0);
        // A missing key counts as enabled, so on a first run the switch starts on.
        boolean check = mPreferences.getBoolean(PREF_AUTO, true);
        autoCheckSwitch.setChecked(check);
        autoCheckSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The choice is committed synchronously before the service is started or stopped.
                // Starting uses ACTION_VIEW and stopping uses ACTION_SHUTDOWN, both with an empty
                // Uri; the explicit class selects the service in each case.
                SharedPreferences.Editor ed = mPreferences.edit();
                ed.putBoolean(PREF_AUTO, isChecked);
                ed.commit();
                if (isChecked) {
                    startService(new Intent(Intent.ACTION_VIEW, Uri.parse(""),
                            getApplicationContext(), PrestigioUpdateService.class));
                } else {
                    stopService(new Intent(Intent.ACTION_SHUTDOWN,
                            Uri.parse(""), getApplicationContext(),
                            PrestigioUpdateService.class));
                }
            }
        });

        // Download progress and status messages (negative codes) from the download service
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // arg1 carries either a percentage from 0 to 100 or a negative status code. The
                // download flag is read again for every message because buttons and dialogs change
                // it between messages.
                int progress = msg.arg1;
                boolean download = mPreferences.getBoolean(PREF_DOWNLOAD,
                        false);
                // Every message, whatever its value, first closes an open no-connection or timeout
                // dialog.
                if (dialogNoConnect != null)
                    dialogNoConnect.cancel();
                if (dialogTimeOut != null)
                    dialogTimeOut.cancel();
                if (download) {
                    // The first showDialog for this id builds the bar through onCreateDialog, and
                    // that case assigns mProgressDialog, which the next line relies on. Example:
                    // arg1 of 42 while downloading moves the bar to 42 of a maximum of 100.
                    if (mProgressDialog == null) {
                        showDialog(DIALOG_DOWNLOAD_PROGRESS);
                    }
                    mProgressDialog.setProgress(progress);
                    mProgressDialog.show();
                }

                // 100 means finished. The complete flag is set and the downloading flag cleared
                // before recreate(), so the rebuilt screen's onResume takes the complete branch
                // and can turn the button into an install button.
                if (progress == 100) {
                    mPreferences.edit()
                            .putBoolean(PREF_DOWNLOAD_COMPLETE, true).commit();
                    mPreferences.edit().putBoolean(PREF_DOWNLOAD, false)
                            .commit();
                    if (mProgressDialog != null)
                        mProgressDialog.cancel();
                    recreate();
                } else if (progress == -3) {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    showDialog(DIALOG_SERVER_ERROR);
                } else if (progress == -4) {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    if (download)
                        showDialog(DIALOG_SERVER_TIMEOUT);
                } else if (progress == -1) {
                    if (mProgressDialog != null)
                        mProgressDialog.cancel();
                } else if (progress == -2) {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    // The same connectivity test the button handlers use, so the outcome matches
                    // what a fresh tap would see.
                    if (!PrestigioUpdateService.isConnected(Settings.this)) {
                        showDialog(DIALOG_NO_CONNECT);
                    } else if (download)
                        showDialog(DIALOG_SERVER_TIMEOUT);
                }
            }

        };

        tvLastCheck = (TextView) findViewById(R.id.tvLastCheck);
        tvChangeLog = (TextView) findViewById(R.id.change_log);
        tvVersion = (TextView) findViewById(R.id.new_version);

        // A task that is never executed, so chServer is non-null from the start; cancelling it
        // before any execute only marks it cancelled.
        chServer = new CheckServer();
    }

    /**
     * Rebuilds the button's action every time the screen returns. It chooses among three states
     * read from preferences: nothing found (the button checks the server), a package found (the
     * button starts the download), and a download complete with a file present (the button
     * installs). It also refreshes the last-check line.
     */
    @Override
    protected void onResume() {
        boolean found = mPreferences.getBoolean(PREF_FOUND, false);
        boolean download = mPreferences.getBoolean(PREF_DOWNLOAD, false);
        boolean complete = mPreferences.getBoolean(PREF_DOWNLOAD_COMPLETE,
                false);
        boolean download_pause = mPreferences.getBoolean(
                PREF_DOWNLOAD_PAUSE, false);
        if (found) {
            String str_size = "";
            // Sizes use integer division. 5242880 bytes gives 5242880/1024/1024 = 5, shown as 5
            // MB. 500000 gives 0 MB, so it falls to 500000/1024 = 488 KB. 700 stays 700 B.
            // Fractions are dropped, so 1572864 bytes shows as 1 MB.
            long size = Long.valueOf(mPreferences.getString(
                    PREF_OTA_LENGTH, "0"));
            download_size = size;
            if (size >= 1024) {
                if (size / 1024 / 1024 > 0)
                    str_size = String.valueOf(size / 1024 / 1024) + " MB";
                else
                    str_size = String.valueOf(size / 1024) + " KB";
            } else
                str_size = String.valueOf(size) + " B";
            tvVersion.setText(String.format(getResources().getString(
                    R.string.new_version_found), mPreferences.getString(PREF_OTA_VERSION, ""),
                    str_size));
            tvChangeLog
                    .setText(mPreferences.getString(PREF_UPDATE_LOG, ""));
            // Download button. The checks run in this order: one model that also needs mounted
            // storage, then a model list or the external flag that send the user to the card
            // dialog, and only otherwise a free-space check followed by starting the download
            // service with the stored package URI.
            btnCheckNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a network, nothing starts and only the no-connection dialog appears;
                    // its buttons also stop the download service.
                    if (!PrestigioUpdateService.isConnected(Settings.this)) {
                        showDialog(DIALOG_NO_CONNECT);
                    } else {
                        String model = PrestigioUpdateService
                                .getOtaProductName(Settings.this);
                        Log.d("TAG", "check for model= " + model);
                        boolean is_check_ext = mPreferences.getBoolean(
                                PARAM_IS_EXT, false);
                        // The model lists are comma-joined strings tested with String.contains, a
                        // substring search. A model name matches if it appears anywhere in the
                        // text, including inside a longer name.
                        String mCheck = "PMP3470B,PMP3270B,GV5850,PMP3770B,PMP5770D,"
                                + "PMP3870C,PMP5580C,PMT5587_Wi,PMP5588C,PMP3970B,"
                                + "PMP3970B_DUO,PMT5677C_DUO,PMP5670C_DUO,PAP7600DUO";
                        String phCheck = "PAP3350DUO";
                        if (phCheck.contains(model) && !SDCardExists()) {
                            showDialog(DIALOG_ALERT_EXT);
                        } else if (!mCheck.contains(model) && !is_check_ext) {
                            if (isMemorySizeAvailableAndroid(download_size,
                                    true)) {
                                // On success the label switches to its continue text, the
                                // determinate bar appears and the pause flag is written false.
                                // With too little space only the free-space dialog appears, and
                                // its OK closes the screen.
                                startService(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(mPreferences.getString(
                                                PREF_OTA_URI, "")),
                                        getApplicationContext(),
                                        DownloadService.class));
                                btnCheckNow
                                        .setText(R.string.btn_ctn_download);
                                showDialog(DIALOG_DOWNLOAD_PROGRESS);
                                mPreferences.edit()
                                        .putBoolean(PREF_DOWNLOAD_PAUSE, false)
                                        .commit();
                            } else {
                                showDialog(DIALOG_FREE_SPACE);
                            }
                        } else
                            showDialog(DIALOG_ALERT_EXT);
                    }
                }
            });
            // The label follows the download flag, so a screen reopened during a download offers
            // to continue rather than to start.
            if (download)
                btnCheckNow.setText(R.string.btn_ctn_download);
            else
                btnCheckNow.setText(R.string.btn_download);
            // Runs only after a finished download. It first closes leftover connection dialogs
            // that a late failure message may have opened.
            if (complete) {
                if (dialogNoConnect != null)
                    dialogNoConnect.cancel();
                if (dialogTimeOut != null)
                    dialogTimeOut.cancel();

                // Eight candidate locations for a downloaded package. If a custom image name and
                // path are both stored, that file replaces the default update.img under
                // FLASH_ROOT; the other seven are fixed.
                File imgFile = new File(FLASH_ROOT, "update.img");
                File flashZip = new File(FLASH_ROOT, "update.zip");
                File sdZip = new File(SDCARD_ROOT, "update.zip");
                File cacheRecoveryZip = new File(CACHE_ROOT, "update.zip");
                File cacheZip = new File(CACHE_R, "update.zip");
                File extSdZip = new File("/mnt/sdcard/external_sdcard/",
                        "update.zip");
                File storageZip = new File(
                        "/storage/external_storage/sdcard1",
                        "update.zip");
                File externalZip = new File("/mnt/external_sdcard/",
                        "update.zip");
                String img_name = mPreferences.getString(
                        PARAM_FILE_IMG_NAME, "");
                String img_path = mPreferences.getString(
                        PARAM_FILE_PATH_NAME, "");
                if (!img_name.equals("") && !img_path.equals("")) {
                    imgFile = new File(img_path, img_name);
                }

                // When none of the candidates exists, the button keeps the download action bound
                // above. If any one exists, the existence of all eight is logged and the button is
                // rebound to install.
                if (!imgFile.exists() && !flashZip.exists() && !sdZip.exists()
                        && !cacheRecoveryZip.exists() && !cacheZip.exists()
                        && !extSdZip.exists() && !storageZip.exists()
                        && !externalZip.exists()) {
                } else {
                    Log.d(TAG,
                            "file exist -"
                                    + imgFile.exists() + " "
                                    + flashZip.exists() + " " + sdZip.exists()
                                    + " " + cacheRecoveryZip.exists() + " "
                                    + cacheZip.exists()
                                    + " " + extSdZip.exists() + " "
                                    + storageZip.exists() + " "
                                    + externalZip.exists());
                    btnCheckNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The stored version is cleared first on every install tap, whichever
                            // branch follows.
                            mPreferences.edit()
                                    .putString(PREF_OTA_VERSION, "").commit();
                            String img_name = mPreferences
                                    .getString(PARAM_FILE_IMG_NAME, "");
                            String img_path = mPreferences
                                    .getString(PARAM_FILE_PATH_NAME, "");
                            if (!img_name.equals("") && !img_path.equals("")) {
                                // Name and path are joined with no separator, so the stored path
                                // must already end with one. FLAG_ACTIVITY_NEW_TASK is required
                                // because the launch goes through the application context, not the
                                // activity.
                                String update_file = img_path + img_name;
                                Intent intent = new Intent();
                                intent.setClass(Settings.this,
                                        FirmwareUpdating.class);
                                intent.putExtra(
                                        "android.prestigio.update.extra.IMAGE_PATH",
                                        update_file);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext()
                                        .startActivity(intent);
                            } else {
                                // Models whose package is handed to the installer screen with a
                                // path chosen below.
                                String mCheck = "PMP3170B,PMP3170BEN,PMP3270B,GV5850,"
                                        + "PMP3470B,PMP3770B,PMP5197DULTRA,PMP5880D,PMP7570C3G,"
                                        + "GV7777,GV7780,PAP7500GB16,PAP7500GB32,PAP7500,PMP7280C3G,"
                                        + "PMT7287_3G,PMT7077D3G_QUAD,PMP7079E3G_QUAD,"
                                        + "PMT7077_3G,PMP7910D3G_QUAD,PMP7079D3G_QUAD,PMP7280D3G_QUAD,"
                                        + "PMP7280C3G_QUAD,PMP5785C3G_QUAD,PMP7480D3G_QUAD,PMT7287C3G,PMP7380D3G,"
                                        + "PMP3570C,PER5684BC,PMT3677_Wi,PMP3670B,PER5574BC,PMP3670B-WH,PMP7170B3G," +
                                        "PMT7177B3G_DUO,PMP7170B3G_DUO,PMP7170B3GCE,PMP5770D,"
                                        + "PMT5677C_DUO,PMP5670C_DUO,"
                                        + "PMP3870C,PMT5587_Wi,PMP5588C,PMP3970B,PMP3970B_DUO,PMP5580C,"
                                        + "PER5474BC,PAP4323,PAP5430,PAP5500DUO,"
                                        + "PAP5450DUO,PAP5451DUO,PAP3400DUO,PER5364BC,"
                                        + "PAB2411,PAD2411";
                                // The model name comes from the update service and decides both
                                // list membership and the path.
                                String model = PrestigioUpdateService
                                        .getOtaProductName(Settings.this);
                                if (mCheck.contains(model)) {
                                    Intent firmwareIntent = new Intent();
                                    firmwareIntent.setClass(Settings.this,
                                            FirmwareUpdating.class);

                                    // Location of the update package depends on the device model
                                    String updatePath = SDCARD_ROOT
                                            + "/update.zip";

                                    Log.d(TAG, "device model is " + model);
                                    if (model.equals("PMP3270B"))
                                        updatePath = SDCARD_ROOT + "/update.zip";

                                    if (model.equals("GV5850"))
                                        updatePath = SDCARD_ROOT + "/update.zip";

                                    if (model.equals("PMP3470B"))
                                        updatePath = SDCARD_ROOT + "/update.zip";
                                    // This one model goes to the recovery cache directory; the
                                    // rest of this run goes to FLASH_ROOT.
                                    if (model.equals("PMP5880D"))
                                        updatePath = CACHE_ROOT + "/update.zip";
                                    if (model.equals("PMP5597D"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP5197DULTRA"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP3170B"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP3170BEN"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("GV7777"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7170B3G"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7170B3GCE"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMT7177B3G_DUO"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7170B3G_DUO"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("GV7780"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7570C3G"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7570C3GCE"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7280C3G"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAP7500GB16"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAP7500GB32"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAP7500"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMT7287_3G"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMT7077_3G"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7079D3G_QUAD"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7910D3G_QUAD"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7079E3G_QUAD"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMT7077D3G_QUAD"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7280C3G_QUAD"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7280D3G_QUAD"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP5785C3G_QUAD"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7480D3G_QUAD"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMT7287C3G"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAB2411"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAD2411"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PMP7380D3G"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAP4323"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAP5430"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAP5500DUO"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAP5450DUO"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAP5451DUO"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAP3400DUO"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAP3350DUO"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAP7600DUO"))
                                        updatePath = FLASH_ROOT + "/update.zip";
                                    if (model.equals("PAP5501"))
                                        updatePath = FLASH_ROOT + "/update.zip";

                                    // These blocks come after the FLASH_ROOT run, so they take
                                    // precedence for any model listed in both. Each one logs the
                                    // path it chose.
                                    if (model.equals("PMP3570C")) {
                                        updatePath = CACHE_R +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PMT3677_Wi")) {
                                        updatePath = CACHE_R +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PMP3670B")) {
                                        updatePath = CACHE_R +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PAB2411")) {
                                        updatePath = CACHE_R +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PAD2411")) {
                                        updatePath = CACHE_R +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PER5574BC")) {
                                        updatePath = CACHE_R +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PMP3670B-WH")) {
                                        updatePath = CACHE_R +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PER5474BC")) {
                                        updatePath = CACHE_R +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PER5684BC")) {
                                        updatePath = CACHE_R +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PER5364BC")) {
                                        updatePath = CACHE_R +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    // These models resolve to FLASH_ROOT, and the log records that
                                    // resolved path.
                                    if (model.equals("PMP5770D")) {
                                        updatePath = FLASH_ROOT +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PMP5670C_DUO")) {
                                        updatePath = FLASH_ROOT +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PMT5677C_DUO")) {
                                        updatePath = FLASH_ROOT +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PMP3870C")) {
                                        updatePath = FLASH_ROOT +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PMP5580C")) {
                                        updatePath = FLASH_ROOT +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PMT5587_Wi")) {
                                        updatePath = FLASH_ROOT +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PMP5588C")) {
                                        updatePath = FLASH_ROOT +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PMP3970B")) {
                                        updatePath = FLASH_ROOT +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    if (model.equals("PMP3970B_DUO")) {
                                        updatePath = FLASH_ROOT +
                                                "/update.zip";
                                        Log.d(TAG, "file for cache is " + updatePath);
                                    }
                                    
                                    // The chosen path travels under the same IMAGE_PATH extra key
                                    // that the custom-image branch sets.
                                    Intent updateIntent = firmwareIntent
                                            .putExtra(
                                                    "android.prestigio.update.extra.IMAGE_PATH",
                                                    updatePath);
                                    updateIntent
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(
                                            updateIntent);
                                } else
                                    sendBroadcast(new Intent(
                                            Intent.ACTION_MEDIA_MOUNTED, Uri
                                                    .parse("file://"
                                                            + FLASH_ROOT)));
                            }
                        }
                    });
                    // After rebinding, the label becomes install, the complete flag is written
                    // again, and the progress dialog is dismissed and the field cleared so the
                    // handler's null checks skip it.
                    btnCheckNow.setText(R.string.btn_install);
                    mPreferences.edit()
                            .putBoolean(PREF_DOWNLOAD_COMPLETE, true)
                            .commit();
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
            }
        } else {
            // Check button. Any previous check is cancelled before a new task runs, since one task
            // object can execute only once. The time goes to the label and to PREF_LAST_UPDATE as
            // soon as the check starts, not when it ends, in the pattern day-month-year
            // hour:minute for the default locale.
            btnCheckNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chServer != null)
                        chServer.cancel(true);
                    chServer = new CheckServer();
                    chServer.execute("");

                    String dt = new SimpleDateFormat("dd-MM-yyyy HH:mm")
                            .format(Calendar.getInstance().getTime());
                    tvLastCheck.setText(getResources().getString(
                            R.string.last_check)
                            + " " + dt);

                    mPreferences.edit().putString(PREF_LAST_UPDATE, dt)
                            .commit();
                }
            });
        }
        // Runs in every state; when nothing is stored, the localized never text is shown.
        String lastUpdate = mPreferences.getString(PREF_LAST_UPDATE,
                getResources().getString(R.string.never));
        tvLastCheck.setText(getResources().getString(R.string.last_check) + " "
                + lastUpdate);
        super.onResume();
    }

    /**
     * Returns every found and download flag to false and empties the package strings, so the next
     * onResume shows the check button again. Each put is committed separately, so each one is
     * written synchronously. PREF_OTA_LENGTH becomes empty, but it is only parsed while PREF_FOUND
     * is true, which this also clears.
     */
    private void resetParams() {
        mPreferences.edit().putBoolean(PREF_FOUND, false).commit();
        mPreferences.edit().putBoolean(PREF_DOWNLOAD, false).commit();
        mPreferences.edit().putBoolean(PREF_DOWNLOAD_COMPLETE, false)
                .commit();
        mPreferences.edit().putBoolean(PREF_DOWNLOAD_PAUSE, false).commit();
        mPreferences.edit().putString(PREF_UPDATE_LOG, "").commit();
        mPreferences.edit().putString(PREF_OTA_NAME, "").commit();
        mPreferences.edit().putString(PREF_OTA_URI, "").commit();
        mPreferences.edit().putString(PREF_OTA_LENGTH, "").commit();
        mPreferences.edit().putString(PREF_OTA_VERSION, "").commit();
    }

    /**
     * Builds a dialog for an id the first time showDialog asks for it. The Activity keeps and
     * reuses the result, so text and side effects inside a case run once per activity instance. An
     * id with no case returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_NO_CONNECT: {
                // Stored in dialogNoConnect so the handler and onResume can cancel it. Both
                // buttons stop the download service. The positive button then opens the Wi-Fi
                // picker of the system settings app by explicit component, with the Wi-Fi settings
                // action.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.no_connect))
                        .setMessage(
                                getResources().getString(R.string.no_connect_info))
                        .setPositiveButton(
                                getResources().getString(
                                        R.string.dlg_btn_settings),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        stopService(new Intent(
                                                Intent.ACTION_SHUTDOWN, Uri
                                                        .parse(""),
                                                getApplicationContext(),
                                                DownloadService.class));
                                        Intent intent = new Intent();
                                        intent.setComponent(new ComponentName(
                                                "com.android.settings",
                                                "com.android.settings.wifi.WifiPickerActivity"));
                                        intent.setAction("android.settings.WIFI_SETTINGS");
                                        startActivity(intent);
                                    }
                                })
                        .setNegativeButton(
                                getResources().getString(R.string.dlg_btn_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        stopService(new Intent(
                                                Intent.ACTION_SHUTDOWN, Uri
                                                        .parse(""),
                                                getApplicationContext(),
                                                DownloadService.class));
                                    }
                                })
                        .create();
                dialogNoConnect = (AlertDialog) dialog;
                break;
            }
            case DIALOG_NOT_AVAILABLE: {
                // Shown when the server reports nothing newer. It is not cancelable, and OK closes
                // the whole screen.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(
                                getResources()
                                        .getString(R.string.no_new_version))
                        .setNeutralButton(
                                getResources().getString(
                                        R.string.dialog_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {

                                        finish();
                                    }
                                }).create();
                break;
            }
            case DIALOG_PROGRESS: {
                // Spinner variant. It also replaces whatever mProgressDialog held.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setTitle(R.string.app_name);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog = mProgressDialog;
                break;
            }
            case DIALOG_DOWNLOAD_PROGRESS: {
                boolean download_pause = mPreferences.getBoolean(
                        PREF_DOWNLOAD_PAUSE, false);
                // Determinate bar from 0 to 100 that back cannot dismiss, so it closes only
                // through its two buttons or the handler.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setTitle(R.string.app_name);
                mProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgress(0);
                mProgressDialog.setMax(100);
                // Pause only writes the pause flag as true. The dialog closes as it does for any
                // button, and no service call is made here.
                mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        getResources().getString(R.string.btn_dlg_pause),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                mPreferences
                                        .edit()
                                        .putBoolean(PREF_DOWNLOAD_PAUSE,
                                                true).commit();
                            }
                        });
                
                // Stop resets the bar and stops the download service. The cleanup below runs only
                // when stopService returns true, which happens when the service was running.
                mProgressDialog.setButton2(getResources().getString(
                        R.string.btn_dlg_stop), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDialog.setProgress(0);
                        if (stopService(new Intent(Intent.ACTION_SHUTDOWN,
                                Uri.parse(""), Settings.this
                                        .getApplicationContext(),
                                DownloadService.class))) {
                            String model = PrestigioUpdateService
                                    .getOtaProductName(Settings.this);
                            // Chooses the directory that holds the partial file: FLASH_ROOT by
                            // default, SDCARD_ROOT for a short model list, and CACHE_ROOT when the
                            // fixed name contains the model string. Any stored custom path
                            // overrides all three.
                            String dir = FLASH_ROOT;
                            String mCheck = "PMP3270B,GV5850,PMP3470B,PMP3770B";
                            if (mCheck.contains(model))
                                dir = SDCARD_ROOT;
                            // The fixed name is the receiver of contains, so this is true whenever
                            // the model string is any part of that name.
                            if ("PMP5580D".contains(model))
                                dir = CACHE_ROOT;
                            String img_path = mPreferences.getString(
                                    PARAM_FILE_PATH_NAME, "");
                            if (!img_path.equals(""))
                                dir = img_path;
                            // Only tmp_update.tmp in that directory is deleted. A failed delete is
                            // logged, and the flags below are still reset.
                            File tmpFile = new File(dir, "tmp_update.tmp");
                            if (tmpFile.exists()) {
                                boolean dRes = tmpFile.delete();
                                if (!dRes) {
                                    Log.d(TAG, "cannot delete file");
                                }
                            }
                            // Clearing the download flag and restoring the start label lets the
                            // next tap begin a fresh download.
                            mPreferences.edit()
                                    .putBoolean(PREF_DOWNLOAD, false).commit();
                            btnCheckNow.setText(R.string.btn_download);
                        }
                    }
                });
                dialog = mProgressDialog;
                break;
            }
            // Server error. Not cancelable; OK stops the download, clears all package state
            // through resetParams and closes the screen, so the next visit starts from a fresh
            // check.
            case DIALOG_SERVER_ERROR: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(
                                getResources().getString(
                                        R.string.msg_server_error))
                        .setNeutralButton(
                                getResources().getString(
                                        R.string.dialog_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        stopService(new Intent(
                                                Intent.ACTION_SHUTDOWN, Uri
                                                        .parse(""),
                                                getApplicationContext(),
                                                DownloadService.class));
                                        resetParams();
                                        finish();
                                    }
                                }).create();
                break;
            }
            case DIALOG_SERVER_TIMEOUT: {
                // Timeout. Cancelable; OK only stops the download service and leaves the stored
                // flags for the next onResume.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(
                                getResources().getString(
                                        R.string.msg_server_timeout))
                        .setNeutralButton(
                                getResources().getString(
                                        R.string.dialog_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        stopService(new Intent(
                                                Intent.ACTION_SHUTDOWN, Uri
                                                        .parse(""),
                                                getApplicationContext(),
                                                DownloadService.class));
                                    }
                                }).create();
                // Kept so a later progress message or a completed download can cancel it.
                dialogTimeOut = (AlertDialog) dialog;
                break;
            }
            case DIALOG_YES_NO: {
                // Built when the server first reports a new package. Besides the dialog, this case
                // sets download_size, refreshes the version and log text, and rebinds the button
                // to the same download logic onResume uses for a found package. onResume ran
                // before the check finished and bound the check action.
                long size = Long.valueOf(mPreferences.getString(
                        PREF_OTA_LENGTH, "0"));
                download_size = size;
                String str_size;
                if (size >= 1024) {
                    if (size / 1024 / 1024 > 0)
                        str_size = String.valueOf(size / 1024 / 1024) + " MB";
                    else
                        str_size = String.valueOf(size / 1024) + " KB";
                } else
                    str_size = String.valueOf(size) + " B";
                tvVersion.setText(String.format(getResources().getString(
                        R.string.new_version_found), mPreferences.getString(PREF_OTA_VERSION, ""),
                        str_size));
                tvChangeLog
                        .setText(mPreferences.getString(PREF_UPDATE_LOG, ""));
                btnCheckNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!PrestigioUpdateService.isConnected(Settings.this)) {
                            showDialog(DIALOG_NO_CONNECT);
                        } else {
                            String model = PrestigioUpdateService
                                    .getOtaProductName(Settings.this);
                            boolean is_check_ext = mPreferences.getBoolean(
                                    PARAM_IS_EXT, false);
                            String mCheck = "PMP3270B,GV5850,PMP3470B,PMP3770B,"
                                    + "PMT5677C_DUO,PMP5670C_DUO,PMP5770D,"
                                    + "PMP3870C,PMP5580C,PMT5587_Wi,PMP5588C,PMP3970B,"
                                    + "PMP3970B_DUO,PAP7600DUO";
                            String phCheck = "PAP3350DUO";
                            if (phCheck.contains(model) && !SDCardExists()) {
                                showDialog(DIALOG_ALERT_EXT);
                            } else if (!mCheck.contains(model) && !is_check_ext) {
                                if (isMemorySizeAvailableAndroid(download_size,
                                        true)) {
                                    startService(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(mPreferences
                                                    .getString(
                                                            PREF_OTA_URI, "")),
                                            getApplicationContext(),
                                            DownloadService.class));
                                    btnCheckNow
                                            .setText(R.string.btn_ctn_download);
                                    showDialog(DIALOG_DOWNLOAD_PROGRESS);
                                    mPreferences
                                            .edit()
                                            .putBoolean(PREF_DOWNLOAD_PAUSE,
                                                    false).commit();
                                } else
                                    showDialog(DIALOG_FREE_SPACE);

                            } else
                                showDialog(DIALOG_ALERT_EXT);
                        }
                    }
                });
                btnCheckNow.setText(R.string.btn_download);

                // The message uses the Wi-Fi or mobile-data wording depending on the current
                // connection. It falls back to version 0.0 when none is stored, and the change log
                // follows on a new line.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(
                                String.format(getResources().getString(
                                        PrestigioUpdateService.isWiFi(getApplicationContext()) ? R.string.new_version_found
                                                : R.string.new_version_found_mobi), mPreferences.getString(
                                        PREF_OTA_VERSION, "0.0"), str_size)
                                        + "\n" +
                                        mPreferences.getString(
                                                PREF_UPDATE_LOG, "")
                        )
                        .setPositiveButton(
                                getResources().getString(
                                        R.string.dialog_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    // Yes repeats the button's checks in the same order. Unlike
                                    // the button, it neither changes the label nor writes the
                                    // pause flag before showing the bar.
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        String model = PrestigioUpdateService
                                                .getOtaProductName(Settings.this);
                                        boolean is_check_ext = mPreferences
                                                .getBoolean(PARAM_IS_EXT,
                                                        false);
                                        String mCheck = "PMP3270B,GV5850,PMP3470B,"
                                                + "PMP3770B,PMT5677C_DUO,"
                                                + "PMP5670C_DUO,PMP5770D,PMP3870C,PMT5587_Wi,PMP5588C,PMP5580C,PMP3970B,"
                                                + "PMP3970B_DUO,PAP7600DUO";
                                        String phCheck = "PAP3350DUO";
                                        if (phCheck.contains(model)
                                                && !SDCardExists()) {
                                            showDialog(DIALOG_ALERT_EXT);
                                        } else if (!mCheck.contains(model)
                                                && !is_check_ext) {
                                            if (isMemorySizeAvailableAndroid(
                                                    download_size, true)) {
                                                startService(new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(mPreferences
                                                                .getString(
                                                                        PREF_OTA_URI,
                                                                        "")),
                                                        getApplicationContext(),
                                                        DownloadService.class));
                                                // Shows the determinate bar that the handler then
                                                // drives from the service's progress messages.
                                                showDialog(DIALOG_DOWNLOAD_PROGRESS);
                                            } else
                                                showDialog(DIALOG_FREE_SPACE);
                                        } else {
                                            showDialog(DIALOG_ALERT_EXT);
                                        }
                                    }
                                })
                        .setNegativeButton(
                                getResources().getString(
                                        R.string.dialog_btn_no),
                                new DialogInterface.OnClickListener() {
                                    // No just closes the dialog. The found flag stays set, so the
                                    // button still offers the download.
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                    }
                                }).create();
                break;
            }
            case DIALOG_ALERT_EXT: {
                // Asks the user to confirm an external card. OK writes and deletes a one-character
                // 1.txt in a series of directories. Each later probe runs only while every earlier
                // one has failed, so the first writable directory ends the search. On success, and
                // if space allows, the download starts; if all probes fail, nothing further
                // happens. No closes the screen.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(
                                getResources().getString(R.string.sd_card_msg))
                        .setPositiveButton(
                                getResources().getString(
                                        R.string.dialog_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        {
                                            // Probe for a writable external card by writing a test file
                                            boolean check = true;
                                            // The first probe uses SDCARD_ROOT, or the stored
                                            // custom path when one is set.
                                            File ch = new File(SDCARD_ROOT, "1.txt");
                                            String img_path = mPreferences
                                                    .getString(
                                                            PARAM_FILE_PATH_NAME,
                                                            "");
                                            if (!img_path.equals(""))
                                                ch = new File(img_path,
                                                        "1.txt");
                                            try {
                                                FileWriter fw = new FileWriter(
                                                        ch);
                                                fw.write(' ');
                                                fw.close();
                                                ch.delete();
                                            } catch (Exception e) {
                                                check = false;
                                            }
                                            // check is set back to true before each fallback, so
                                            // only that fallback's own write decides the result.
                                            if (!check) {
                                                // try alternate path
                                                check = true;
                                                File ch2 = new File("/mnt/sdcard/external_sdcard", "1.txt");
                                                try {
                                                    FileWriter fw = new FileWriter(
                                                            ch2);
                                                    fw.write(' ');
                                                    fw.close();
                                                    ch2.delete();
                                                } catch (Exception e) {
                                                    check = false;
                                                }
                                            }
                                            if (!check) {
                                                // try alternate path
                                                check = true;
                                                File ch2 = new File("/mnt/external_sdcard", "1.txt");
                                                try {
                                                    FileWriter fw = new FileWriter(
                                                            ch2);
                                                    fw.write(' ');
                                                    fw.close();
                                                    ch2.delete();
                                                } catch (Exception e) {
                                                    check = false;
                                                }
                                            }
                                            if (!check) {
                                                // try alternate path
                                                check = true;
                                                File ch2 = new File("/storage/external_storage/sdcard1", "1.txt");
                                                try {
                                                    FileWriter fw = new FileWriter(
                                                            ch2);
                                                    fw.write(' ');
                                                    fw.close();
                                                    ch2.delete();
                                                } catch (Exception e) {
                                                    check = false;
                                                }
                                            }
                                            // Not a write probe: one model counts as ready when
                                            // primary external storage is mounted.
                                            if (!check) {
                                                String model = PrestigioUpdateService
                                                        .getOtaProductName(Settings.this);
                                                String phCheck = "PAP3350DUO";
                                                if (phCheck.contains(model)
                                                        && SDCardExists()) {
                                                    check = true;
                                                }
                                            }
                                            if (!check) {
                                                // try alternate path
                                                check = true;
                                                File ch2 = new File("/storage/sdcard1", "1.txt");
                                                try {
                                                    FileWriter fw = new FileWriter(
                                                            ch2);
                                                    fw.write(' ');
                                                    fw.close();
                                                    ch2.delete();
                                                } catch (Exception e) {
                                                    check = false;
                                                }
                                            }
                                            if (!check) {
                                                // try alternate path
                                                check = true;
                                                // Last fallback, on the second internal mount point.
                                                File ch2 = new File(FLASH_ROOT2, "1.txt");
                                                try {
                                                    FileWriter fw = new FileWriter(ch2);
                                                    fw.write(' ');
                                                    fw.close();
                                                    ch2.delete();
                                                } catch (Exception e) {
                                                    check = false;
                                                }
                                            }

                                            // The space check measures the primary external
                                            // storage directory, not the directory that passed the
                                            // probe.
                                            if (check) {
                                                if (isMemorySizeAvailableAndroid(
                                                        download_size, true)) {
                                                    startService(new Intent(
                                                            Intent.ACTION_VIEW,
                                                            Uri.parse(mPreferences
                                                                    .getString(
                                                                            PREF_OTA_URI,
                                                                            "")),
                                                            getApplicationContext(),
                                                            DownloadService.class));
                                                    btnCheckNow
                                                            .setText(R.string.btn_ctn_download);
                                                    showDialog(DIALOG_DOWNLOAD_PROGRESS);
                                                    mPreferences
                                                            .edit()
                                                            .putBoolean(
                                                                    PREF_DOWNLOAD_PAUSE,
                                                                    false)
                                                            .commit();
                                                } else
                                                    showDialog(
                                                            DIALOG_FREE_SPACE);
                                            }

                                        }
                                    }
                                })
                        .setNegativeButton(
                                getResources().getString(R.string.dialog_btn_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // No ends the screen instead of returning to it.
                                        finish();
                                    }
                                }).create();
                break;
            }
            case DIALOG_FREE_SPACE: {
                // OK closes the screen. The found flag is kept, so reopening offers the download
                // again.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(
                                getResources().getString(
                                        R.string.no_free_space))
                        .setNeutralButton(
                                getResources().getString(
                                        R.string.dialog_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        finish();
                                    }
                                }).create();
                break;
            }
        }

        return dialog;
    }

    /**
     * Returns true only when the chosen volume has strictly more free bytes than download_bytes.
     * Free bytes are available blocks times block size, with the first factor widened to long so
     * the product is computed in long. Example: 100000 blocks of 4096 bytes give 409600000 bytes,
     * enough for a 5242880-byte package. Any exception from StatFs counts as no space. Every
     * caller here passes true, which measures external storage; false measures the data directory.
     */
    protected static boolean isMemorySizeAvailableAndroid(
            long download_bytes,
            boolean isExternalMemory) {
        boolean isMemoryAvailable = true;
        if (isExternalMemory) {
            try {
                StatFs stat = new StatFs(Environment
                        .getExternalStorageDirectory().getPath());
                long bytesAvailable = (long) stat
                        .getAvailableBlocks() * stat.getBlockSize();
                // Equal amounts fail: 5242880 free bytes against a 5242880-byte package returns
                // false.
                if (bytesAvailable > download_bytes) {
                    isMemoryAvailable = true;
                } else {
                    isMemoryAvailable = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isMemoryAvailable = false;
            }
        } else {
            try {
                StatFs stat = new StatFs(Environment.getDataDirectory()
                        .getPath());
                long bytesAvailable = (long) stat
                        .getAvailableBlocks() * stat.getBlockSize();
                if (bytesAvailable > download_bytes) {
                    isMemoryAvailable = true;
                } else {
                    isMemoryAvailable = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isMemoryAvailable = false;
            }
        }

        return isMemoryAvailable;
    }

    /**
     * True only when primary external storage reports MEDIA_MOUNTED. A read-only mount reports a
     * different state and returns false.
     */
    public static boolean SDCardExists() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Asks the server for a newer package off the main thread, copies the reply from the update
     * service's static fields into preferences, and turns the outcome into a dialog. The string
     * parameters are ignored.
     */
    private class CheckServer extends AsyncTask<String, Integer, Integer> {
        protected ProgressDialog mProgress;

        @Override
        protected Integer doInBackground(String... params) {
            // 0 - no connection, 1 - no new version, 2 - new version found
            int result = 1;
            // With no network the request is skipped. Any exception during the request or the
            // preference writes also yields 0, so it shows as no connection.
            if (!PrestigioUpdateService.isConnected(Settings.this)) {
                result = 0;
            } else
                try {

                    if (PrestigioUpdateService
                            .requestRemoteServerForUpdate(Settings.this)) {
                        // The found flag is committed before the details, so any exception partway
                        // leaves it true with only some details updated.
                        mPreferences.edit()
                                .putBoolean(PREF_FOUND, true)
                                .commit();
                        if (PrestigioUpdateService.mTargetURI.length() > 0)
                            mPreferences
                                    .edit()
                                    .putString(
                                            PREF_OTA_URI,
                                            "http://"
                                                    + PrestigioUpdateService
                                                            .getRemoteHost(Settings.this)
                                                    + PrestigioUpdateService.mTargetURI)
                                    .commit();
                        // Version, name, change log and length come from static fields on the
                        // update service, filled by the request just made.
                        mPreferences
                                .edit()
                                .putString(
                                        PREF_OTA_VERSION,
                                        PrestigioUpdateService.mOtaPackageVersion)
                                .commit();
                        mPreferences
                                .edit()
                                .putString(
                                        PREF_OTA_NAME,
                                        PrestigioUpdateService.mOtaPackageName)
                                .commit();
                        mPreferences
                                .edit()
                                .putString(PREF_UPDATE_LOG,
                                        PrestigioUpdateService.mDetailInfo)
                                .commit();
                        mPreferences
                                .edit()
                                .putString(
                                        PREF_OTA_LENGTH,
                                        PrestigioUpdateService.mOtaPackageLength)
                                .commit();
                        result = 2;
                    } else
                        result = 1;
                } catch (Exception e) {
                    // An exception message may be null, so it is prefixed with an empty string
                    // before logging.
                    Log.e(TAG, "" + e.getLocalizedMessage());
                    result = 0;
                }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Spinner shown on the main thread before the request. Cancelling it with back cancels
            // the task, and a cancelled AsyncTask skips onPostExecute, so no result dialog
            // appears.
            mProgress = new ProgressDialog(Settings.this);
            mProgress.setTitle(R.string.app_name);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    CheckServer.this.cancel(true);
                }
            });
            mProgress.setCancelable(true);
            mProgress.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The spinner closes before any result dialog. Result 0 shows no connection, 1 shows
            // nothing newer and 2 shows the yes/no dialog. That dialog is built once per activity,
            // so a second positive check in the same instance reuses the earlier text.
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }
            if (result == 0)
                showDialog(DIALOG_NO_CONNECT);
            else if (result == 1)
                showDialog(DIALOG_NOT_AVAILABLE);
            else if (result == 2)
                showDialog(DIALOG_YES_NO);
        }

    }

    /**
     * Cancels a pending check and closes its spinner so it does not outlive the activity window.
     * Any exception raised while doing so is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chServer != null)
            try {
                chServer.cancel(true);
                if (chServer.mProgress != null && chServer.mProgress.isShowing())
                    chServer.mProgress.dismiss();
            } catch (Exception e) {

            }
    }
}
