/*
 * Downloads an update package over HTTP into a temporary file in the background and resumes from
 * whatever part of that file is already on disk. Before each run, checkDownloadFileInfo asks the
 * server for the package length and compares it with the stored length. It then checks any partial
 * file against a saved MD5 checksum, trimming the file or deleting it as needed. The read loop
 * feeds every written block into a running digest, and at each checkpoint it stores the checksum
 * and length in preferences and publishes progress. onProgressUpdate and onPostExecute turn
 * progress and the DownloadResult into notifications and SettingsActivity messages, and a
 * successful result hands the file on through copyResult.
 */
package android.prestigio.update.asynctasks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.prestigio.update.R;
import android.prestigio.update.UpdateApplication;
import android.prestigio.update.activity.FirmwareUpdatingActivity;
import android.prestigio.update.activity.SettingsActivity;
import android.prestigio.update.preferences.ApplicationPreferences;
import android.prestigio.update.service.DownloadService;
import android.prestigio.update.utils.CustomHttpClient;
import android.prestigio.update.utils.HttpConnectionUtils;
import android.prestigio.update.utils.HttpHeaderUtils;
import android.prestigio.update.utils.Log;
import android.prestigio.update.utils.MemoryUtils;
import android.prestigio.update.utils.NotificationUtils;
import android.prestigio.update.utils.SystemPropertiesUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * The varargs passed to execute are never read; all inputs come from the constructor, the
 * preferences and the temporary file.
 */
public class DownloadFileAsyncTask extends AsyncTask<String, DownloadProgress, DownloadResult> {

	private static final String TAG = "DownloadFileAsyncTask";

	private MessageDigest messageDigest;
	/**
	 * Polled together with isCancelled at each checkpoint, so setting it to false makes the task
	 * return CANCELLED at the next check.
	 */
	public boolean mIsAlive = true;
	private NotificationUtils notificationUtils = new NotificationUtils();

	/**
	 * Last computed percentage; onPostExecute also shows it in the error notifications.
	 */
	private volatile int mCurrentProgressPercent = 0;
	private String mUrl = null,mUri = null;
	/**
	 * Starts as the constructor value, but checkDownloadFileInfo replaces it with the length the
	 * server reports. The read loop stops when the downloaded byte count equals this value.
	 */
	private long mContentLength = 0;
	private HttpGet httpGet = null;
	private HttpResponse httpResponse =null;
	private InputStream inputStream = null;
	private RandomAccessFile randomAccessFile = null;
	/**
	 * Resolved once, when the task is built; the length of this file is the resume offset.
	 */
	private File tempDownloadFile = ApplicationPreferences.getTempDownloadFile();
	/**
	 * One instance, reused and overwritten for every publishProgress call.
	 */
	private DownloadProgress downloadProgress = new DownloadProgress();
	private boolean isLoadStarted = false;
	/**
	 * checkDownloadFileInfo sets this to true whenever it returns, so a Range header is always
	 * sent after that check.
	 */
	private boolean mAcceptRanges;

	/**
	 * Starts at -1, below any real percentage, so the first progress update always shows a
	 * notification.
	 */
	private int lastProgressPercentage = -1;
	
	public DownloadFileAsyncTask(String url,String uri,long contentLength,boolean acceptRanges) {
		mUrl = url;
		mUri = uri;
		mContentLength = contentLength;
		mAcceptRanges = acceptRanges;

	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
		super.onPreExecute();

		// doInBackground and onConfigurationChanged read this flag to decide whether saved
		// progress can be restored.
		ApplicationPreferences.setDownloadInProgress(true);
	}

