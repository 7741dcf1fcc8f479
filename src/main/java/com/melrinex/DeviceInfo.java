package com.melrinex;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.UUID;

public class DeviceInfo {
	// Root directory of the app's files on external storage.
	final public static String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/MelrinexApp/";
	
	// The directory where videos will be stored.
	final public static String VIDEO_DIR = ROOT_DIR + "Media" + java.io.File.separator + "Melrinex Video" + java.io.File.separator;

	// The directory where user avatars will be stored.
	final public static String AVATAR_DIR = ROOT_DIR + "Media" + File.separator + "Avatar/";


	/*
	 * Returns the Android ID of the device.
	 */
	public static String getAndroidId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}




	/*
	 * Returns the ISO country code of the SIM card.
	 */
	public static String getSimCountry(Context ctx) {
		// Needs a context able to return the telephony service.
		TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimCountryIso();
	
	}




	


	/*
	 * Returns a UUID built from the device id, the SIM serial number
	 * and the Android ID.
	 */
	public static String getDeviceUuid(Context ctx) {
		// getDeviceId and getSimSerialNumber need the READ_PHONE_STATE permission.
		final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		
		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null id into "null", so hashCode never hits null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + getAndroidId(ctx);
 
		// The ANDROID_ID hash forms the high half, and the device and serial hashes form the low
		// half; the same three inputs always give the same UUID.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		
		return deviceUuid.toString();
	}
}
