/*
 * Values reported by a download-file-info step: success or data changed.
 */
package android.prestigio.update.asynctasks;

enum GetDownloadFileInfoResult {
	SUCCESS, DATA_CHANGED
}
