package com.dralatec.highway;

import android.annotation.TargetApi;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.events.AppToForegroundEvent;
import com.dralatec.highway.components.CoreHighwayComponent;
import com.dralatec.highway.components.LevelUpHighwayComponent;
import com.dralatec.highway.components.ProfileHighwayComponent;
import com.dralatec.highway.components.StoreHighwayComponent;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main class that actually performs all of the operations of the High-way
 * instance. This class communicates with the DRALATEC High-way server when called
 * and post analytics to the server when needed.
 */
public class DralatecHighway {

    private static final String TAG = "DRALATEC DralatecHighway"; // used for
    // Log messages

    private static final int RECONNECT_TIME_SECS = 2;
    public static final int ServiceVersion = 3;
	private static final String HIGHWAY_DB_KEY_PREFIX = "dralatec.highway";
	private static final String DB_KEY_DRALATEC_UID = HIGHWAY_DB_KEY_PREFIX + ".uid";

	private static final String URL_REL_CONNECT = "connect";
	private static final String URL_REL_META = "metaAndState";
	private static final String URL_REL_FASTLANE = "fastlane";
	private static final String URL_REL_START_DURATION = "startDuration";
	private static final String URL_REL_STOP_DURATION = "stopDuration";
	private static final String URL_REL_ALIVE_TOUCH = "aliveTouch";

	private static final String EVENT_HIGHWAY_INITIALIZED = "hw_init";

	private static DralatecHighway sInstance = null;

	private Timer mReconnectTimer = null; // Timer for timing reconnects
	private CacheStorage mEventsCache = null;

	private boolean mAllComponentsApproveEvents = true;

	private boolean mHwServerConnected = false;
    private String mDralatecUID = null;
    private HighwayUidType mDralatecUIDType = null;
    private boolean mSocialConnect = false;
	private boolean mHasNaggerStarted = false;

	// Volatile: background tasks clear these flags outside the monitor that reads them.
	private volatile boolean mSomeoneIsProcessingCache = false;
	private volatile boolean mSomeoneIsTryingToConnect = false;

	private boolean mHighwayStarted = false;

	private ReentrantLock mNaggerLock = new ReentrantLock();
	private ScheduledFuture<?> imAliveNaggerTimer;
	// Every start of the alive touches schedules them on this one pool.
	private final ScheduledExecutorService mNaggerScheduler = Executors.newScheduledThreadPool(5);

	private boolean mSentStartDuration = false;

	private Set<HighwayComponent> highwayComponents = new HashSet<HighwayComponent>();

	private DralatecHighway() {
        mEventsCache = new CacheStorage("HWEvents", "event.");
        loadUID();
	}

    private void addComponent(HighwayComponent component) {
        this.highwayComponents.add(component);
    }

    /**
     * Generates a valid JSONObject that represents an event according to the High-way
     * protocol
     *
     * @param name
     *            event name
     * @param eventExtra
     *            extra data of event
     * @return a valid event according to the High-way protocol
     */
    private JSONObject buildEventJSON(String name, JSONObject eventExtra) {
        // Stays null when the default JSON can't be built or a JSONException occurs, and the
        // caller then drops the event.
        JSONObject ret = null;
        // A missing extra is replaced by an empty object, so the event always carries an "extra"
        // field.
        if (eventExtra == null) {
            eventExtra = new JSONObject();
            DralatecUtils.LogDebug(TAG, "No extra info for event: " + name);
        }

        try {
            JSONObject json = HighwayUtils
                    .generateDefaultHighwayJSON();
            if (json == null) {
                DralatecUtils
                        .LogError(TAG,
                                "Couldn't build event postData.");
            } else {
                json.put("name", name);
                json.put("extra", eventExtra);
                
                // Wrapping through the cache gives the event the shape sendGeneratedEvent reads,
                // with the protocol fields under "postData".
                ret = mEventsCache.createCachedObject(json);
            }
        } catch (JSONException e) {
            DralatecUtils
                    .LogError(TAG,
                            "Couldn't build event postData. error: "
                                    + e.getLocalizedMessage());
        }

        return ret;
    }