	@Override
	protected DownloadResult doInBackground(String... params) {

		byte[] buffer = new byte[1024 * 8];
		long timeForReadMemory = 0;

		long countRead = tempDownloadFile.length();

		DownloadResult result;

		// проверка не отменена ли была задача
		if (isCancelled() || !mIsAlive)
		{
			Log.d(TAG, "isCancelled == true");
			result = DownloadResult.CANCELLED;
		}
		else
		{
			if (ApplicationPreferences.isDownloadInPause())
			{
				result = DownloadResult.PAUSE;
			}
			else
			{
				if (isCancelled() || !mIsAlive)
				{
					Log.d(TAG, "isCancelled == true");
					result = DownloadResult.CANCELLED;
				}
				else
				{
					if (ApplicationPreferences.isDownloadInPause())
					{
						result = DownloadResult.PAUSE;
					}
					else
					{
						Log.d(TAG, "messageDigest done");
						try
						{
							// Restore the progress state from the saved checksum
							if (ApplicationPreferences.isDownloadInProgress() && !ApplicationPreferences.getDownloadFileChecksum().equals(""))
							{
								Log.d(TAG, "publishProgress after check sum");
								Log.d(TAG, "Pre init dialog progress");
								// Derives a starting percentage from the checkpoint length and the
								// stored package length, e.g. 30,000,000 of 120,000,000 bytes
								// gives 25 after integer division. Nothing is published here; the
								// values are overwritten before the first publishProgress.
								long currentLength = ApplicationPreferences.getDownloadFileChecksum().getFileSize();
								long allowedLength = ApplicationPreferences.getOtaPackageLength();
								int currentProgressPercent = (int) (100 * currentLength / allowedLength);
								downloadProgress.allBytes = allowedLength;
								downloadProgress.readBytes = currentLength;
								downloadProgress.percentage = currentProgressPercent;
							}
							if (ApplicationPreferences.isDownloadInPause())
							{
								result = DownloadResult.PAUSE;
							}
							else
							{

								GetDownloadFileInfoResult res = GetDownloadFileInfoResult.SUCCESS;

								Log.d(TAG, "start doInBackground ....");
								try
								{
									// Must run before the temporary file's length is read below,
									// because it can truncate or delete that file and it changes
									// mContentLength and mAcceptRanges. Any exception it throws,
									// including a non-200 status, becomes ERROR_SERVER_TIMEOUT.
									res = checkDownloadFileInfo();
									if (isCancelled() || !mIsAlive)
									{
										Log.d(TAG, "isCancelled == true");

										result = DownloadResult.CANCELLED;
										return result;
									}
								}
								catch (Exception e1)
								{
									Log.d(TAG, "error = " + e1);
									result = DownloadResult.ERROR_SERVER_TIMEOUT;
									return result;
								}

								if (res == GetDownloadFileInfoResult.DATA_CHANGED)
								{
									result = DownloadResult.ERROR_DATA_CHANGED;
									return result;
								}


								// Rehashes the bytes already on disk so that later updates extend
								// the MD5 of the whole file prefix. If a pause or cancel happens
								// while hashing, an empty digest comes back.
								messageDigest = getFileMessageDigest(tempDownloadFile);

								long alreadyDownloadLength = 0;
								if (tempDownloadFile.exists())
									alreadyDownloadLength = tempDownloadFile.length();
								Log.d(TAG, "Already download length is " + alreadyDownloadLength);


								// The first checkpoint falls no earlier than one period after this
								// point.
								long updateProgressTime = System.currentTimeMillis() + PUBLISH_PROGRESS_PERIOD_TIME;
								try
								{
									// A malformed mUrl is reported the same way as a network
									// failure.
									httpGet = new HttpGet(new URI(mUrl));
								}
								catch (URISyntaxException e)
								{
									result = DownloadResult.ERROR_SERVER_TIMEOUT;
									return result;
								}
								httpGet.setHeader(HttpHeaderUtils.REQUEST_HEADER_ACCEPT_LANGUAGE);
								httpGet.setHeader(HttpHeaderUtils.REQUEST_HEADER_CLIENT_LANGUAGE);

								//if file already downloaded
								if (alreadyDownloadLength == mContentLength)
								{
									// No request is sent when the file already has full length;
									// checkDownloadFileInfo has already matched it against the
									// saved checksum.
									Log.d(TAG, "file downloaded ");
									downloadProgress.allBytes = mContentLength;
									downloadProgress.readBytes = alreadyDownloadLength;
									downloadProgress.percentage = 100;
									publishProgress(downloadProgress);
									ApplicationPreferences.setDownloadComplete(true);
									ApplicationPreferences.setDownloadInProgress(false);

									result = DownloadResult.SUCCESS;
									return result;
								}
								Log.d(TAG, "read from length "+ alreadyDownloadLength);
								if (mAcceptRanges){
									// Asks only for the bytes from the current file length up to
									// mContentLength.
									Header header = HttpHeaderUtils.getRequestHeaderRange(alreadyDownloadLength, mContentLength);
									httpGet.addHeader(header);
								}
								try
								{
									httpResponse = CustomHttpClient.createHttpClient().execute(httpGet);
								}
								catch (IOException e)
								{
									Log.e(TAG, "CustomHttpClient.createHttpClient() failed " + e.getMessage());
									result = DownloadResult.ERROR_SERVER_TIMEOUT;
									return result;
								}

								if (isCancelled() || !mIsAlive)
								{
									Log.d(TAG, "isCancelled == true");
									result = DownloadResult.CANCELLED;
									return result;
								}
								if (ApplicationPreferences.isDownloadInPause())
								{
									result = DownloadResult.PAUSE;
									return result;
								}

								// The check passes only 206, or 200 when no range was requested.
								// Since mAcceptRanges is true by this point, a server that ignores
								// Range and answers 200 ends the run with ERROR_SERVER_TIMEOUT.
								int responseCode = httpResponse.getStatusLine().getStatusCode();
								HttpHeaderUtils.printHeadersToLog(TAG, httpResponse);

								//Check for response code
								if(responseCode != HttpStatus.SC_PARTIAL_CONTENT && !(responseCode == HttpStatus.SC_OK && !mAcceptRanges ))
								{
									result = DownloadResult.ERROR_SERVER_TIMEOUT;
									return result;
								}

								try
								{
									inputStream = httpResponse.getEntity().getContent();

								} catch (IllegalStateException e)
								{
									result = DownloadResult.ERROR_SERVER_TIMEOUT;
									return result;
								}
								catch (IOException e)
								{
									result = DownloadResult.ERROR_SERVER_TIMEOUT;
									return result;
								}
								try
								{
									// Mode "rw" creates the file if it is missing. The seek that
									// follows places writing after the existing bytes, e.g. with
									// 5,000,000 bytes on disk the next block lands at offset
									// 5,000,000.
									randomAccessFile = new RandomAccessFile(tempDownloadFile, "rw");
								}
								catch (FileNotFoundException e)
								{
									Log.e(TAG, "0 " + e.getMessage());
									result = DownloadResult.ERROR_SAVING_DATA;
									return result;
								}

								try
								{
									randomAccessFile.seek(alreadyDownloadLength);
								}
								catch (IOException e)
								{
									Log.e(TAG, "1 " + e.getMessage());
									result = DownloadResult.ERROR_SAVING_DATA;
									return result;
								}

								int readBlock = 0;
								// For example, 5,000,000 of 20,000,000 bytes gives 25 percent in
								// the first published update.
								mCurrentProgressPercent = (int) (100 * alreadyDownloadLength / mContentLength);
								downloadProgress.allBytes = mContentLength;
								downloadProgress.readBytes = alreadyDownloadLength;
								downloadProgress.percentage = mCurrentProgressPercent;
								publishProgress(downloadProgress);

								do
								{
									// check free space every 10 sec
									if (System.currentTimeMillis() - timeForReadMemory >= CHECK_AVAILABLE_MEMORY_PERIOD_TIME || timeForReadMemory == 0)
									{
										// The space required is only what is still missing,
										// mContentLength minus the bytes already written, so the
										// check loosens as the download advances.
										timeForReadMemory = System.currentTimeMillis();
										if (!MemoryUtils.isMemorySizeAvailable(ApplicationPreferences.getDownloadDir(), mContentLength - alreadyDownloadLength))
										{
											Log.e(TAG, "Not enough space on " + ApplicationPreferences.getDownloadDir());
											result = DownloadResult.ERROR_FREE_SPACE;
											return result;
										}
									}
									//Check internet here
									if (!HttpConnectionUtils.isInternetConnected())
									{
										result = DownloadResult.ERROR_SERVER_TIMEOUT;
										return result;
									}
									if (ApplicationPreferences.isDownloadInPause())
									{
										Log.d(TAG, "isDownloadInPause == true");
										result = DownloadResult.PAUSE;
										return result;
									}
									if (isCancelled() || !mIsAlive)
									{
										Log.d(TAG, "isCancelled == true");
										result = DownloadResult.CANCELLED;
										return result;
									}

									try
									{
										// A read failure counts as PAUSE if the pause flag is set
										// at that moment, and as a server timeout otherwise.
										readBlock = inputStream.read(buffer);
									}
									catch (IOException e)
									{
										if (ApplicationPreferences.isDownloadInPause())
										{
											Log.d(TAG, "isDownloadInPause == true");
											result = DownloadResult.PAUSE;
											return result;
										}
										else {
											result = DownloadResult.ERROR_SERVER_TIMEOUT;
											return result;
										}
									}
									// The loop stops as soon as the full length is reached, so end
									// of stream here means the body ended short of mContentLength.
									if (readBlock == -1)
									{
										result = DownloadResult.ERROR_SERVER_TIMEOUT;
										return result;
									}

									//File write here
									try
									{
										randomAccessFile.write(buffer, 0, readBlock);
										countRead += readBlock;

										// The digest is updated only after a successful write, so
										// it always covers exactly the bytes handed to the file.
										messageDigest.update(buffer, 0, readBlock);
										isLoadStarted = true;

									}
									catch (IOException e)
									{
										Log.e(TAG, "2 " + e.getMessage());
										if (ApplicationPreferences.isDownloadInPause())
										{
											Log.d(TAG, "isDownloadInPause == true");
											result = DownloadResult.PAUSE;
											return result;
										}
										else
										{
											result = DownloadResult.ERROR_SAVING_DATA;
											return result;
										}
									}
									alreadyDownloadLength += readBlock;

									long systemTime = System.currentTimeMillis();
									// A checkpoint runs once per period, at the first block read
									// after the deadline passes.
									if (systemTime > updateProgressTime)
									{
										Log.d(TAG, "data read " + readBlock);

										try
										{
											Log.d(TAG, "randomAccessFile.close()");
											randomAccessFile.close();
										}
										catch (Exception e)
										{
										}

										try
										{
											// The file is reopened and seeked to
											// alreadyDownloadLength, so writing continues exactly
											// where the closed handle stopped. A failure to reopen
											// or seek ends the run with ERROR_SAVING_DATA.
											randomAccessFile = new RandomAccessFile(tempDownloadFile, "rw");
										}
										catch (FileNotFoundException e)
										{
											Log.e(TAG, "0 " + e.getMessage());
											result = DownloadResult.ERROR_SAVING_DATA;
											return result;
										}

										try
										{
											randomAccessFile.seek(alreadyDownloadLength);
										}
										catch (IOException e)
										{
											Log.e(TAG, "1 " + e.getMessage());
											result = DownloadResult.ERROR_SAVING_DATA;
											return result;
										}

										// Reads the digest through a clone so the running digest
										// keeps accumulating. The stored checksum and length pair
										// is what checkDownloadFileInfo verifies on the next run.
										// If the process dies after a checkpoint at 6,000,000
										// bytes, the next run trims the file back to 6,000,000
										// bytes and compares hashes.
										String checkSum = getChecksumByMessageDigest(messageDigest);
										Log.d(TAG, "setDownloadFileChecksum " + checkSum + "; file lenght " + alreadyDownloadLength);
										ApplicationPreferences.setDownloadFileChecksum(
												new ApplicationPreferences.CheckSum(checkSum, alreadyDownloadLength));
										updateProgressTime = systemTime + PUBLISH_PROGRESS_PERIOD_TIME;
										mCurrentProgressPercent = (int) (100 * alreadyDownloadLength / mContentLength);
										downloadProgress.allBytes = mContentLength;
										downloadProgress.readBytes = alreadyDownloadLength;
										downloadProgress.percentage = mCurrentProgressPercent;
										publishProgress(downloadProgress);
									}

								}
								while (alreadyDownloadLength != mContentLength); //from block reading cycle

								// The completion flags are set here; onPostExecute then sees
								// SUCCESS and calls copyResult.
								ApplicationPreferences.setDownloadComplete(true);
								ApplicationPreferences.setDownloadInProgress(false);
								downloadProgress.allBytes = mContentLength;
								downloadProgress.readBytes = alreadyDownloadLength;
								downloadProgress.percentage = 100;
								publishProgress(downloadProgress);

								result = DownloadResult.SUCCESS;
							}
						}
						finally
						{
							// Runs on every return inside the try, including early ones where
							// randomAccessFile, httpGet or inputStream is still null; the empty
							// catches absorb those failures.
							try
							{
								Log.d(TAG, "randomAccessFile.close()");
								randomAccessFile.close();
							}
							catch (Exception e)
							{
							}

							try
							{
								Log.d(TAG, "httpGet.abort()");
								httpGet.abort();
							}
							catch (Exception e)
							{
							}

							try
							{
								Log.d(TAG, "inputStream.close()");
								inputStream.close();
							}
							catch (Exception e)
							{
							}

						}
					}
				}
			}
		}

		// Reached with a value only on the cancel or pause paths that never enter the try; the try
		// block itself either returns or assigns SUCCESS.
		return result;
	}

