/*
 * Finds firmware update files on device storage. isUpdateFileExists reports whether any of a fixed
 * set of storage and cache files exists, and one of those can be swapped for a server-given image
 * path from preferences. getUpdateFileImagePath chooses where the update package should go by
 * matching the OTA product name against hard-coded model lists, and defaults to
 * /mnt/extsd/update.zip.
 */
package android.prestigio.update.utils;

import android.prestigio.update.preferences.ApplicationPreferences;

import java.io.File;

public class FlashFolderUtils {

    public static final String FLASH_ROOT = "/mnt/sdcard";
    public static final String FLASH_ROOT1 = "/storage/sdcard1";
    public static final String SDCARD_ROOT = "/mnt/extsd";
    public static final String CACHE_ROOT = "/cache/recovery";
    public static final String CACHE_R = "/cache";
    private static final String TAG = "FlashFolderUtils";

    /**
     * Checks nine candidate files and returns true if any one of them exists.
     */
    public static boolean isUpdateFileExists() {
        File fileFlash = new File(FLASH_ROOT, "update.img");
        File fileFl0 = new File(FLASH_ROOT, "update.zip");
        File fileSD = new File(SDCARD_ROOT, "update.zip");
        File fileCa = new File(CACHE_ROOT, "update.zip");
        File fileCache = new File(CACHE_R, "update.zip");
        File fileExt = new File("/mnt/sdcard/external_sdcard/", "update.zip");
        File fileSD1 = new File("/storage/external_storage/sdcard1", "update.zip");
        File memSD = new File("/mnt/external_sdcard/", "update.zip");
        File memSD2 = new File("/mnt/sdcard2/", "update.zip");

        String imgName = ApplicationPreferences.getFileImgName("");
        String path = ApplicationPreferences.getFilePathName("");
        // Both values are filled from the update response headers. Only when both are non-empty
        // does that file replace update.img under FLASH_ROOT.
        if (!imgName.equals("") && !path.equals("")) {
            fileFlash = new File(path, imgName);
        }
        // The log shows eight of the nine results in declaration order; memSD2 is checked in the
        // return but not logged.
        Log.d(TAG,"file exist -"+fileFlash.exists()+" "+
        fileFl0.exists()+" "+
        fileSD.exists()+" "+
        fileCa.exists()+" "+
        fileCache.exists()+" "+
        fileExt.exists()+" "+
        fileSD1.exists()+" "+
        memSD.exists());

        return (fileFlash.exists() || fileFl0.exists() || fileSD.exists() || fileCa.exists() || fileCache.exists() || fileExt.exists() || fileSD1.exists() || memSD.exists() || memSD2.exists());
    }

    /**
     * The model lists do not overlap, so each model matches at most one block and block order does
     * not change the result. For example, "PMP5880D" gives /cache/recovery/update.zip, and an
     * unlisted model keeps the default.
     */
    public static String getUpdateFileImagePath() {
        String model = SystemPropertiesUtils.getOtaProductName();
        String updateFileImagePath = "/mnt/extsd/update.zip";
        Log.d(TAG,"device model is "+model);
        // This block sets the same value as the default, so these models get the default path.
        if (model.equals("PMP3270B")
                || model.equals("GV5850")
                || model.equals("PMP3470B")) {
            updateFileImagePath = "/mnt/extsd/update.zip";
        }

        if (model.equals("PMP5880D")) {
            updateFileImagePath = "/cache/recovery/update.zip";
        }

        // These models use internal storage.
        if (model.equals("PMP5597D")
                || model.equals("PMP5197DULTRA")
                || model.equals("PMP3170B")
                || model.equals("PMP3170BEN")
                || model.equals("GV7777")
                || model.equals("PMP7170B3G")
                || model.equals("PMP7170B3GCE")
                || model.equals("PMP7170B3G_DUO")
                || model.equals("PMT7177B3G_DUO")
                || model.equals("GV7780")
                || model.equals("PMP7570C3G")
                || model.equals("PMP7570C3GCE")
                || model.equals("PMP7280C3G")
                || model.equals("PAP7500GB16")
                || model.equals("PAP7500GB32")
                || model.equals("PAP7500")
                || model.equals("PMT7287_3G")
                || model.equals("PMT7077_3G")
                || model.equals("PMP7079D3G_QUAD")
                || model.equals("PMP7910D3G_QUAD")
                || model.equals("PMP7079E3G_QUAD")
                || model.equals("PMT7077D3G_QUAD")
                || model.equals("PMP7280C3G_QUAD")
                || model.equals("PMP7280D3G_QUAD")
                || model.equals("PMP5785C3G_QUAD")
                || model.equals("PMP7480D3G_QUAD")
                || model.equals("PMT7287C3G")
                || model.equals("PAB2411")
                || model.equals("PAD2411")
                || model.equals("PMP7380D3G")
                || model.equals("PAP4323")
                || model.equals("PAP5430")
                || model.equals("PAP5500DUO")
                || model.equals("PAP5450DUO")
                || model.equals("PAP5451DUO")
                || model.equals("PAP3400DUO")
                || model.equals("PAP3350DUO")
                || model.equals("PAP7600DUO")
                || model.equals("PMP5770D")
                || model.equals("PMP5670C_DUO")
                || model.equals("PMT5677C_DUO")
                || model.equals("PMP3870C")
                || model.equals("PMP5580C")
                || model.equals("PMT5677C_DUO")
                || model.equals("PMT5587_Wi")
                || model.equals("PMP5588C")
                || model.equals("PMP3970B")
                || model.equals("PMP3970B_DUO")) {

            updateFileImagePath = "/mnt/sdcard/update.zip";
        }


        // PAP5501 uses the external card when storage at FLASH_ROOT1 is available, and falls back
        // to /mnt/sdcard/update.zip otherwise.
        if (model.equals("PAP5501")) {
            if(SystemPropertiesUtils.isExternalStorageAvailable(FLASH_ROOT1)){
                updateFileImagePath = "/storage/sdcard1/update.zip";
            } else {
                updateFileImagePath = "/mnt/sdcard/update.zip";
            }
        }

        // These models use the /cache partition.
        if (model.equals("PMP3570C")
                || model.equals("PMT3677_Wi")
                || model.equals("PMP3670B")
                || model.equals("PMP3670B-WH")
                || model.equals("PER5574BC")
                || model.equals("PER5474BC")
                || model.equals("PER5684BC")
                || model.equals("PER5364BC")) {

            updateFileImagePath = "/cache/update.zip";
        }
        Log.d(TAG,"file for cache is "+updateFileImagePath);
        return updateFileImagePath;
    }

}