    /**
     * Checks whether any of the Highway components currently prevents sending events.
     *
     * @return will return true if events are allowed, false otherwise.
     */
    private boolean componentsApproveEvents() {
        // A true result returns at once without asking the components. The scan below runs only
        // while the last result was false.
        if (mAllComponentsApproveEvents) {
            return true;
        }

        // Assume approval, then let the first component that prevents events turn it back to
        // false.
        mAllComponentsApproveEvents = true;
        for (HighwayComponent component : getHighwayComponents()) {
            if (component.shouldPreventEvents()) {
                mAllComponentsApproveEvents = false;
                break;
            }
        }

        return mAllComponentsApproveEvents;
    }

    /**
     * The first action in a session with the High-way server is a connect action which will
     * generate a new session with the server. If successful it will get back
     * information from the server and saves the uid it received.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private synchronized void connect() {

        // Only one connect runs at a time. A second caller returns at once instead of waiting, and
        // the flag is cleared when the background task ends.
        if (mSomeoneIsTryingToConnect) {
            DralatecUtils.LogDebug(
                    TAG, "Couldn't get lock to connect (Someone else is doing it already)");
            return;
        }

        mSomeoneIsTryingToConnect = true;
        // Marks the client disconnected for the whole attempt, so processCache and
        // sendGeneratedEvent cache events instead of posting them.
        mHwServerConnected = false;

        // The previous uid is kept for the request and then cleared locally and in storage. Until
        // the server answers, mDralatecUID is null, events are cached and the alive touch is
        // skipped.
        String dralatecUid = mDralatecUID;
        saveUID(null);

        // The network call runs off the caller's thread, so connect() returns while the attempt is
        // still in progress.
        AsyncTask<Object, Object, Object> task = getConnectAsyncTask(dralatecUid);
        HighwayUtils
                .asyncTaskExecute(task, "");
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private AsyncTask<Object, Object, Object> getConnectAsyncTask(final String dralatecUid) {
        return new AsyncTask<Object, Object, Object>() {

            private void connectToServer() {
                DralatecUtils.LogDebug(TAG,
                        "Trying to connect");
                JSONObject json;
                try {
                    json = HighwayUtils
                            .generateDefaultHighwayJSON(dralatecUid);
                    if (json == null) {
                        DralatecUtils
                                .LogError(TAG,
                                        "Couldn't connect because couldn't generate postData. It came back null.");

                        // These early returns come before the try/finally further down, so the
                        // flags have to be reset by hand here. Otherwise no later connect could
                        // start.
                        mSomeoneIsTryingToConnect = false;
                        mSocialConnect = false;

                        return;
                    }

                    JSONObject extra = new JSONObject();
                    // The idfa is added only when present, and the referrer only when non-empty.
                    final String idfa = HighwayUtils.getIdfa();
                    if (idfa != null) {
                        extra.put("idfa", idfa);
                    }
                    final String referrer = HighwayUtils.getReferrer();
                    if (!TextUtils.isEmpty(referrer)) {
                        extra.put("referrer", referrer);
                    }

                    // Each component adds its own fields to the same extra object before it is
                    // attached to the request.
                    for (HighwayComponent component : getHighwayComponents()) {
                        component.addExtraInfoToHWJSON(extra);
                    }

                    json.put("extraInfo", extra);

                } catch (JSONException e) {
                    DralatecUtils
                            .LogError(TAG,
                                    "Couldn't connect because couldn't generate postData. error: "
                                            + e.getLocalizedMessage());

                    // Same reset as above, for a JSON failure while building the request.
                    mSomeoneIsTryingToConnect = false;
                    mSocialConnect = false;

                    return;
                }

                DralatecUtils.LogDebug(TAG,
                        "Connecting to: "
                                + HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_CONNECT));

                try {
                    HttpResponse response = NetUtils.post(json,
                            HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_CONNECT));
                    // A null response leaves the client disconnected and schedules no reconnect.
                    // The finally block still releases the connect flag.
                    if (response != null) {
                        if (response.getStatusLine().getStatusCode() >= 200
                                && response.getStatusLine().getStatusCode() <= 299) {

                            DralatecUtils
                                    .LogDebug(TAG,
                                            "Got a success response to connect");

                            // extract uid from response data.
                            String responseData = EntityUtils.toString(response
                                    .getEntity());
                            JSONObject responseJSON = new JSONObject(responseData);
                            // getString throws when "uid" is missing. The catch below then logs
                            // it, and the client stays disconnected with no uid.
                            saveUID(responseJSON.getString("uid"));
                            DralatecUtils.LogDebug(TAG,
                                    "uid is now: " + mDralatecUID);

	                        // optBoolean gives false when the key is absent, so a missing flag
	                        // counts as a SOCIAL uid.
	                        boolean deviceOnly = responseJSON.optBoolean("deviceOnly");
							mDralatecUIDType = deviceOnly ? HighwayUidType.DEVICE_ONLY : HighwayUidType.SOCIAL;
	                        BusProvider.getInstance().post(new HighwayUidChangedEvent());

                            processServerNeededData(responseJSON.getJSONArray("needed"));

                            // The client is marked connected and the cache enabled before anything
                            // is sent. Both the metadata path and processCache check these first.
                            mHwServerConnected = true;
                            mEventsCache.enable();

                            // Needed metadata goes first. A successful metadata send calls
                            // processCache itself, so the cache is processed here only when no
                            // component sent metadata.
                            if (!trySendServerNeededMetaData()) {
                                processCache();
                            }

                            // Counts this session's start duration as already sent, so
                            // sendStartDuration skips it and a later stop duration will be posted.
                            mSentStartDuration = true;
                            startImAliveNagger();

                            // A pending reconnect is no longer needed once this attempt has
                            // succeeded.
                            tryClearReconnectTimer();
                        } else {
                            DralatecUtils
                                    .LogDebug(
                                            TAG,
                                            "Something went wrong with connection got response: "
                                                    + response
                                                    .getStatusLine()
                                                    .getStatusCode()
                                                    + " "
                                                    + response
                                                    .getStatusLine()
                                                    .getReasonPhrase());

                            // A non-2xx answer goes to handleServerError. Since the client is not
                            // connected at this point, that schedules a retry, and a 401 shuts the
                            // client down.
                            handleServerError(response);
                        }
                    }
                } catch (Exception e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } finally {
                    // Runs for every result of the post, including exceptions, so the next connect
                    // is never blocked.
                    mSomeoneIsTryingToConnect = false;
                    mSocialConnect = false;
                }
            }

            @Override
            protected Object doInBackground(Object... params) {
                connectToServer();
                return null;
            }
        };
    }

    /**
     * Once we get an instance of this class we can communicate with the server
     *
     * @return the instance of the current object
     */
    public static DralatecHighway getInstance() {
        // Lazy singleton creation under the class lock, so concurrent first calls share one
        // instance.
        synchronized (DralatecHighway.class) {
            if (sInstance == null) {
                sInstance = new DralatecHighway();
            }
        }

        return sInstance;
    }