	@Override
	protected void onCancelled()
	{
		// When the task has been cancelled through cancel(), AsyncTask calls onCancelled instead
		// of onPostExecute, so no result notification is shown.
		Log.d(TAG, "Cancelled");
		super.onCancelled();
	}

	@Override
	protected void onCancelled(DownloadResult result)
	{
		Log.d(TAG, "Cancelled " + result);
		super.onCancelled(result);
	}

	@Override
	protected void onProgressUpdate(DownloadProgress... values) {
		super.onProgressUpdate(values);
		if(values.length == 0)
		{
			return;
		}
		// While paused, neither the notification nor the SettingsActivity message is updated.
		if (ApplicationPreferences.isDownloadInPause())
			return;
		// The notification is rebuilt only when the whole percentage changes; SettingsActivity
		// gets every update.
		if (lastProgressPercentage != values[0].percentage)
		{
			lastProgressPercentage = values[0].percentage;
			Log.d(TAG, "displayNotificationMessage");
			notificationUtils.displayNotificationMessage(UpdateApplication.getInstance().getString(R.string.download_process), values[0].percentage);
		}
		SettingsActivity.sendDownloadProgressMessage(values[0]);
	}


	@Override
	protected void onPostExecute(DownloadResult result) {
		
		Log.d(TAG, "last operation w=" + result);
		
		// A paused download shows no result notification, whatever the result is.
		if (ApplicationPreferences.isDownloadInPause())
			return;
		
		// A CANCELLED result reaching this switch comes from mIsAlive being false, since cancel()
		// leads to onCancelled instead. PAUSE has no case, so it does nothing here.
		switch (result) {
			case SUCCESS: {
				notificationUtils.cancelAllNotifications();
				copyResult();
				break;
			}
			case CANCELLED:
			case ERROR_SERVER_TIMEOUT:
			case ERROR_SAVING_DATA: {
				notificationUtils.cancelAllNotifications();
				SettingsActivity.sendServerTimeoutMessage();
				// The message depends on connectivity at this moment, e.g. a timeout with no
				// network shows no_connect instead of msg_server_timeout.
				if (!HttpConnectionUtils.isInternetConnected()) {
					notificationUtils.displayNotificationMessage(R.string.no_connect, mCurrentProgressPercent);
				} else {
					notificationUtils.displayNotificationMessage(R.string.msg_server_timeout, mCurrentProgressPercent);
				}
				break;
			}
			case ERROR_DATA_CHANGED: {
				notificationUtils.cancelAllNotifications();
				SettingsActivity.sendServerErrorMessage();
				notificationUtils.displayNotificationMessage(R.string.msg_server_error, mCurrentProgressPercent);
				break;
			}
			case ERROR_FREE_SPACE: {
				notificationUtils.cancelAllNotifications();
				SettingsActivity.sendFreeSpaceMessage();
				notificationUtils.displayNotificationMessage(R.string.no_free_space, mCurrentProgressPercent);
				break;
			}
		}

		super.onPostExecute(result);
	}

