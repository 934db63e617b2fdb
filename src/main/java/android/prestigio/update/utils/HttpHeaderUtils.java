/*
 * Reads OTA package metadata and device-side install settings from the update server's HTTP
 * response headers, and prepares the request headers the client sends. Every typed getter goes
 * through getStringValueByHttpHeader, which takes the first matching header and URL-decodes it, or
 * else returns the getter's default. The long and boolean helpers then parse that string and fall
 * back on unusable input. The request-header constants are built once from the default locale,
 * system properties and build fields when the class is initialized.
 */
package android.prestigio.update.utils;

import android.os.Build;
import android.prestigio.update.preferences.ApplicationPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class HttpHeaderUtils {

	public static final String HTTP_HEADER_OTA_PACKAGE_URI = "OtaPackageUri";
	public static final String HTTP_HEADER_OTA_PACKAGE_INFO = "OtaPackageInfo";
	public static final String HTTP_HEADER_OTA_PACKAGE_LENGTH = "OtaPackageLength";
	public static final String HTTP_HEADER_OTA_PACKAGE_NAME = "OtaPackageName";
	public static final String HTTP_HEADER_OTA_PACKAGE_VERSION = "OtaPackageVersion";
	public static final String HTTP_HEADER_OTA_CFG_REBOOT_MODE = "otaCfgRebootMode";

	public static final String HTTP_HEADER_OTA_CFG_IMAGE_FILE_PATH = "otaCfgImageFilePath";
	public static final String HTTP_HEADER_OTA_CFG_IMAGE_FILE_NAME = "otaCfgImageFileName";
	public static final String HTTP_HEADER_OTA_CFG_IS_EXTERNAL = "otaCfgIsExternal";

	public static final String HTTP_HEADER_OTA_CFG_REBOOT_FILE_PATH = "otaCfgRebootFilePath";
	public static final String HTTP_HEADER_OTA_CFG_REBOOT_FILE_PATH2 = "otaCfgRebootFilePath2";
	public static final String HTTP_HEADER_OTA_CFG_REBOOT_FILE_NAME = "otaCfgRebootFileName";

	public static final String HTTP_HEADER_OTA_CFG_REBOOT_MESSAGE = "otaCfgRebootMessage";
	public static final String HTTP_HEADER_OTA_CFG_REBOOT_NOTE = "otaCfgRebootNote";

	public static final String DEFAULT_OTA_CFG_IMAGE_FILE_PATH = "/mnt/sdcard/";
	public static final String DEFAULT_OTA_CFG_IMAGE_FILE_NAME = "update.zip";

	public static final String DEFAULT_PACKAGE_INFO = "";

	public static final boolean DEFAULT_IS_EXTERNAL = true;

	public static final ApplicationPreferences.RebootMode DEFAULT_REBOOT_MODE = ApplicationPreferences.RebootMode.REBOOT_MODE_5;

	public static final String DEFAULT_REBOOT_FILE_PATH = "/storage/external_storage/sdcard1/";
	public static final String DEFAULT_REBOOT_FILE_PATH2 = "/sdcard2/";
	public static final String DEFAULT_REBOOT_FILE_NAME = "/sdcard/update.zip";

	public static final String DEFAULT_REBOOT_MESSAGE = "";
	public static final String DEFAULT_REBOOT_NOTE = "";

	/**
	 * Evaluated once at class load, so it keeps the locale in effect then even if the locale
	 * changes later; language en with country US gives en_US.
	 */
	public static final Header REQUEST_HEADER_ACCEPT_LANGUAGE = new BasicHeader("accept-language",
			Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
	
	public static final Header REQUEST_HEADER_CLIENT_LANGUAGE = new BasicHeader("client-language",
			Locale.getDefault().getLanguage());
	
	/**
	 * The serial number here and the IMEI below are read through SystemPropertiesUtils only once,
	 * at class initialization.
	 */
	public static final Header REQUEST_HEADER_X_DEVICEID = new BasicHeader("x-deviceid",
			SystemPropertiesUtils.getPhoneSerialNumber());
	
	public static final Header REQUEST_HEADER_X_DEVICEID2 = new BasicHeader("x-deviceid2",
			SystemPropertiesUtils.getImei());
	
	public static final Header REQUEST_HEADER_X_ATT_DEVICEID = new BasicHeader("x-att-deviceid",
			Build.DEVICE + "/" + Build.DISPLAY);

	/**
	 * Builds the Range request header; both numbers are inserted unchanged, so (100, 5000) gives
	 * bytes=100-5000.
	 */
	public static Header getRequestHeaderRange(long startReadFrom, long contentLength) {
		return new BasicHeader("Range", "bytes=" + startReadFrom + "-" + contentLength);
	}

	/**
	 * Returns 0 when the OtaPackageLength header is absent or not a valid long.
	 */
	public static long getPackageLength(HttpResponse response) {
		return getLongValueByHttpHeader(response, HTTP_HEADER_OTA_PACKAGE_LENGTH);
	}

	/**
	 * The name, version and URI getters pass null as the default, so callers get null when the
	 * server omits the header.
	 */
	public static String getOtaPackageName(HttpResponse response) {
		return getStringValueByHttpHeader(response, HTTP_HEADER_OTA_PACKAGE_NAME, null);
	}

	public static String getPackageVersion(HttpResponse response) {
		return getStringValueByHttpHeader(response, HTTP_HEADER_OTA_PACKAGE_VERSION, null);
	}

	public static String getTargetURI(HttpResponse response) {
		return getStringValueByHttpHeader(response, HTTP_HEADER_OTA_PACKAGE_URI, null);
	}

	/**
	 * Treats the OtaPackageInfo header value as a URL and returns the text
	 * HttpConnectionUtils.readDataFromUrl reads from it, not the header value itself.
	 */
	public static String getDetailInfo(HttpResponse response) {
		return HttpConnectionUtils.readDataFromUrl(getStringValueByHttpHeader(response, HTTP_HEADER_OTA_PACKAGE_INFO, DEFAULT_PACKAGE_INFO));
	}

	/**
	 * The image and reboot-file getters fall back to the DEFAULT_ constants above when the server
	 * omits the header.
	 */
	public static String getImageFileName(HttpResponse response) {
		return getStringValueByHttpHeader(response, HTTP_HEADER_OTA_CFG_IMAGE_FILE_NAME, DEFAULT_OTA_CFG_IMAGE_FILE_NAME);
	}

	public static String getImageFilePath(HttpResponse response) {
		return getStringValueByHttpHeader(response, HTTP_HEADER_OTA_CFG_IMAGE_FILE_PATH, DEFAULT_OTA_CFG_IMAGE_FILE_PATH);
	}

	/**
	 * Only a value of true or false, in any letter case, changes the result; anything else keeps
	 * DEFAULT_IS_EXTERNAL, which is true.
	 */
	public static boolean isExternal(HttpResponse response) {
		return getBooleanValueByHttpHeader(response, HTTP_HEADER_OTA_CFG_IS_EXTERNAL, DEFAULT_IS_EXTERNAL);
	}

	/**
	 * A missing header feeds DEFAULT_REBOOT_MODE's HTTP value into the same
	 * getRebootModeByHttpValue lookup that a received value goes through.
	 */
	public static ApplicationPreferences.RebootMode getRebootMode(HttpResponse response) {
		return ApplicationPreferences.RebootMode.getRebootModeByHttpValue(getStringValueByHttpHeader(response, HTTP_HEADER_OTA_CFG_REBOOT_MODE,
				DEFAULT_REBOOT_MODE.getHttpValue()));
	}

	public static String getRebootFileName(HttpResponse response) {
		return getStringValueByHttpHeader(response, HTTP_HEADER_OTA_CFG_REBOOT_FILE_NAME, DEFAULT_REBOOT_FILE_NAME);
	}

	public static String getRebootFilePath(HttpResponse response) {
		return getStringValueByHttpHeader(response, HTTP_HEADER_OTA_CFG_REBOOT_FILE_PATH, DEFAULT_REBOOT_FILE_PATH);
	}

	public static String getRebootFilePath2(HttpResponse response) {
		return getStringValueByHttpHeader(response, HTTP_HEADER_OTA_CFG_REBOOT_FILE_PATH2, DEFAULT_REBOOT_FILE_PATH2);
	}

	public static String getRebootNote(HttpResponse response) {
		return getStringValueByHttpHeader(response, HTTP_HEADER_OTA_CFG_REBOOT_NOTE, DEFAULT_REBOOT_NOTE);
	}

	public static String getRebootMessage(HttpResponse response) {
		return getStringValueByHttpHeader(response, HTTP_HEADER_OTA_CFG_REBOOT_MESSAGE, DEFAULT_REBOOT_MESSAGE);
	}

	/**
	 * Writes every response header to the debug log as name:value, one line each, under the
	 * caller's tag.
	 */
	public static void printHeadersToLog(String TAG, HttpResponse response) {
		Header[] headers = response.getAllHeaders();
		for (Header header : headers) {
			String headerName = header.getName();
			String headerValue = header.getValue();
			Log.d(TAG, headerName + ":" + headerValue);
		}
	}

	// Only a received header value is URL-decoded; the default is returned as is.
	private static String getStringValueByHttpHeader(HttpResponse response, String header_name, String defaultValue) {
		String result = defaultValue;

		// getHeaders returns every match for a repeated header; only the first is used.
		Header[] headers = response.getHeaders(header_name);
		if (headers.length > 0) {
			result = headers[0].getValue();
			try {
				// Turns + into a space and %XX escapes into UTF-8 characters, so %2Fsdcard%2F
				// becomes /sdcard/. A malformed escape makes URLDecoder throw
				// IllegalArgumentException, which is not caught here. UTF-8 is always supported,
				// so the empty catch only satisfies the checked exception.
				result = URLDecoder.decode(result, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// do nothing;
			}
		}

		return result;
	}

	/**
	 * Passes "0" as the string default, so a missing header parses to 0; a value such as 12MB also
	 * yields 0 after the stack trace is printed.
	 */
	private static long getLongValueByHttpHeader(HttpResponse response, String header_name) {
		long result = 0;
		String value = getStringValueByHttpHeader(response, header_name, "0");
		try {
			result = Long.parseLong(value);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static boolean getBooleanValueByHttpHeader(HttpResponse response, String header_name, boolean defaultValue) {
		boolean result = defaultValue;
		// The default becomes the text true or false and serves as the fallback string, so a
		// missing header returns the default; values such as yes or 1 match neither branch and
		// also keep it.
		String value = getStringValueByHttpHeader(response, header_name, "" + result);
		if (value.equalsIgnoreCase(Boolean.TRUE.toString())) {
			result = true;
		} else if (value.equalsIgnoreCase(Boolean.FALSE.toString())) {
			result = false;
		}

		return result;
	}

}