    /**
     * This function is called when an error is returned from the server.
     * Usually this is an HTTP error. We schedule reconnect for a later period
     * if not connected, and if the error is a 401 which indicates that we
     * are not authorized we turn off the Highway.
     *
     * @param response the response that we've got from the server
     */
    private void handleServerError(HttpResponse response) {
        // A retry is scheduled only while disconnected. Errors on an open session don't trigger a
        // reconnect.
        if (!mHwServerConnected) {
            scheduleReconnect();
        }

        // Indicates that we are not authorized.
        // Shut down!
        if (response != null && response.getStatusLine().getStatusCode() == 401) {
            shutdown();
        }
    }

	private void loadUID() {
		String uid = KeyValueStorage.getValue(DB_KEY_DRALATEC_UID);
		// An empty stored value counts as no uid.
		if (TextUtils.isEmpty(uid)) {
			mDralatecUID = null;
		} else {
			mDralatecUID = uid;
		}
	}

    /**
     * Takes the next cached event and sends it to the server. A flag makes sure
     * only one caller processes the cache at a time.
     */
    private synchronized void processCache() {

        // The flag, not the monitor, keeps processing single-file. The flag stays set while the
        // async send of an event is in flight, after this method has returned.
        if (mSomeoneIsProcessingCache) {
            DralatecUtils.LogDebug(
                    TAG, "Couldn't get lock to process cache. Someone else is doing it already.");
            return;
        }

        mSomeoneIsProcessingCache = true;

        // Nothing is sent without a connection, component approval and a uid. The flag is released
        // so a later call can try again.
        if (!mHwServerConnected || !componentsApproveEvents() || TextUtils.isEmpty(mDralatecUID)) {
            mSomeoneIsProcessingCache = false;
            return;
        }

        // Only one event is taken per call. The next one is taken after this one succeeds, which
        // drains the cache one event at a time.
        JSONObject event = mEventsCache.getNextCachedObject();

        if (event != null) {
            DralatecUtils.LogDebug(TAG,
                    "Processing cached event: "
                            + event);

            // The cached event is updated through changeOldDataOnEvent before it is sent again.
            HighwayUtils.changeOldDataOnEvent(event);
            // From here on, the flag is released by sendGeneratedEvent or AsyncEventSender
            // depending on how the send ends.
            sendGeneratedEvent(event, true);
        } else {
            // The cache is empty, so processing ends here.
            mSomeoneIsProcessingCache = false;
        }
    }

