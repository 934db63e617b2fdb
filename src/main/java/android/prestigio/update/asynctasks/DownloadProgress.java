/*
 * Mutable holder for download progress: a percentage, bytes read so far and total bytes.
 */
package android.prestigio.update.asynctasks;

public class DownloadProgress {

	public int percentage;
	public long readBytes;
	public long allBytes;

	@Override
	public String toString() {
		// Prints all three fields by name inside one bracketed line.
		return "DownloadProgress [percentage=" + percentage + ", readBytes=" + readBytes + ", allBytes=" + allBytes + "]";
	}

}
