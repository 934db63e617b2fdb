/*
 * Checks a remote server for an update on a worker thread and reports the outcome on the owning
 * settings activity as one of three dialogs, recording a found update in preferences. The
 * constructor pins orientation, onPreExecute shows a spinner, doInBackground returns a
 * CheckNewVersionResult, and onPostExecute dismisses the spinner, opens the matching dialog and
 * frees orientation. Cancelling the spinner ends in onCancelled instead, which only frees
 * orientation. detach and attach swap the activity that all these callbacks use.
 */
package android.prestigio.update.asynctasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.prestigio.update.R;
import android.prestigio.update.activity.SettingsActivity;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.prestigio.update.service.CheckNewVersionService;
import android.prestigio.update.utils.HttpConnectionUtils;
import android.prestigio.update.utils.Log;

/**
 * Runs the update check off the UI thread behind a cancelable spinner, then shows one of three
 * activity dialogs for the result. The screen stays in its current orientation from construction
 * until the result is handled or the check is cancelled.
 */
public class CheckServerAsyncTask extends AsyncTask<Void, Integer, CheckNewVersionResult> {

	private static final String TAG = "CheckServerAsyncTask";

	private SettingsActivity mActivity = null;
	/**
	 * Created in onPreExecute and set back to null in onPostExecute once dismissed; it stays null
	 * before the task starts.
	 */
	public ProgressDialog mProgressDialog = null;

	public CheckServerAsyncTask(SettingsActivity activity) {
		super();
		this.mActivity = activity;
		// Lock the current orientation while the check is running
		if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
        	mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
	}

	@Override
	public void onPreExecute() {
	    super.onPreExecute();
	    mProgressDialog = new ProgressDialog(mActivity);
	    mProgressDialog.setMessage(mActivity.getString(R.string.app_name));
  		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
  		// Touching outside does not cancel, but the back key still does because
  		// setCancelable(true) is set below.
  		mProgressDialog.setCanceledOnTouchOutside(false);
  		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
  		    @Override
  		    public void onCancel(DialogInterface dialog) {
  		    	Log.d(TAG, "mProgressDialog.onCancel");
  		        // cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead
  		        // of onPostExecute, so no result dialog appears.
  		        CheckServerAsyncTask.this.cancel(true);
  		        }
		};
  		mProgressDialog.setOnCancelListener(cancelListener);
  		mProgressDialog.setCancelable(true);
  		mProgressDialog.show();
	}
	
	@Override
	protected CheckNewVersionResult doInBackground(Void... params) {
		
		// Stays NOT_AVAILABLE when the server reports no update. A request that throws reports
		// no connection.
		CheckNewVersionResult result = CheckNewVersionResult.NOT_AVAILABLE;
		if(!HttpConnectionUtils.isInternetConnected()){
			 Log.e(TAG, "NO_INTERNET_CONNECTION");
			 
			 result = CheckNewVersionResult.NO_INTERNET_CONNECTION;
		} else {
			try {
				// A true answer marks the update as found in preferences; a false answer leaves
				// the result at its initial value.
				if(CheckNewVersionService.requestRemoteServerForUpdate()) {
					ApplicationPreferences.setFoundNewVersion(true);
					result = CheckNewVersionResult.AVAILABLE;
					// Once an update is known, any temporary download file left in the download
					// directory is removed.
					if(ApplicationPreferences.getTempDownloadFile().exists()) {
						ApplicationPreferences.getTempDownloadFile().delete();
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "" + ex.getLocalizedMessage());
				result = CheckNewVersionResult.NO_INTERNET_CONNECTION;
			}
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(CheckNewVersionResult result) {
	    super.onPostExecute(result);
	    Log.d(TAG, "onPostExecute");
	    if (mProgressDialog != null) {
	    	Log.d(TAG, "mProgressDialog != null");
	    	// Dismisses only a spinner still on screen; a hidden one is left as is and keeps its
	    	// reference.
	    	if (mProgressDialog.isShowing()) {
	    		Log.d(TAG, "mProgressDialog.isShowing == true");
	    		mProgressDialog.dismiss();
	    		mProgressDialog = null;
	    	} else {
	    		Log.d(TAG, "mProgressDialog.isShowing == false");
	    	}
	    } else {
	    	Log.d(TAG, "mProgressDialog == null");
	    }
	  
	    // Each of the three results maps to one dialog id on the activity; default does nothing.
	    switch (result) {
		case AVAILABLE:
			mActivity.showDialog(SettingsActivity.DIALOG_ID_NEW_VERSION_FOUND);
			break;
		case NOT_AVAILABLE:
			mActivity.showDialog(SettingsActivity.DIALOG_ID_NOT_AVAILABLE);
			break;
		case NO_INTERNET_CONNECTION:
			mActivity.showDialog(SettingsActivity.DIALOG_ID_NO_CONNECT);
			break;
		default:
			break;
		}
	    // Restores sensor-driven rotation only after the dialog is requested.
	    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Releases the orientation lock, as onPostExecute does for a finished check.
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}
	
	/**
	 * Between detach and attach the task has no activity; attach must run before onPostExecute or
	 * onCancelled, which use mActivity without a null check.
	 */
	public void detach () {
		this.mActivity = null;
	}
	
	public void attach(SettingsActivity activity) {
		this.mActivity = activity;
	}
}
