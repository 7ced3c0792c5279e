/*
 * Turns each battery broadcast into a percentage and stores it in DeviceInfo.
 */
package core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the battery level, in percent, for DeviceInfo.
 */
public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scale defaults to 100 so a raw percent passes through unchanged; level 45 of scale 50
        // stores 90, and a missing level stores -1.
        DeviceInfo.setBatteryLevel(level * 100 / scale);
    }
}
