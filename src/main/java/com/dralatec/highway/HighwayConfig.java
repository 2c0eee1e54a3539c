package com.dralatec.highway;

import android.text.TextUtils;

/**
 * Highway's configuration: the game's keys and the base URLs of Highway and of its services.
 * The URLs come from the system properties "dralatec.highway.url" and "dralatec.services.url".
 */
public class HighwayConfig {

    private static final String DEFAULT_URL = "http://localhost:8765";

    private static HighwayConfig sInstance = null;

    private String mGameKey = null;
    private String mEnvKey = null;
    private String mHighwayUrl = null;
    private String mServicesUrl = null;

    public static synchronized HighwayConfig getInstance() {
        if (sInstance == null) {
            sInstance = new HighwayConfig();
        }
        return sInstance;
    }

    public synchronized void initialize(String gameKey, String envKey) {
        mGameKey = gameKey;
        mEnvKey = envKey;
        // The properties are read only here, so changing them later takes effect only when
        // initialize runs again.
        mHighwayUrl = System.getProperty("dralatec.highway.url", DEFAULT_URL);
        mServicesUrl = System.getProperty("dralatec.services.url", DEFAULT_URL);
    }

    public synchronized boolean isInitialized() {
        // TextUtils.isEmpty is true for both null and "", so an empty game key counts as not
        // initialized.
        return !TextUtils.isEmpty(mGameKey);
    }

    public synchronized String getGameKey() {
        return mGameKey;
    }

    public synchronized String getEnvKey() {
        return mEnvKey;
    }

    public synchronized String getHighwayUrl() {
        return mHighwayUrl;
    }

    public synchronized String getFullHighwayUrl(String relativeUrl) {
        return mHighwayUrl + "/" + relativeUrl;
    }

    public synchronized String getFullServicesUrl(String relativeUrl) {
        return mServicesUrl + "/" + relativeUrl;
    }
}
