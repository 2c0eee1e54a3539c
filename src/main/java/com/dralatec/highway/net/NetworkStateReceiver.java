/*
 * Listens for connectivity-change broadcasts and decides whether the Highway server can actually
 * be reached, then posts a connected or disconnected event on the shared bus. onReceive posts a
 * disconnected event at once when the broadcast reports no connectivity. Otherwise it starts a
 * thread that calls isNetworkAvailable, which first asks ConnectivityManager for an active,
 * connected network and only then sends an HTTP probe to the server. isNetworkAvailable is public
 * and does blocking network I/O for up to about three seconds, so it belongs off the main thread.
 */
package com.dralatec.highway.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static String TAG = "DRALATEC NetworkStateReceiver";

    /**
     * Returns true only when the probe answers with status 200. An IOException, such as a timeout
     * or a refused connection, is logged and counted as no internet rather than thrown.
     */
    private static boolean checkInternetReach() {
        boolean hasInternet = false;
        try {
            // The probe target is the configured Highway base URL with "/test" appended.
            String healthCheckUrl = HighwayConfig.getInstance().getHighwayUrl() + "/test";
            if (isWebsiteReachable(healthCheckUrl)) {
                hasInternet = true;
            } else {
                DralatecUtils.LogError(TAG, "Tried to check for internet connection on multiple sites. Failing!");
            }
        } catch (IOException e) {
            DralatecUtils.LogError(TAG, "Error checking internet connection. error: " + e.getMessage());
        }

        return hasInternet;
    }

    /**
     * The active network may be null when none is up, and isNetworkAvailable checks for that
     * before using it.
     */
    private static NetworkInfo getNetworkInfo(){
        ConnectivityManager connectivityManager =
                (ConnectivityManager) DralatecApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * There are two stages: a cheap local check of the active network, then a real request. The
     * request is sent only when the device reports a connected network.
     */
    public static boolean isNetworkAvailable() {

        boolean hasConnection = false;
        NetworkInfo ani = getNetworkInfo();
        if (ani != null && ani.isConnected()) {
            DralatecUtils.LogDebug(TAG, "Network " + ani.getTypeName() + " connected. Checking actual internet connectivity.");
            hasConnection = checkInternetReach();
        }

        return hasConnection;
    }

    /**
     * Any status other than 200, including redirects or 204, gives false. Connection failures
     * propagate as IOException to checkInternetReach.
     */
    private static boolean isWebsiteReachable(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)(new URL(url).openConnection());
        boolean result = false;
        connection.setRequestProperty("User-Agent", "Test");
        // Asks the server not to keep the socket alive, since each probe makes exactly one
        // request.
        connection.setRequestProperty("Connection", "close");
        // Connecting and reading the response code are each bounded to 1.5 seconds.
        connection.setConnectTimeout(1500);
        connection.setReadTimeout(1500);
        try {
            connection.connect();

            DralatecUtils.LogDebug(TAG, "Connectivity checked. checking status code.");
            // getResponseCode sends the request and waits for the status line, so this is where
            // the read timeout applies.
            if(connection.getResponseCode() == 200)
            {
                DralatecUtils.LogDebug(TAG, "Connectivity success (" + url + ")!");
                result = true;
            }
        } finally {
            // Closes the connection whatever the answer.
            connection.disconnect();
        }

        return result;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only connectivity-change broadcasts are handled, and any other action is ignored.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            DralatecUtils.LogDebug(TAG, "Network connectivity change");
            // The extra defaults to false, so a broadcast that lacks it goes through the full
            // reachability probe.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                DralatecUtils.LogDebug(TAG, "There's no network connectivity");
                BusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
            } else {

                // The probe runs on its own thread because it does blocking HTTP. Each broadcast
                // starts a separate thread, so the events from back-to-back broadcasts can arrive
                // in any order.
                new Thread (){
                    public void run() {
                        if (isNetworkAvailable()) {
                            BusProvider.getInstance().post(new HighwayNetworkConnectedEvent());
                        }
                        else {
                            BusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
                        }
                    }
                }.start();
            }
        }
    }
}
