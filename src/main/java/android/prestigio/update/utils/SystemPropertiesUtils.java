/*
 * Reads device facts for the updater: build properties through SystemPropertiesProxy, the
 * telephony device id, a serial number taken from several fallback sources, and whether external
 * storage can be written. The remote host and version readers substitute fixed defaults when their
 * property is null or empty. Storage checks work by creating a probe file named 1.txt, writing one
 * space into it and deleting it, so they need write permission to the probed directory. Every
 * method that needs a Context uses the UpdateApplication singleton.
 */
package android.prestigio.update.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.prestigio.update.PrestigioUpdateService.SystemPropertiesProxy;
import android.prestigio.update.UpdateApplication;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SystemPropertiesUtils {

	/**
	 * Instance method, unlike the rest, so callers need an object; the proxy's value is returned
	 * as is, with no default.
	 */
	public String getCurrentFirmwareVersion(){
		String property = "ro.firmware.version";
		return SystemPropertiesProxy.get(UpdateApplication.getInstance(), property);
	}
	
	
	public static String getOtaProductName(){
		String property = "ro.product.model";
		String st = SystemPropertiesProxy.get(UpdateApplication.getInstance(), property);
		
		// Removes every space so the value can be compared with the space-free model literals in
		// ResourceUtils; replaceAll takes a regex, and a single space is a literal match there.
		if (st.contains(" ")) st = st.replaceAll(" ", "");
		
		return st;
	}
	
	/**
	 * Same property as getOtaProductName, but the raw value is returned with spaces kept.
	 */
	public static String getProductName(){
		String property = "ro.product.model";
		String st = SystemPropertiesProxy.get(UpdateApplication.getInstance(), property);
		return st;
	}
	
	
	public static String getRemoteHost(){
		String property = "ro.prestigio.ota.host";
		String s = SystemPropertiesProxy.get(UpdateApplication.getInstance(), property);
				
		// Null and empty both fall back to the built-in host, so callers always get a non-empty
		// string.
		if (s == null || s.length() == 0){
			s = "ota.vendor.example";			//升级服务器
		}
		
		return s;
	}
	
	
	
	public static String getSystemVersion(){
		String version = "ro.product.version";
		String s = SystemPropertiesProxy.get(UpdateApplication.getInstance(), version);
		
		if (s == null || s.length() == 0){
			// Default version used when the property is null or empty.
			s = "1.0.0";
		}
		
		return s;
	}
	
    public static String getImei(){
		// Needs the telephony system service; the value is whatever TelephonyManager.getDeviceId
		// returns, which can be null where no device id is available.
		TelephonyManager tManager = (TelephonyManager)UpdateApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId();
	}
	
	
	
	/**
	 * Get the phone serial number
	 * a) Try first to read Build.SERIAL
	 * b) If not usable, read the serial number from /sys/class/boardinfo/sn
	 * c) If not found, read the serial number from /mnt/private/id.txt
	 * d) Use the ANDROID_ID if we can't find it otherwise
	 */
	public static String getPhoneSerialNumber()
	{
		String phoneSerialNumber = null;
		String filename = "/sys/class/boardinfo/sn";
		
		phoneSerialNumber = Build.SERIAL;
		// Build.SERIAL is accepted unless it is null, empty or the literal "unknown"; any of those
		// falls through to the file sources.
		if (phoneSerialNumber != null && phoneSerialNumber.equals("") == false && phoneSerialNumber.equals("unknown") == false)
			return phoneSerialNumber;
		else
			phoneSerialNumber = null;
		
		if (phoneSerialNumber == null)
		{
			try 
			{
				// Only the first line of the file is used; a missing file or read error leaves the
				// value null, so the next source is tried.
				FileReader fileReader = new FileReader(filename);
		        BufferedReader bufferedReader = new BufferedReader(fileReader, 256);
		        try 
		        {
		        	phoneSerialNumber = bufferedReader.readLine();
		        } 
		        finally 
		        {
		        	bufferedReader.close();
		        }
			}
			catch (IOException e) 
			{
				phoneSerialNumber = null;
			}
		}
		
		// An empty first line counts as missing too, as does the null that readLine returns for an
		// empty file.
		if (phoneSerialNumber == null || phoneSerialNumber.equals(""))
		{
			filename = "/mnt/private/id.txt";
			try 
			{
				FileReader fileReader = new FileReader(filename);
		        BufferedReader bufferedReader = new BufferedReader(fileReader, 256);
		        try 
		        {
		        	phoneSerialNumber = bufferedReader.readLine();
		        } 
		        finally 
		        {
		        	bufferedReader.close();
		        }
			}
			catch (IOException e) 
			{
				phoneSerialNumber = null;
			}
		}
		
		if (phoneSerialNumber == null || phoneSerialNumber.equals(""))
		{
			// Last resort; no check follows, so whatever this lookup returns is the result.
			phoneSerialNumber = 
				Settings.Secure.getString(UpdateApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		return phoneSerialNumber;
    }
	
	public static boolean isSDCardExists(){
		String status = Environment.getExternalStorageState();
		return
			status.equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Requires mounted external storage and a non-empty directory path; an empty path returns
	 * false without probing.
	 */
	public static boolean isExternalStorageAvailable(String img_path){
		
		boolean res = false;
		
		if(isSDCardExists()){
			File file = new File("1.txt");
			if (!img_path.equals("")) {
				file = new File(img_path, "1.txt");
				res = checkWriteFilePath(file);
			}
		}		
		return res;
	}
	
	/**
	 * Returns true only if the file can be created or truncated, written and closed; any
	 * exception, such as a missing directory, yields false. The delete result is not checked, so a
	 * probe that cannot be deleted still counts as writable.
	 */
	public static boolean checkWriteFilePath(File file){
		
		boolean check = true;
		
		try {
			FileWriter fw = new FileWriter(file);	
			fw.write(' ');	
			fw.close();
			file.delete();
		} catch (Exception e) {
			check = false;
		}
		
		return check;
	}
	
	/**
	 * Probes fixed mount paths in order and stops at the first writable one; between the fourth
	 * and fifth paths, one model is accepted instead when the primary external storage is mounted.
	 */
	public static boolean isExternalStorageAvailableOldWay(){
		
		String phCheck = null;
		boolean check = false;
		File file = new File("/mnt/extsd", "1.txt");		
		check = checkWriteFilePath(file);
		if (!check) {
			file = new File("/mnt/sdcard/external_sdcard", "1.txt");
			check = checkWriteFilePath(file);
		}
			
		if (!check) {
			file = new File("/mnt/external_sdcard", "1.txt");
			check = checkWriteFilePath(file);
		}
		if (!check) {
			file = new File("/storage/external_storage/sdcard1", "1.txt");
			check = checkWriteFilePath(file);
		}			
		if (!check) {
			String model = SystemPropertiesUtils.getOtaProductName();
			phCheck = "PAP3350DUO";		
		  
		    // contains is a case-sensitive substring test of the model against that single name.
		    if (phCheck.contains(model)){    	
			    if(SystemPropertiesUtils.isSDCardExists()) {
				    check = true;
			    }
		    }
		}			
		if (!check) {
			 file = new File("/storage/sdcard1", "1.txt");
			 check = checkWriteFilePath(file);
		}				
		
		if (!check) {
			 file = new File("/mnt/sdcard2", "1.txt");
			 check = checkWriteFilePath(file);
		}
		
		// False means none of the six paths was writable and the single-model exception did not
		// apply.
		return check;
	}
}
