/*
 * Outcomes a download can end with: success, pause, cancel, or errors.
 */
package android.prestigio.update.asynctasks;

enum DownloadResult {
    SUCCESS,
    PAUSE,
    CANCELLED,
    ERROR_SERVER_TIMEOUT,
    ERROR_SAVING_DATA,
    ERROR_DATA_CHANGED,
    ERROR_FREE_SPACE
}
