/*
 * Checks the active network on each broadcast it gets and starts a SessionUploader only when that
 * network is connected and fits the Wi-Fi setting.
 */
package core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * When the network comes back, sends the sessions that wait for upload; with wifiOnly set, only
 * over Wi-Fi.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one not yet connected, ends here until the next broadcast.
        if (network == null || !network.isConnected()) {
            return;
        }
        // A cellular or other non-Wi-Fi network is refused while SdkCore reports wifi only.
        if (SdkCore.isWifiOnly() && network.getType() != ConnectivityManager.TYPE_WIFI) {
            SdkLog.info("UserX", "upload waits for Wi-Fi");
            return;
        }
        // A new uploader is created and started for each accepted broadcast, built on the
        // application context.
        new SessionUploader((Application) context.getApplicationContext()).start();
    }
}
