package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' AdvertisingIdClient, which this build does not hold. It
 * answers as a device without Play services does: getAdvertisingIdInfo throws, and the SDK falls
 * back to the device's ANDROID_ID.
 */
public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services are not available");
    }

    public static class Info {
        public String getId() {
            return null;
        }
    }
}
