package pro.userx;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK settings the app declares as meta-data of its application in the manifest: the
 * server/console URL, whether an app update clears the SDK's state, and the default config and
 * flags (JSON objects, see core.Prefs).
 */
public class SdkSettings {
    private static final String SERVER_URL = "pro.userx.server_url";
    private static final String CLEAR_ON_UPDATE = "pro.userx.clear_on_update";
    private static final String DEFAULT_CONFIG = "pro.userx.default_config";
    private static final String DEFAULT_FLAGS = "pro.userx.default_flags";

    private static Bundle metaData = new Bundle();

    public static void init(Context context) throws PackageManager.NameNotFoundException {
        Bundle declared = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if (declared != null) {
            metaData = declared;
        }
    }

    /**
     * The server's base URL, ending in a slash, which also serves the console pages.
     */
    public static String getConsoleUrl() {
        return metaData.getString(SERVER_URL);
    }

    /**
     * The console URL with path appended; null gives the console URL itself.
     */
    public static String getConsoleUrlFor(String path) {
        return path == null ? getConsoleUrl() : getConsoleUrl() + path;
    }

    public static boolean clearOnUpdate() {
        return metaData.getBoolean(CLEAR_ON_UPDATE, false);
    }

    public static boolean hasDefaults() {
        return metaData.containsKey(DEFAULT_CONFIG) || metaData.containsKey(DEFAULT_FLAGS);
    }

    public static String defaultConfig() {
        return metaData.getString(DEFAULT_CONFIG, "{}");
    }

    public static String defaultFlags() {
        return metaData.getString(DEFAULT_FLAGS, "{}");
    }
}
