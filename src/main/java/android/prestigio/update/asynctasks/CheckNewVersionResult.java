/*
 * Three outcomes a new-version check can report, including having no internet connection.
 */
package android.prestigio.update.asynctasks;

enum CheckNewVersionResult {
    AVAILABLE,
    NOT_AVAILABLE,
    NO_INTERNET_CONNECTION
}
