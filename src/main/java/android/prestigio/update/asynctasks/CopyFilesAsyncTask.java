/*
 * Unpacks update.zip from a source folder into a target folder on a background thread while a
 * spinner dialog is shown. If the archive held its own update.zip, it then deletes the source
 * archive and passes a package file to the recovery system. onPreExecute shows the dialog on the
 * UI thread. doInBackground stores the paths from its arguments in the resPath and dPath fields
 * and unpacks the entries. onPostExecute reads those same fields to find the files, so the fields
 * carry state between the two threads.
 */
package android.prestigio.update.asynctasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.RecoverySystem;
import android.prestigio.update.R;
import android.prestigio.update.UpdateApplication;
import android.prestigio.update.activity.FirmwareUpdatingActivity;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.prestigio.update.utils.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CopyFilesAsyncTask extends AsyncTask<String, Integer, CopyResult> {
    private FirmwareUpdatingActivity mFirmwareUpdatingActivity = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Target folder for unpacked entries; entry names are appended to it as plain strings, so it
     * needs a trailing separator.
     */
    private String resPath = "/mnt/sdcard/external_sdcard/";
    /**
     * Folder expected to hold the source update.zip.
     */
    private String dPath = "/mnt/sdcard/";
    private static final String TAG = "CopyFilesAsyncTask";

    public CopyFilesAsyncTask(FirmwareUpdatingActivity firmwareUpdatingActivity) {
        super();
        mFirmwareUpdatingActivity = firmwareUpdatingActivity;
    }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
      mProgressDialog = new ProgressDialog(mFirmwareUpdatingActivity);
      mProgressDialog.setTitle(R.string.app_name);
      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mProgressDialog.show();
    }

    @Override
    protected CopyResult doInBackground(String... params) {
        // The first argument is required; an empty or null value falls back to the default target
        // folder.
        resPath = params[0];
        if (resPath == null || resPath.length() == 0) {
            resPath = "/mnt/sdcard/external_sdcard/";
        }
        // The second argument is optional; if it is absent, the catch keeps the field's current
        // value.
        try {
            dPath = params[1];
        } catch (Exception e) {
            Log.d(TAG,"use default path");
        }
        if (dPath == null || dPath.length() == 0) {
            dPath = "/mnt/sdcard/";
        }
        // Stays SUCCESS unless some step fails; a failed entry sets ERROR but the loop still moves
        // on to later entries.
        CopyResult result = CopyResult.SUCCESS;
        try {
            
            File dFile = new File(dPath, "update.zip");             
    
            if (dFile.exists()) {
                try { 
                    FileInputStream input = new FileInputStream(dFile);
                    BufferedInputStream buffer = new BufferedInputStream(input);
                    ZipInputStream zip = new ZipInputStream(buffer);
                    try {
                        ZipEntry zipEntry = null;  
                        while ((zipEntry = zip.getNextEntry()) != null) {  
                            String filename = zipEntry.getName();  
                            byte[] buff = new byte[4096];  
                            File resFile = new File(resPath + filename);
                            // Canonical paths resolve any ".." parts in an entry name, so "../x"
                            // under "/mnt/sdcard/external_sdcard/" becomes "/mnt/sdcard/x" and is
                            // skipped.
                            if (!isInsideFolder(resPath, resFile)) {
                                Log.d(TAG, "skip entry outside target folder: " + filename);
                                continue;
                            }
                            // Directory entries are not created on their own; the mkdirs below
                            // builds each file's parent folders instead.
                            if (zipEntry.isDirectory()) {
                                continue;
                            }
                            resFile.getParentFile().mkdirs();
    
                            if (resFile.exists()) {
                                resFile.delete();
                            }
        
                            FileOutputStream output = new FileOutputStream(resFile);
                            try {
                                int count = -1;
                                // Each read returns only bytes of the current entry and gives -1
                                // at that entry's end.
                                while ( (count = zip.read(buff)) != -1) {
                                    output.write(buff,0,count);
                                }
                            } catch (IOException e) {
                                Log.d(TAG, "unzip process failed");
                                e.printStackTrace();
                                result = CopyResult.ERROR;
                            }
                            output.flush();
                            output.close(); 
                        } 
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = CopyResult.ERROR;
                    } finally {
                        try {
                            zip.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    result = CopyResult.ERROR;
               }
        
            } else {
                // With no update.zip in the source folder, nothing is unpacked and the result is
                // ERROR.
                result = CopyResult.ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = CopyResult.ERROR;
        }

        return result;
    }

    private static boolean isInsideFolder(String folder, File file) throws IOException {
        // Without a trailing separator, the parent of the folder is used as the base, because a
        // plain string join then places the file beside the folder.
        File base = folder.endsWith(File.separator)
                ? new File(folder)
                : new File(folder).getAbsoluteFile().getParentFile();
        if (base == null) {
            return false;
        }
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling such as "/mnt/sdcard/ext2" from matching the base
        // "/mnt/sdcard/ext".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    @Override
    protected void onPostExecute(CopyResult result) {
        super.onPostExecute(result);
        mProgressDialog.dismiss();
        if (result == CopyResult.SUCCESS) {
            File dFile = new File(dPath, "update.zip");
            File updFile = new File(resPath, "update.zip");
            // Installation starts only if the unpacked archive contained its own update.zip; the
            // source archive is deleted first.
            if (updFile.exists()) {
                Log.d(TAG,"copy success");
                dFile.delete();
                try {
                    File packageFile = new File(ApplicationPreferences.getRebootFileName("/sdcard/update.zip"));
                    // installPackage reboots into recovery to apply the package, and any
                    // IOException is only printed.
                    RecoverySystem.installPackage(UpdateApplication.getInstance(), packageFile);
                    Log.d(TAG,"install started");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
     }

}