	/**
	 * Sends a GET to mUri, not the download URL, requires status 200 and reads the package length
	 * from the headers. It aborts the request so the body is not transferred. A length that
	 * differs from the stored package length gives DATA_CHANGED. For a non-empty partial file, it
	 * trims the file to the saved checkpoint length if the file is longer, hashes it, and on a
	 * checksum mismatch clears the checksum, deletes the file and returns DATA_CHANGED.
	 */
	private GetDownloadFileInfoResult checkDownloadFileInfo() throws IOException, ClientProtocolException, Exception {
		HttpGet httpGet = new HttpGet(mUri);

		httpGet.setHeader(HttpHeaderUtils.REQUEST_HEADER_ACCEPT_LANGUAGE);
		httpGet.setHeader(HttpHeaderUtils.REQUEST_HEADER_CLIENT_LANGUAGE);

		HttpResponse response = CustomHttpClient.createHttpClient().execute(httpGet);

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Log.d(TAG, "response statusCode = " + statusCode);
			httpGet.abort();
			throw new Exception("resource is not exist!");

		}

		
		HttpHeaderUtils.printHeadersToLog(TAG, response);
		mContentLength = HttpHeaderUtils.getPackageLength(response);
		httpGet.abort();
		mAcceptRanges= true;

		GetDownloadFileInfoResult result;
		if (mContentLength != ApplicationPreferences.getOtaPackageLength())
		{
			result = GetDownloadFileInfoResult.DATA_CHANGED;
		}
		else
		{
			long alreadyDownloadLength = 0;
			if (tempDownloadFile.exists())
				alreadyDownloadLength = tempDownloadFile.length();
			if (alreadyDownloadLength > 0)
			{
				boolean isChecksumCorrect = false;
				    ApplicationPreferences.CheckSum savedCheckSum = ApplicationPreferences.getDownloadFileChecksum();
				    
				    Log.d(TAG, "checkDownloadFileInfo  fileSize == " + alreadyDownloadLength + " " + savedCheckSum);
				    if (alreadyDownloadLength > savedCheckSum.getFileSize())
				    {
					Log.e(TAG, "checkDownloadFileInfo  fileSize > savedCheckSum.getFileSize()");
					// Bytes written after the last checkpoint are not covered by the saved
					// checksum, so they are cut off. For example, a 7,340,032-byte file with a
					// checkpoint at 6,291,456 bytes is trimmed to 6,291,456 bytes before hashing.
					RandomAccessFile randomAccess = new RandomAccessFile(tempDownloadFile, "rwd");
					randomAccess.seek(savedCheckSum.getFileSize());
					randomAccess.setLength(savedCheckSum.getFileSize());
					randomAccess.close();
					Log.e(TAG, "checkDownloadFileInfo trim done");
				    } 
				    else
				    {
				    	// A file shorter than the checkpoint is hashed as it is; a mismatch leads
				    	// to its deletion below.
				    	Log.e(TAG, "checkDownloadFileInfo  fileSize < savedCheckSum.getFileSize()");
				    }
				    
					String checkSumFromFile = getFileChecksum(tempDownloadFile);
					Log.d(TAG, "checkDownloadFileInfo checkSumFromFile == "
							+ checkSumFromFile
							+ " file lenght = "
							+ tempDownloadFile.length()
							+ " savedCheckSum == "
							+ savedCheckSum);
				    isChecksumCorrect = TextUtils.equals(checkSumFromFile, savedCheckSum.getCheckSum());
				    if (isChecksumCorrect) Log.d(TAG, "checkDownloadFileInfo isChecksumValid = true"); 

				if (!isChecksumCorrect)
				{
					ApplicationPreferences.clearDownloadFileChecksum();
					tempDownloadFile.delete();
					result = GetDownloadFileInfoResult.DATA_CHANGED;
					return result;
				}
			}
			result = GetDownloadFileInfoResult.SUCCESS;
		}
		return result;
	}

	/**
	 * When both the path and image-name preferences are non-empty, the file is moved to that
	 * location and FirmwareUpdatingActivity is started with the absolute path as an extra.
	 * Otherwise the file is renamed inside the download directory and a media-mounted broadcast is
	 * sent.
	 */
	private void copyResult() {
		
		String model = SystemPropertiesUtils.getOtaProductName();
		Log.d(TAG, "Download complete");
		notificationUtils.displayNotificationMessage("complete", 100);
		
				
		if(tempDownloadFile.exists()){
			
			if (!ApplicationPreferences.getFilePathName("").equals("") && !ApplicationPreferences.getFileImgName("").equals("")) {
				Log.d(TAG, "start rename img file");
				File imageFile = new File(ApplicationPreferences.getFilePathName(""), ApplicationPreferences.getFileImgName(""));
				try {
					// If the rename fails, the method returns here, so DownloadService is not
					// stopped on this path.
					if (!tempDownloadFile.renameTo(imageFile))
						throw new IOException("cannot rename " + tempDownloadFile + " to " + imageFile);
					Log.d(TAG, "img file rename success");
				} catch (Exception e) {
					Log.d(TAG, "cannot move file");
					Log.d(TAG, "" + e.getMessage());
					return;
				}
				Intent i = new Intent();
				i.setClass(UpdateApplication.getInstance(), FirmwareUpdatingActivity.class);
				i.putExtra("android.prestigio.update.extra.IMAGE_PATH", imageFile.getAbsolutePath());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				UpdateApplication.getInstance().startActivity(i);
			}
			else {
				// One specific product name gets an .img name; every other product gets
				// update.zip. The result of renameTo is not checked in either case.
				if(model.equals("PMP5080B")){
					tempDownloadFile.renameTo(new File(ApplicationPreferences.getDownloadDir(), "update.img"));

				}else {
					tempDownloadFile.renameTo(new File(ApplicationPreferences.getDownloadDir(), "update.zip"));
				}
				Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard"));
				UpdateApplication.getInstance().sendBroadcast(intent);
			}
		}else
			Log.d(TAG, "file "+tempDownloadFile.getAbsolutePath()+" not exist, for model "+model);



		// Reached in both branches and when the temporary file is missing; the only path that
		// skips it is a failed image rename.
		DownloadService.stopDownloadService();
	}



	/**
	 * Returns the MD5 of the whole file as 32 lowercase hex characters, or an empty string if
	 * opening, reading or digest creation throws.
	 */
	public static String getFileChecksum(File file) {

		String md5 = "";
		try {
			InputStream fis =  new FileInputStream(file);
			byte[] buffer = new byte[1024 * 16];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;

			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			fis.close();

			byte[] b = complete.digest();
			for (int i = 0; i < b.length; i++) {
				// Adding 0x100 and dropping the first character pads each byte to two digits, e.g.
				// 0x0a becomes 0x10a, giving "10a" and then "0a".
				md5 += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
			}

			return md5;
		}catch (Exception ex){
			return md5;
		}
	}

	/**
	 * digest() resets the digest it is called on, so hashing a clone leaves the running digest in
	 * doInBackground untouched. The result uses the same two-digit hex format as getFileChecksum,
	 * or an empty string if cloning is unsupported.
	 */
	public static String getChecksumByMessageDigest(MessageDigest messageDigest) {
		try
		{
			MessageDigest messageDigestClone = (MessageDigest) messageDigest.clone();

			String digestStr = "";
			byte[] digest = messageDigestClone.digest();
			for (int i = 0; i < digest.length; i++)
			{
				digestStr += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
			}
			return digestStr;
		}
		catch (CloneNotSupportedException e)
		{
			Log.e(TAG, "getChecksumByMessageDigest " + e);
		}
		return "";
	}

	/**
	 * Builds an MD5 digest fed with the whole file so that the caller can keep appending bytes. A
	 * missing or empty file yields a fresh digest. If a read throws, the digest is returned as far
	 * as it got, and it is null only if MD5 could not be created.
	 */
	public MessageDigest getFileMessageDigest(File file) {
		MessageDigest digestFile = null;
		long localFileSize = file.length();

		Log.d(TAG, "getFileMessageDigest start");

		if (file.exists() && file.length() > 0)
		{
			Log.d(TAG, "file.exists() && file.length() > 0");
			InputStream fis = null;
			long alreadyRead=0;
			try
			{
				digestFile = MessageDigest.getInstance("MD5");
				fis = new FileInputStream(file);
				byte[] buffer = new byte[1024 * 16];
				int numRead;

				while (true)
				{
					// On cancel or pause return a fresh digest
					if(isCancelled() || !mIsAlive || ApplicationPreferences.isDownloadInPause()) {
						try {
							digestFile= MessageDigest.getInstance("MD5");
						}
						catch (Exception e) {
							Log.e(TAG, "Can not Instantiate MessageDigest" + e.getMessage());
							return null;
						}
						return digestFile;
					}

					numRead = fis.read(buffer);
					if (numRead > 0)
					{
						alreadyRead+=numRead;
						digestFile.update(buffer, 0, numRead);
					}
					if (numRead == -1)
					{
						// A length mismatch is only logged; the digest is still returned.
						if (alreadyRead!=localFileSize)
							Log.e(TAG, "getFileMessageDigest alreadyRead != fileSize");
						break;
					}
				}
			}
			catch (Exception e)
			{
			
				Log.e(TAG, "Can not Instantiate MessageDigest or file error" + e.getMessage());
			}
			finally
			{
				if(fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		else
		{
			Log.d(TAG, "file.exists() == false && file.length() > 0");
			try
			{
				digestFile = MessageDigest.getInstance("MD5");
			}
			catch (Exception e)
			{
				Log.e(TAG, "Can not Instantiate MessageDigest" + e.getMessage());
			}
		}

		return digestFile;
	}

	/**
	 * Republishes progress from the temporary file's current length rather than from the
	 * checkpoint length. For example, 15,000,000 of 60,000,000 bytes gives 25 percent. It does
	 * nothing while paused, when no download is in progress, or when the checksum comparison
	 * fails.
	 */
	public void onConfigurationChanged()
	{
		if (!ApplicationPreferences.isDownloadInPause()
				&& ApplicationPreferences.isDownloadInProgress()
				&& !ApplicationPreferences.getDownloadFileChecksum().equals(""))
		{
			Log.d(TAG, "Pre init dialog progress");
			long currentLength = tempDownloadFile.length();
			long allowedLength = ApplicationPreferences.getOtaPackageLength();
			int currentProgressPercent = (int) (100 * currentLength / allowedLength);
			downloadProgress.allBytes = allowedLength;
			downloadProgress.readBytes = currentLength;
			downloadProgress.percentage = currentProgressPercent;
			publishProgress(downloadProgress);
		}
	}
	/**
	 * Milliseconds between free-space checks in the read loop.
	 */
	private static final int CHECK_AVAILABLE_MEMORY_PERIOD_TIME = 10 * 1000;
	/**
	 * Period of time after which current proccess will be published
	 */
	private static final int PUBLISH_PROGRESS_PERIOD_TIME = 2 * 1000;
}
