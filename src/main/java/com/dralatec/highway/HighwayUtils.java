package com.dralatec.highway;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HighwayUtils {

    private static final String TAG = "DRALATEC HighwayUtils";

    private static String sPlatform = null;
    private static String sDeviceId = null;
    private static String sReferrer = null;
    private static String sCountryCode = null;

    /**
     * Executes the given task, on the thread pool executor where supported
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void asyncTaskExecute(AsyncTask<Object, Object, Object> task, Object... data) {
        // Level 11 is where executeOnExecutor appeared; from then on the default execute runs
        // tasks one at a time, so the pool is chosen explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        } else {
            task.execute(data);
        }
    }

    /**
     * Called on given JSON event and prepare it to be ready to send to server
     * @param event
     */
    public static void changeOldDataOnEvent(JSONObject event) {
        changeOldDataOnEvent(event, false);
    }

    /**
     * Called on given JSON event and prepare it to be ready to send to server
     * @param event
     */
    public static void changeOldDataOnEvent(JSONObject event, boolean updateUserId) {

        if (event != null) {
            try {
                // getJSONObject throws when "postData" is missing, so the null check below never
                // triggers and the catch handles that case.
                JSONObject postData = event.getJSONObject("postData");

                if (postData != null) {
                    String userId   = postData.optString("uid");

                    //Update to latest userId from local storage in case it have been changed
                    if (TextUtils.isEmpty(userId) || updateUserId) {
                        // With updateUserId the stored DRALATEC UID overwrites any uid the event was
                        // cached with.
                        postData.put("uid", DralatecHighway.getInstance().getDralatecUID());
                    }

                    // Game and env keys are always refreshed so cached events are sent with the
                    // current configuration.
                    postData.put("gameKey", HighwayConfig.getInstance().getGameKey());
                    postData.put("envKey", HighwayConfig.getInstance().getEnvKey());
                }

            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Can't change values on given event. error: " + e.getLocalizedMessage());
            }
        }

    }

    /**
     * This function will generate a default JSON represents required field for each request it uses uid as not specified.
     * @return newly generated JSONObject, null if the service is not configured
     * @throws org.json.JSONException
     */
    public static JSONObject generateDefaultHighwayJSON() throws JSONException {
        return generateDefaultHighwayJSON(null);
    }

    /**
     * This function will generate a default JSON represents required field for each request.
     * @param userId userId (NULL makes the stored DRALATEC UID be used)
     * @return newly generated JSONObject, null if the service is not configured
     * @throws org.json.JSONException
     */
    public static JSONObject generateDefaultHighwayJSON(HighwayConfig config, String userId) throws JSONException {

        if (config == null || !config.isInitialized()) {
            DralatecUtils.LogError(TAG, "The service has not been configured");
            return null;
        }

        JSONObject data = new JSONObject();

        data.put("gameKey", config.getGameKey());
        data.put("envKey", config.getEnvKey());

        // Raw offset in hours, ignoring daylight saving; for example 7200000 ms gives 2.0 and
        // 19800000 ms gives 5.5.
        data.put("clientTimeZone", Calendar.getInstance().getTimeZone().getRawOffset() / (60.0 * 60 * 1000));
        data.put("clientTime", Calendar.getInstance().getTimeInMillis());
        data.put("hwVersion", DralatecHighway.ServiceVersion);

        String finalUserId;
        if (userId != null) {
            finalUserId = userId;
        } else {
            // An explicit empty string is kept as given and then leaves "uid" out, unlike null,
            // which falls back to the stored UID.
            finalUserId = DralatecHighway.getInstance().getDralatecUID();
        }
        if (!TextUtils.isEmpty(finalUserId)) {
            data.put("uid", finalUserId);
        }

        // getDeviceId and getCountry may do blocking I/O on their first call, so this method
        // should run off the main thread.
        data.put("deviceId", getDeviceId());
        data.put("platform", getPlatform());
        data.put("deviceFamily", "android");

        data.put("countryCode", getCountry());

        return data;
    }

    public static JSONObject generateDefaultHighwayJSON(String userId) throws JSONException {

        return generateDefaultHighwayJSON(HighwayConfig.getInstance(), userId);
    }

    /**
     * get player country (by locale or location or empty string on fail)
     * Don't call this on the main thread!
     * @return Country in iso2 format
     */
    private static synchronized String getCountry() {
        if (sCountryCode == null) {
            // The locale country is preferred because it needs no location permission or network
            // lookup.
            sCountryCode = DralatecApp.getAppContext().getResources().getConfiguration().locale.getCountry();

            if (TextUtils.isEmpty(sCountryCode)) {
                sCountryCode = getCountryFromLocation(getLastKnownLocation());
                if (TextUtils.isEmpty(sCountryCode)) {
                    // A failure is not cached, so each later call tries the locale and the
                    // geocoder again.
                    sCountryCode = null;
                    DralatecUtils.LogWarning(TAG, "Cannot get country code.");
                    return "";
                }
            }
        }

        return sCountryCode;
    }

    /**
     * return players country by given location (or null on failure)
     * Don't call this on the main thread!
     * @param location
     * @return players country
     */
    private static String getCountryFromLocation(Location location) {

        if (location == null) {
            return null;
        }

        String ret = null;

        Geocoder geocoder = new Geocoder(DralatecApp.getAppContext());
        try {
            // Geocoder makes a blocking network request; only the single best match is asked for.
            List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addressList != null && addressList.size() > 0) {
                ret = addressList.get(0).getCountryCode();
            }
        } catch (IOException e) {
            DralatecUtils.LogError(TAG, "Exception occurs when getting country from location: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Get IDFA if possible or fall back to ANDROID_ID.
     * @return the device's ID. Don't call this on the main thread!
     */
    public static synchronized String getDeviceId() {
        if (sDeviceId == null) {

            // The result is cached for the process lifetime, so a later change of the advertising
            // ID is not seen.
            sDeviceId = getIdfa();

            if (sDeviceId == null) {
                sDeviceId = DralatecUtils.deviceId();
            }
        }

        return sDeviceId;
    }

    /**
     * Do not call this function from the main thread since it is a i/o method.
     * @return IDFA---Identifier for Advertisers if Google play services exists on the devices or Null otherwise
     */
    public static String getIdfa() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(DralatecApp.getAppContext()).getId();
        } catch (Error e) {
            DralatecUtils.LogWarning(TAG, "Couldn't fetch Advertising Id. Falling back to ANDROID_ID.");
            Log.w(TAG, e);
        } catch (Exception e) {
            DralatecUtils.LogWarning(TAG, "Couldn't fetch Advertising Id. Falling back to ANDROID_ID.");
            Log.w(TAG, e);
        }
        return null;
    }

    /**
     * newest last known location over all providers (or null on failure)
     */
    private static Location getLastKnownLocation() {

        Location location = null;
        try {
            LocationManager locationManager = (LocationManager) DralatecApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);

            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) continue;
                // Across all providers the most recent fix by timestamp wins.
                if (location == null || location.getTime() < l.getTime()) {
                    location = l;
                }
            }
        }
        catch(Exception e){
            location = null;
        }

        return location;
    }

    /**
     * get player platform and device model
     * @return player platform and device model
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    private static synchronized String getPlatform() {
        if (sPlatform == null) {
            String manufacturer = Build.MANUFACTURER;
            String model        = Build.MODEL;

            String deviceName;
            // Avoids repeating the maker, for example model "Samsung SM-G900" stays as is, while
            // maker "LGE" with model "Nexus 5" gives "LGE Nexus 5".
            if (model.startsWith(manufacturer)) {
                deviceName = model;
            }
            else {
                deviceName = manufacturer + " " + model;
            }

            deviceName = deviceName.toLowerCase();

            String[] charsToReplace = new String[] {" ", ";", ".", "/", "$"};
            for (String c : charsToReplace) {
                // Example: "lge nexus 5" becomes "lge_nexus_5".
                deviceName = deviceName.replace(c, "_");
            }

            sPlatform = deviceName;
        }

        return sPlatform;
    }

    public static String getReferrer() {
        // An empty value is not cached, so storage is read again until a referrer is saved.
        if (TextUtils.isEmpty(sReferrer)) {
            sReferrer = KeyValueStorage.getValue("dralatec.referrer");
        }

        return sReferrer;
    }

    /**
     * Return a hash from given JSONObject
     * @param object
     */
    public static HashMap<String, HashMap<String, Object>> hashFromJSON(JSONObject object) {
        HashMap<String, HashMap<String, Object>> hash = new HashMap<String, HashMap<String, Object>>();

        Iterator<String> keys = object.keys();
        while (keys.hasNext()){
            String key = keys.next();

            try {
                // Each top-level value must itself be an object; keys whose value is not an object
                // are logged and left out.
                JSONObject realBalances = object.getJSONObject(key);

                HashMap<String, Object> realValues = new HashMap<String, Object>();

                Iterator<String> realKeys = realBalances.keys();
                while (realKeys.hasNext()) {
                    String realKey = realKeys.next();
                    realValues.put(realKey, realBalances.get(realKey));
                }

                hash.put(key, realValues);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add value of " + key + " to values JSONObject.");
            }
        }

        return hash;
    }

    private static boolean isComponentAvailable(String name) {
        boolean isAvailable;

        try {
            // The probe only tests presence on the classpath; the class is loaded and initialised
            // if found.
            Class.forName(name);
            isAvailable = true;
            DralatecUtils.LogDebug(TAG, "Valid component for relevant class name: " + name);
        } catch (ClassNotFoundException e) {
            isAvailable = false;
            DralatecUtils.LogDebug(TAG, "Will skip this component. Can't find: " + name);
        }
        return isAvailable;
    }

    public static boolean isLevelUpComponentAvailable() {
        return isComponentAvailable("com.dralatec.levelup.LevelUp");
    }

    /**
     * check if currently in classpath the profile-module (according to class existence)
     * @return true if yes, otherwise false
     */
    public static boolean isProfileComponentAvailable() {
        return isComponentAvailable("com.dralatec.profile.DralatecProfile");
    }

    /**
     * check if currently in classpath the store-module (according to class existence)
     * @return true if yes, otherwise false
     */
    public static boolean isStoreComponentAvailable() {
        return isComponentAvailable("com.dralatec.store.DralatecStore");
    }

    /**
     * Return a JSONObject from given hash
     * @param hash
     */
    public static JSONObject jsonFromHash(HashMap<String, HashMap<String, Object>> hash) {

        JSONObject balances = new JSONObject();

        for (String key : hash.keySet()) {
            HashMap<String, Object> realBalances = hash.get(key);

            JSONObject realValues = new JSONObject();
            for (String realKey : realBalances.keySet()) {

                try {
                    realValues.put(realKey, realBalances.get(realKey));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't add value of " + realKey + " to values JSONObject.");
                }
            }

            try {
                // Nested maps are rebuilt as JSON objects one level deep; deeper values are put as
                // they are.
                balances.put(key, realValues);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add value of " + key + " to balances JSONObject.");
            }
        }

        return balances;
    }

    /**
     * post custom highway request using path (this class will do the rest)
     * @param suffixPath specified path for highway suffix
     * @param requestHandler specified handler for handling custom data callbacks
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void postCustomHighwayRequest(String suffixPath, ICustomRequestHandler requestHandler) {
        postCustomRequest(HighwayConfig.getInstance().getFullHighwayUrl(suffixPath), requestHandler);
    }

    /**
     * post custom services request using path (this class will do the rest)
     * @param suffixPath specified path for services suffix
     * @param requestHandler specified handler for handling custom data callbacks
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void postCustomServicesRequest(String suffixPath, ICustomRequestHandler requestHandler) {
        postCustomRequest(HighwayConfig.getInstance().getFullServicesUrl(suffixPath), requestHandler);
    }

    /**
     * handle to perform custom request post (full url need to be given)
     * @param fullUrl specified url
     * @param requestHandler specified handler for handling custom data callbacks
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private static void postCustomRequest(final String fullUrl, final ICustomRequestHandler requestHandler) {

        // if no url or requester provided
        if (TextUtils.isEmpty(fullUrl) || requestHandler == null) {
            DralatecUtils.LogError(TAG, "Unable to post custom request either URL or requester were not provided");
            return;
        }

        asyncTaskExecute(new AsyncTask<Object, Object, Object>() {

            private void asyncPostCustomRequest(String url, ICustomRequestHandler handler) {

                // if NO network is available then there is NO meaning to continue
                if (!NetworkStateReceiver.isNetworkAvailable()) {
                    handler.onFail("Unable to perform custom request since network is unavailable", null);
                    return;
                }

                try {
                    // generate default configuration needed by server
                    JSONObject fields = HighwayUtils.generateDefaultHighwayJSON();

                    // give a chance for handler to add/changed needed data
                    handler.addCustomJSONData(fields);

                    // perform request and get response
                    HttpResponse response = NetUtils.post(fields, fullUrl);

                    // if response is NULL or not OK (status code is not 200)
                    if (response == null || response.getStatusLine().getStatusCode() != 200) {
                        handler.onFail("Got a server error or status code different than 200 or no response: "
                                + (response != null ? response.getStatusLine().getStatusCode() : -1 ), response);
                        return;
                    }

                    // take data from response
                    String responseData = EntityUtils.toString(response.getEntity());

                    DralatecUtils.LogDebug(TAG, "Got a success response from server with data: " + responseData);

                    // notify on success
                    handler.onSuccess(new JSONObject(responseData));

                } catch (Exception e) {
                    // notify on fail
                    handler.onFail("Unable to send custom request " + e.getLocalizedMessage(), null);
                }

            }

            // actual send will performed in background
            @Override
            protected Object doInBackground(Object... args) {
                // The arguments come in the order passed to asyncTaskExecute below: URL first,
                // then handler.
                asyncPostCustomRequest((String)args[0], (ICustomRequestHandler) args[1]);
                return null;
            }
        }, fullUrl, requestHandler);
    }

    /**
     * This interface will used to return custom data sent back from the server
     */
    public interface ICustomRequestHandler{

        /**
         * @param jsonBodyToSend JSONObject representing the request body. add to it what you need
         *
         * Necessary changes for execution can be added to the defaultJSONObject exposed through this interface
         */
        public void addCustomJSONData(JSONObject jsonBodyToSend) throws JSONException;

        /**
         * Called when the post request returns a success status code (200)
         * @param response JSONObject representing the server response
         *
         * The JSONObject exposed through this interface may include necessary data which can be processed deemed fit
         */
        public void onSuccess(JSONObject response);

        /**
         * Called when the request fails (no network, no response, a status code other than 200 or an exception)
         * @param message String representing additional info on the request failure
         * @param response The HttpResponse object will include the response returned from the server (Can be null)
         *
         * The HttpResponse exposed through this interface may include necessary data which can be processed deemed fit
         */
        public void onFail(String message, HttpResponse response);
    }

}
