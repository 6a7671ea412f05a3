// Stand-in for the B4A runtime class anywheresoftware.b4a.phone.Phone, written from this project's
// callers: device settings (android_id) and the SDK version, read from Android's own API.
package anywheresoftware.b4a.phone;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import anywheresoftware.b4a.BA;

public class Phone {

	/** The Android API level of the device. */
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * A device setting by name (e.g. "android_id" = Settings.Secure.ANDROID_ID): looked up in the
	 * secure, then the system settings; "" when absent.
	 */
	public static String GetSettings(String setting) {
		if (BA.applicationContext == null)
			throw new RuntimeException("No application context");
		ContentResolver cr = BA.applicationContext.getContentResolver();
		String v = Settings.Secure.getString(cr, setting);
		if (v == null)
			v = Settings.System.getString(cr, setting);
		if (v == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			v = Settings.Global.getString(cr, setting);
		return v == null ? "" : v;
	}
}
