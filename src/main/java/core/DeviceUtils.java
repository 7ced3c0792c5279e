/*
 * Reads the app's version code, checks an api key's form and returns the device id kept in Prefs.
 */
package core;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.regex.Pattern;

public class DeviceUtils {
    /**
     * Five hyphen-separated hex groups of 8, 4, 4, 4 and 12 digits, in either case; matches()
     * needs the whole key to fit, so a key with surrounding spaces fails.
     */
    private static final Pattern UUID_FORM = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * The app's versionCode; 0 when the package cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.error("UserX", e);
            return 0;
        }
    }

    /**
     * Api keys are UUIDs.
     */
    public static boolean isApiKeyValid(String apiKey) {
        return apiKey != null && UUID_FORM.matcher(apiKey).matches();
    }

    public static String getDeviceId(Context context) {
        // The context is not read: the id comes from Prefs, which makes and saves one on the first
        // call.
        return Prefs.getExternalId();
    }
}
