/*
 * Two outcomes of the extraction task; every failed step reports ERROR.
 */
package android.prestigio.update.asynctasks;

enum CopyResult {
    SUCCESS,
    ERROR
}
