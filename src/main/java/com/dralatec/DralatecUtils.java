package com.dralatec;

import android.provider.Settings;
import android.util.Log;

/**
 * Logging and device helpers shared by the SDK's modules.
 */
public class DralatecUtils {

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LogWarning(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * @return the device's ANDROID_ID
     */
    public static String deviceId() {
        // Before DralatecApp.onCreate the app context is null, so this throws
        // NullPointerException.
        return Settings.Secure.getString(DralatecApp.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
