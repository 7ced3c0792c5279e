package core;

import android.os.Build;

/**
 * What the SDK reports about the device: collected once, with the battery level as BatteryReceiver
 * last saw it.
 */
public class DeviceInfo {
    private static String model;
    private static String osVersion;
    private static int appVersion;
    private static int batteryLevel = -1;

    public static void collect() {
        model = Build.MANUFACTURER + " " + Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        appVersion = DeviceUtils.getAppVersion(SdkCore.getApplicationContext());
    }

    public static void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public static String get() {
        return "model: " + model + ", os: " + osVersion + ", app version: " + appVersion + ", battery: " + batteryLevel;
    }
}
