/*
 * Network helpers built on ConnectivityManager and the Apache HTTP client. They check whether the
 * device is connected, check whether the active connection is non-mobile, and fetch a URL's body
 * as a string.
 */
package android.prestigio.update.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.prestigio.update.UpdateApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpConnectionUtils {

    /**
     * Fetched on first use from the application context and then reused; isFreeInternetConnected
     * relies on isInternetConnected having set it.
     */
    private static ConnectivityManager manager;

    public static boolean isInternetConnected() {
        if (manager == null) {
            manager = (ConnectivityManager) UpdateApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // The active network info is null when there is no default network, and that reads as
        // offline.
        return manager.getActiveNetworkInfo() == null ? false : manager.getActiveNetworkInfo().isConnected();
    }

    public static boolean isFreeInternetConnected() {
        boolean isFreeConnection = false;
        if (isInternetConnected()) {
            int currentNetType = manager.getActiveNetworkInfo().getType();
            // Any active network type other than mobile, such as Wi-Fi, counts as free.
            isFreeConnection = currentNetType != ConnectivityManager.TYPE_MOBILE;
        }
        return isFreeConnection;
    }

    /**
     * Returns an empty string for a null URL, for any status other than 200, and for any
     * exception.
     */
    public static String readDataFromUrl(String URLString) {
        String result = "";
        if (URLString != null)
            try {
                ByteArrayOutputStream builder = new ByteArrayOutputStream();

                HttpClient httpClient = CustomHttpClient.createHttpClient();
                HttpGet request = new HttpGet(URLString);
                HttpResponse response = httpClient.execute(request);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    InputStream inputStream = response.getEntity().getContent();
                    byte[] buffer = new byte[1024];

                    // Reads in 1024-byte chunks until read returns -1 at end of stream.
                    while (true) {
                        int count = inputStream.read(buffer);
                        if (count == -1)
                            break;
                        builder.write(buffer, 0, count);
                    }
                    inputStream.close();
                    // The result is set only after a full read, so a failure partway through
                    // returns the empty string. The bytes are decoded with the platform default
                    // charset.
                    result = builder.toString();
                }
            } catch (Exception e) {

            }
        return result;
    }

}