    /**
     * Used whenever an answer from the server comes back for "connect".
     * The server returns a JSONArray with a list of strings for elements that the server
     * needs for the session.
     *
     * @param needed JSONArray of strings that represent all objects that the server needs in order
     *               for a session
     */
    private void processServerNeededData(JSONArray needed) {
        if (needed != null) {
            List<String> wants = new ArrayList<String>();
            // An element that can't be read as a string is logged and skipped. The rest are still
            // passed to the components.
            for (int i = 0; i < needed.length(); i++) {
                try {
                    wants.add(needed.getString(i));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG,
                            "Couldn't get needed element from neededData. index: " + i);
                }
            }
            // Every component sees the full list and picks out what concerns it.
            for (HighwayComponent component : getHighwayComponents()) {
                component.checkNeeded(wants);
            }
        }
    }

    /**
     * Appends the generated HW event to the cache if cache is not disabled.
     *
     * @param event generated event that the cache might or might not append to itself
     * @param tryProcess defines whether we should try to process the cache right after
     *                   appending the event to the cache.
     */
    private void putToCache(JSONObject event, boolean tryProcess) {
        // Events put in while the cache is disabled are dropped.
        if (mEventsCache.isDisabled()) {
            return;
        }
        mEventsCache.putToCache(event);
        if (tryProcess) {
            processCache();
        }
    }

    private void saveUID(String dralatecUID) {
        mDralatecUID = dralatecUID;
        // Both null and empty delete the stored key, so loadUID reads nothing back.
        if (TextUtils.isEmpty(dralatecUID)) {
	        KeyValueStorage.deleteKeyValue(DB_KEY_DRALATEC_UID);
        } else {
	        KeyValueStorage.setValue(DB_KEY_DRALATEC_UID, dralatecUID);
        }
    }

    /**
     * Schedules a reconnect action in some defined time if the network is available.
     */
    private void scheduleReconnect() {
        // With no network no timer is set. A later connectivity event is what calls connect again.
        if (NetworkStateReceiver.isNetworkAvailable()) {
            // Any earlier timer is cancelled first, so at most one reconnect is pending.
            tryClearReconnectTimer();

            mReconnectTimer = new Timer();
            mReconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    connect();
                }
            }, RECONNECT_TIME_SECS * 1000);
        }
    }

	private void sendGeneratedEvent(final JSONObject event, final boolean fromCache) {
		String name;
		try {
			// An event without postData.name is logged and dropped, and it is not cached.
			name = event.getJSONObject("postData").getString("name");
		} catch (JSONException e) {
			DralatecUtils.LogError(TAG, "Couldn't parse event when trying to send it. error: " + e.getLocalizedMessage());
			return;
		}

		// A new event is posted directly only when the cache is empty, so it can't overtake older
		// cached events. Cached events skip this check.
		if ((fromCache || mEventsCache.isEmpty()) && mHwServerConnected && componentsApproveEvents() && !TextUtils
				.isEmpty(mDralatecUID)) {
			HighwayUtils.asyncTaskExecute(new AsyncEventSender(), event, fromCache);

			// Here we make sure that once the user is authenticated we will update the
			// connections with the newly generated data that we got from the server.
			// If we are already connected through social then we don't need to reconnect.
			// If we got a login event and we are not connected through social... we need to
			// reconnect.
			// Then we want to handle logout and reconnect to the server when the user wants
			// to log out.
			if ((name.equals("pr_login_finished") && mDralatecUIDType != HighwayUidType.SOCIAL)
					|| (name.equals("pr_logout_finished"))) {
				DralatecUtils.LogDebug(TAG, name + " connect");

				if (name.equals("pr_login_finished")) {
					// Set before connect() so that isSocialConnect reports true while the login
					// reconnect is in progress. The connect task clears it when it ends.
					mSocialConnect = true;
				}

				connect();
			}
		} else if (!fromCache) {
			// A logout that can't be sent clears the uid, so later events stay cached until a new
			// connect supplies one.
			if (name.equals("pr_logout_finished")) {
				saveUID(null);
			}
			putToCache(event, true);
		} else {
			// A cached event that can't be sent now stays in the cache. Releasing the flag lets a
			// later processCache try again.
			mSomeoneIsProcessingCache = false;
		}
	}

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncEventSender extends AsyncTask<Object, Object, Object> {

        private void sendEvent(final JSONObject jsonObject, final boolean fromCache) {
            try {
                HttpResponse response = NetUtils.post(jsonObject.getJSONObject("postData"),
                        HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_FASTLANE));
                if (response != null) {
                    if (response.getStatusLine().getStatusCode() >= 200
                            && response.getStatusLine().getStatusCode() <= 299) {
                        DralatecUtils
                                .LogDebug(TAG, "Got a success response for sendEvent!");
                        if (fromCache) {
                            // The event is removed only after a 2xx. The flag is released before
                            // processCache so that call can take the next event.
                            mEventsCache.removeFromCache(jsonObject);
                            mSomeoneIsProcessingCache = false;
                            processCache();
                        }
                    } else {
                        DralatecUtils.LogDebug(TAG,
                                "Something went wrong with sendEvent. Got response: "
                                        + response.getStatusLine().getStatusCode()
                                        + " "
                                        + response.getStatusLine().getReasonPhrase());

                        handleServerError(response);

                        // A failed cached event stays in the cache. A failed new event is cached
                        // without processing, so the send isn't retried in a tight loop.
                        if (fromCache) {
                            mSomeoneIsProcessingCache = false;
                        } else {
                            putToCache(jsonObject, false);
                        }
                    }
                } else if (fromCache) {
                    // No response: the same rule as for a failed send.
                    mSomeoneIsProcessingCache = false;
                } else {
                    putToCache(jsonObject, false);
                }
            } catch (Exception e) {
                // Same rule for exceptions: cached events stay put and new events go to the cache.
                if (fromCache) {
                    mSomeoneIsProcessingCache = false;
                } else {
                    // the event failed, put to cache
                    putToCache(jsonObject, false);
                }
                DralatecUtils.LogError(TAG, "Unable to send Highway event: " + e.toString());
            }
        }

        @Override
        protected String doInBackground(Object... params) {
            // The params must be, in order, the event JSON and a Boolean fromCache flag, matching
            // the execute call in sendGeneratedEvent.
            sendEvent((JSONObject) params[0], (Boolean) params[1]);
            return null;
        }
    }


    /**
     * Uses an AsyncTask to send meta data to the server (part of its needs).
     *
     * @param metaData all meta-data that should be sent to the server. The meta-data should be
     *                 in a json format required by the Highway
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void sendMetaData(JSONObject metaData, ISendMetaResponseHandler responseHandler) {
        // Metadata is dropped while disconnected, and the handler is not called.
        if (!mHwServerConnected) {
            DralatecUtils.LogDebug(TAG, "Not sending metadata b/c HW is not connected!");
            return;
        }

        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

            private void sendMetaDataToServer(JSONObject metaData, ISendMetaResponseHandler responseHandler) {
                DralatecUtils.LogDebug(TAG, "Trying to send meta-data");
                JSONObject postData;
                try {
                    postData = HighwayUtils.generateDefaultHighwayJSON();
                    if (postData == null) {
                        DralatecUtils.LogError(TAG, "Couldn't send meta data because couldn't generate postData.");
                        return;
                    }

                    // Each metadata key is copied into the default JSON and replaces any default
                    // field with the same name.
                    Iterator<String> keysIter = metaData.keys();
                    while (keysIter.hasNext()) {
                        String key = keysIter.next();
                        postData.put(key, metaData.get(key));
                    }
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't generate HW JSON for sending meta-data. error: " + e.getLocalizedMessage());
                    return;
                }

                try {
                    HttpResponse response = NetUtils.post(postData,
                            HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_META));
                    if (response != null) {
                        if (response.getStatusLine().getStatusCode() >= 200 &&
                                response.getStatusLine().getStatusCode() <= 299) {

                            DralatecUtils.LogDebug(TAG, "Got a success response to sending meta data");
                            // Success hands control back to the cache, which connect skipped while
                            // metadata was pending.
                            responseHandler.success();
                            processCache();
                        } else {
                            DralatecUtils.LogDebug(TAG, "Something went wrong with sending meta data got response: " +
                            response.getStatusLine().getStatusCode() +
                            " " +
                            response.getStatusLine().getReasonPhrase());

                            handleServerError(response);
                            responseHandler.error();
                        }
                    }
                } catch (Exception e) {
                    DralatecUtils.LogError(TAG, e.toString());
                }
            }

            @Override
            protected Object doInBackground(Object... params) {
                sendMetaDataToServer((JSONObject) params[0], (ISendMetaResponseHandler) params[1]);
                return null;
            }
        };
        HighwayUtils.asyncTaskExecute(task, metaData, responseHandler);
    }

	public synchronized String getDralatecUID() {
		return mDralatecUID;
	}

	public synchronized HighwayUidType getUIDType() {
		return mDralatecUIDType;
	}

	public synchronized boolean isSocialConnect() {
		return mSocialConnect;
	}

    /**
     * Initializes the service. This must be called before starting the service.
     *
     * @param gameKey the game's key in the Highway configuration
     * @param envKey the environment's key in the Highway configuration
     */
	public void initialize(String gameKey, String envKey) {
        DralatecUtils.LogDebug(TAG, "DralatecHighway initializing...");

        try {
            // Loads AsyncTask's class on the calling thread before any task is created. A failure
            // is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable e) {
        }

		HighwayConfig.getInstance().initialize(gameKey, envKey);

        // Components must be registered before the first event and before start(), since both
        // iterate over the set.
        setupHighwayComponents();
        setUpBroadcastReceiver();

        // This is sent before start(), so the client is not connected yet and the init event goes
        // to the cache.
        this.sendEvent(EVENT_HIGHWAY_INITIALIZED, new JSONObject(), false);
	}

    /**
     * This function checks which components are available and creates
     * a HighwayComponent for each available component.
     */
    private void setupHighwayComponents() {
        DralatecUtils.LogDebug(TAG, "Adding valid Highway components");
        addComponent(new CoreHighwayComponent());

        if (HighwayUtils.isStoreComponentAvailable()) {
            addComponent(new StoreHighwayComponent());
        }

        if (HighwayUtils.isProfileComponentAvailable()) {
            addComponent(new ProfileHighwayComponent());
        }

        if (HighwayUtils.isLevelUpComponentAvailable()) {
            addComponent(new LevelUpHighwayComponent());
        }
    }

    /**
     * Created a broadcast receiver to receive "on connectivity changed"
     * broadcasts.
     */
    private void setUpBroadcastReceiver() {
        DralatecUtils.LogDebug(TAG, "Setting up broadcast receiver.");

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        NetworkStateReceiver receiver = new NetworkStateReceiver();
        // The receiver is registered on the application context and is never unregistered in this
        // class.
        DralatecApp.getAppContext().registerReceiver(receiver, iFilter);
    }

    public void sendEvent(String eventName, JSONObject eventExtra) {
        sendEvent(eventName, eventExtra, false);
    }

    /**
     * Sends an event to the server or otherwise saves it in cache.
     *
     * @param name
     *            of the event
     * @param eventExtra
     *            JSON of event data
     * @param isFromCache
     *             indicates whether the event is from cache or not
     */
    public void sendEvent(final String name, final JSONObject eventExtra, final boolean isFromCache) {
        DralatecUtils
                .LogDebug(TAG, "Trying to send event: " + name
                        + " with extra info: " + eventExtra);

        // Building and sending happen on a new thread, so the caller never waits on storage or the
        // network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DralatecUtils
                        .LogDebug(TAG,
                                "Trying to send event with name: " + name);

                JSONObject highwayEvent = buildEventJSON(name, eventExtra);
                if (highwayEvent == null) {
                    DralatecUtils
                            .LogError(TAG,
                                    "(sendEvent) Couldn't build event dictionary. Stopping send!");
                    return;
                }

                sendGeneratedEvent(highwayEvent, isFromCache);
            }
        }).start();
    }

    /**
     * Starts the Highway service.
     * Sends "connect" to the server and starts the needed components.
     */
    public synchronized void start() {
        // start() runs once. Only shutdown() clears the flag.
        if (mHighwayStarted) {
            DralatecUtils
                    .LogError(TAG, "Highway already started. Can't start it twice.");
            return;
        }

        if (!HighwayConfig.getInstance().isInitialized()) {
            DralatecUtils
                    .LogError(TAG,
                            "The service has not been configured. Did you call initialize... ?");
            return;
        }

        // Set before components start, so a second start() during startup is rejected.
        mHighwayStarted = true;

        DralatecUtils.LogDebug(TAG, "DralatecHighway starting for url: " + HighwayConfig.getInstance().getHighwayUrl());
        
        for (HighwayComponent component : getHighwayComponents()) {
            component.onStart();
        }

        // The client subscribes to network and foreground events only after start.
        BusProvider.getInstance().register(this);

        // call this after initializing all SDK components
        connect();
    }

    /**
     * Stops all current activities of the Highway client.
     */
    private synchronized void shutdown() {
        if (!mHighwayStarted) {
            return;
        }

        mHighwayStarted = false;

        mEventsCache.disable();

        tryClearReconnectTimer();
        
        for (HighwayComponent component : getHighwayComponents()) {
            component.shutdown();
        }

        BusProvider.getInstance().unregister(this);

        DralatecUtils.LogDebug(TAG, "Highway client was shutdown");
    }

    private void tryClearReconnectTimer() {
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer = null;
        }
    }

    public void startImAliveNagger(){
        // The lock guards only the started flag. Scheduling happens outside it, once the flag has
        // been claimed.
        mNaggerLock.lock();
        if (mHasNaggerStarted){
            mNaggerLock.unlock();
            return;
        }

        mHasNaggerStarted = true;
        mNaggerLock.unlock();

        // The first touch fires at once and then every 5 seconds. While in the foreground, a touch
        // is skipped when there is no uid.
        imAliveNaggerTimer = mNaggerScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DralatecApp.ForegroundService.isForeground()) {
                        if (mDralatecUID == null) {
                            return;
                        }

                        JSONObject json = new JSONObject();
                        json.put("uid", mDralatecUID);
                        json.put("deviceId", HighwayUtils.getDeviceId());
                        NetUtils.post(json,
                                HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_ALIVE_TOUCH));
                    } else {
                        // Leaving the foreground stops the nagger and sends a stop duration.
                        stopImAliveNagger();
                        sendStopDuration();
                    }
                } catch (JSONException e) {
                    DralatecUtils
                            .LogError(TAG,
                                    "Couldn't connect because couldn't generate postData.");
                    return;
                } catch (Exception e) {
                    DralatecUtils.LogError(TAG, e.toString());
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    public void stopImAliveNagger() {
        mNaggerLock.lock();
        if (!mHasNaggerStarted) {
            mNaggerLock.unlock();
            return;
        }

        mHasNaggerStarted = false;
        mNaggerLock.unlock();

        // cancel(false) lets a touch that has already begun finish.
        imAliveNaggerTimer.cancel(false);
    }

    private synchronized void sendStartDuration() {
        if (!mHwServerConnected) {
            return;
        }

        // At most one start duration per session. Connect sets this flag directly, and a stop
        // duration clears it.
        if (mSentStartDuration) {
            return;
        }

        DralatecUtils.LogDebug(TAG, "Sending start-duration");

        final String dralatecUid = mDralatecUID;

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                try {
                    json = HighwayUtils
                            .generateDefaultHighwayJSON(dralatecUid);
                    HttpResponse response = NetUtils.post(json,
                            HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_START_DURATION));
                    if (response.getStatusLine().getStatusCode() >= 200
                            && response.getStatusLine().getStatusCode() <= 299) {
                        // The flag is set only on a 2xx answer, so a failed send can be repeated.
                        mSentStartDuration = true;
                    }
                } catch (JSONException e) {
                    DralatecUtils
                            .LogError(TAG,
                                    "Couldn't sendStartDuration because couldn't generate postData.");
                } catch (Exception e) {
                    DralatecUtils.LogError(TAG,
                            "Couldn't sendStartDuration because: "
                                    + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    private synchronized void sendStopDuration() {
        // A stop is sent only after a start, and the flag is cleared only on a 2xx answer.
        if (!mSentStartDuration) {
            return;
        }

        DralatecUtils.LogDebug(TAG, "Sending stop-duration");

        final String dralatecUid = mDralatecUID;

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                try {
                    json = HighwayUtils
                            .generateDefaultHighwayJSON(dralatecUid);
                    HttpResponse response = NetUtils.post(json,
                            HighwayConfig.getInstance().getFullHighwayUrl(URL_REL_STOP_DURATION));
                    if (response.getStatusLine().getStatusCode() >= 200
                            && response.getStatusLine().getStatusCode() <= 299) {
                        mSentStartDuration = false;
                    }
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't sendStopDuration because couldn't generate postData because: " + e.getLocalizedMessage());
                } catch (Exception e) {
                    DralatecUtils.LogError(TAG, "Couldn't sendStopDuration because: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    private boolean trySendServerNeededMetaData() {
        boolean sentMetaData = false;
        // Every component is asked with no early exit, so all needed metadata is sent even after
        // the first one returns true.
        for (HighwayComponent component : getHighwayComponents()) {
            if (component.trySendNeededMeta()) {
                sentMetaData = true;
            }
        }

        return sentMetaData;
    }

    @Subscribe
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void onHighwayStatusNetworkConnectedEvent(HighwayNetworkConnectedEvent event) {
        // Network changes are ignored while the app is in the background. The foreground event
        // reconnects later.
        if (!DralatecApp.ForegroundService.isBackground()) {
            HighwayUtils.asyncTaskExecute(new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    if (!mHwServerConnected) {
                        connect();
                    } else {
                        // Already connected: send pending metadata, or else process the cache.
                        if (!trySendServerNeededMetaData()) {
                            processCache();
                        }
                    }
                    return null;
                }
            }, "");
        }
    }

    @Subscribe
    public void onHighwayStatusNetworkDisconnectedEvent(HighwayNetworkDisconnectedEvent event) {
        // Marks the client disconnected, so events go to the cache until the next connect.
        mHwServerConnected = false;
        stopImAliveNagger();
    }

    @Subscribe
    public void onAppToForegroundEvent(AppToForegroundEvent event) {
        // Every return to the foreground starts a new connect, which sends a new connect request.
        connect();
    }

    @Subscribe
    public void onAppToBackgroundEvent(AppToBackgroundEvent event) {
        // The stop duration goes first, while the uid from this session is still set.
        sendStopDuration();
        stopImAliveNagger();
    }


    public Collection<HighwayComponent> getHighwayComponents() {
        // Callers get a read-only view of the component set.
        return Collections.unmodifiableCollection(this.highwayComponents);
    }

    public interface ISendMetaResponseHandler {
        public void success();
        public void error();
    }

}
