package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.CacheStorage;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUidType;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.events.StateResetFailedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateSyncer {

    /**
     * This event is fired when a state synchronization with the server started.
     * A synchronization can be started during login, refresh and reset of the player's state.
     */
    public static final String STATE_SYNC_STARTED = "state_sync_started";

    /**
     * This event is fired when state synchronization with the server finished successfully.
     * A synchronization can be started during login, refresh and reset of the player's state.
     */
    public static final String STATE_SYNC_FINISHED = "state_sync_finished";

    /**
     * This event is fired when the state synchronization with the server failed.
     */
    public static final String STATE_SYNC_FAILED = "state_sync_failed";

    /**
     * This event is fired when "resetState()" is called and the reset on the server was started.
     */
    public static final String STATE_RESET_STARTED = "state_reset_started";

    /**
     * This event is fired when "resetState()" is called and the state reset on the server finished
     * successfully.
     */
    public static final String STATE_RESET_FINISHED = "state_reset_finished";

    /**
     * This event is fired when "resetState()" is called and the state reset on the server failed.
     */
    public static final String STATE_RESET_FAILED = "state_reset_failed";


    private static final String TAG = "DRALATEC StateSyncer"; //used for Log messages

    private static final String DB_KEY_SOCIAL_UID_ARRIVED = "dralatec.sync.social.uid.arrived";
    private static final String DB_KEY_DRALATEC_UID = "dralatec.sync.uid";
    private static final String DB_KEY_DRALATEC_UID_TYPE = "dralatec.sync.uid.type";
    private static final String DB_KEY_STATE_DUMP = "dralatec.sync.state.dump";
    private static final String STATE_SYNC_CONNECT_URL = "hotlanes/state/connect";
    private static final String STATE_SYNC_LIVE_EVENT_URL = "hotlanes/state/live";
    private static final String STATE_SYNC_REL_URL = "hotlanes/state";
    private static final String STATE_SYNC_RESET_URL = "hotlanes/state/reset";
    private static final String STATE_SYNC_SEND_DATA_URL = "hotlanes/state/send";
    private static final String SYNC_NEEDED_JSON = "needed";
    private static final String SYNC_STATE_JSON = "state";

    /** Singleton */

    private static StateSyncer sInstance = null;

    /**
     * Creation is guarded by the class lock, so only one instance is ever built.
     */
    public static StateSyncer getInstance() {
        synchronized (StateSyncer.class) {
            if (sInstance == null) {
                sInstance = new StateSyncer();
            }
        }

        return sInstance;
    }

    /** Constructor */

    private StateSyncer() {
        // initializing cache storage
        mLiveEventsCache = new CacheStorage("SYNCLiveEvents", "sync.event.");

        // The saved UID is loaded at construction so that the first sync can tell whether the UID
        // changed since the last run.
        loadUID();

        loadSocialUIDArrived();
    }

    /**
     * Gets current state by aggregating all state sync components.
     * For example, a wallet state sync component will return the current wallet as JSON.
     *
     * @return JSONObject state as JSON
     */
    private JSONObject getCurrentState() {
        DralatecUtils.LogDebug(TAG, "Fetching current state");
        JSONObject currentState = new JSONObject();
        for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            component.applyStateToJSON(currentState);
        }

        return currentState;
    }

    /**
     * Similar to "getCurrentState" this method clears the local state.
     * For example, "clearCurrentState" will clear the local storage of all currencies in
     * the player's wallet.
     */
    private void clearCurrentState() {
        DralatecUtils.LogDebug(TAG, "Clearing local state!");
        for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            component.clearState();
        }
    }

    /**
     * This method builds a JSONObject that reflects the current state of the player according
     * to the "needed" array that it gets from the server.
     * Each sync component adds the parts of its state that are listed in "needed".
     *
     * @param needed the array that specifies the items needed to build JSONObject
     * @return the state described by "needed"
     */
    private JSONObject getNeededToSend(JSONArray needed) {
        JSONObject stateToSend = new JSONObject();
        for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            component.tryApplyNeededToJSON(needed, stateToSend);
        }

        return stateToSend;
    }

    /**
     * Determines if the ready indicator is active. If sync is disabled or an operation is
     * already in progress this method returns false. If we don't have a UID yet this method
     * returns false. Else this method returns true.
     *
     * @return true if ready, false otherwise.
     */
    private synchronized boolean isReady() {
        boolean ready = true;
        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since sync it's disabled");
            ready = false;
        } else if (mSomeoneIsSyncing) {
            DralatecUtils.LogDebug(TAG, "Couldn't start operation, since sync already running");
            ready = false;
        } else if (TextUtils.isEmpty(DralatecHighway.getInstance().getDralatecUID())) {
            DralatecUtils.LogDebug(TAG, "Unable to start operation without a UID, waiting for " +
                    "connection");
            ready = false;
        }

        return ready;
    }

    /**
     * Returns true and shuts the state sync down for good only on status 403; a null response
     * counts as not forbidden.
     */
    private boolean handleForbidden(HttpResponse response) {
        int statusCode = -1;
        if (response != null) {
            statusCode = response.getStatusLine().getStatusCode();
        }

        if (statusCode == 403) {
            DralatecUtils.LogError(TAG, "This application is not allowed to State Sync, shutting " +
                    "down State Sync!");
            shutdown();
            return true;
        }

        return false;
    }

    /**
     * Before we'll perform any sync operation we lock the power and don't allow any other sync
     * operation to get in since this one will perform all of the state sync.
     * Volatile, like the flags below that background tasks write outside the monitor.
     */
    private volatile boolean mSomeoneIsSyncing = false;
    /**
     * Holds information as to whether or not our state is synced with the server
     */
    private volatile boolean mStateSynced = false;
    /**
     * Holds information as to whether or not we have synced during a single app session
     */
    private boolean mSyncedInSession = false;
    /**
     * Holds information as to whether or not we are processing cached synced
     */
    private volatile boolean mIsProcessingCache = false;

    /**
     * Looks for a state dump (the last state of the client when offline) in local storage,
     * deletes it from storage and returns it if found. If the dump is not found in storage,
     * this method returns null.
     *
     * @return JSONObject that represents the state of the client before it went offline.
     */
    private JSONObject removeDump() {
        JSONObject stateDump = null;
        String stateDumpString = KeyValueStorage.getValue(DB_KEY_STATE_DUMP);
        if (!TextUtils.isEmpty(stateDumpString)) {
            try {
                stateDump = new JSONObject(stateDumpString);
                DralatecUtils.LogDebug(TAG, "State dump loaded " + stateDump.toString());
            } catch (JSONException e) {
                DralatecUtils.LogDebug(TAG, "Unable to load dump from storage: " +
                        e.getLocalizedMessage());
            }
        }

        DralatecUtils.LogDebug(TAG, "Clearing state dump");

        KeyValueStorage.deleteKeyValue(DB_KEY_STATE_DUMP);

        return stateDump;
    }

    private boolean isStateDumped() {
        return !TextUtils.isEmpty(KeyValueStorage.getValue(DB_KEY_STATE_DUMP));
    }

    /**
     * This method saves a dump of the current player's state (the game state when the app goes or
     * is offline). This dump is used to create a state diff when the app goes online to understand
     * what changed in the meantime.
     */
    private void saveDump() {
        DralatecUtils.LogDebug(TAG, "Saving dump");

        // A dump already present is kept because it holds the older state from before the offline
        // changes; overwriting it would lose that baseline.
        if (!isStateDumped()) {
            // Can't take a dump over a dump
            JSONObject currentState = getCurrentState();

            DralatecUtils.LogDebug(TAG, "Saving state dump " + currentState.toString());

            KeyValueStorage.setValue(DB_KEY_STATE_DUMP,
                    currentState.toString());
        }
    }

    /**
     * This method removes the needed information from the given state JSONObject.
     * Note: only "needed" entries starting with "sync." are handled, the prefix is stripped to
     * get the state key.
     *
     * @param stateJSON data structure to remove "needed" elements from.
     * @param needed elements to remove from "state".
     * @return removed object
     */
    private JSONObject removeNeeded(JSONObject stateJSON, JSONArray needed) {
        // saving needed removals
        JSONObject removedValues = new JSONObject();
        // removing state that was sent (so that we can save it later if needed)
        String neededString;
        for (int i = 0; i < needed.length(); i++) {
            try {
                neededString = needed.getString(i);
                // Only entries with the "sync." prefix map to state keys. For example,
                // "sync.wallet" removes the key "wallet". A malformed entry is logged and skipped.
                if (neededString.startsWith("sync.")) {
                    // replace strips every occurrence of "sync.", not only the prefix.
                    String keyRemoved = neededString.replace("sync.", "");
                    Object objRemoved = stateJSON.remove(keyRemoved);
                    if (objRemoved != null) {
                        removedValues.put(keyRemoved, objRemoved);
                    }
                }
            } catch (JSONException e) {
                DralatecUtils.LogDebug(TAG, "Unable to parse needed from server: " +
                        e.getLocalizedMessage());
            }
        }

        return removedValues;
    }

    /**
     * While removing "needed" info from the local state, we also want to remove any "synced" info
     * from the "needed" in order to prevent redundancy.
     *
     * @param needed list from which we want to remove "sent".
     * @param sent information to remove from "needed"
     * @return "needed" after the "sent" information was removed
     */
    private JSONArray removeSentFromNeeded(JSONArray needed, JSONObject sent) {
        if (sent.length() > 0) {
            // oh, there is something in the received json, removing duplicates
            JSONArray newNeeded = new JSONArray();
            String neededStr;
            for (int i = 0; i < needed.length(); i++) {
                try {
                    neededStr = needed.getString(i);
                    // Entries without the "sync." prefix are dropped from the returned array when
                    // sent is not empty.
                    if (neededStr.startsWith("sync.") &&
                            !sent.has(neededStr.replace("sync.", ""))) {
                        // the received json doesn't have the key from the needed array
                        // add it to the new array
                        newNeeded.put(neededStr);
                    }
                } catch (JSONException e) {
                    DralatecUtils.LogDebug(TAG, "(removeSentFromNeeded) Unable to parse needed: " +
                            e.getLocalizedMessage());
                }
            }

            needed = newNeeded;
        }

        return needed;
    }

    /**
     * Sends the current local state to the server, overriding the state there, and clears the
     * cached live events.
     */
    private void sendCurrentStateToServer() {
        sendCurrentStateToServer(null);
    }

    private void sendCurrentStateToServer(final Runnable onComplete) {
        sendCurrentStateToServer(onComplete, onComplete);
    }

    /**
     * The cached events are purged and the state is marked synced right after the post is started,
     * before the server answers. The callbacks run only if the state is not empty.
     */
    private void sendCurrentStateToServer(final Runnable onSuccess, final Runnable onFail) {
        DralatecUtils.LogDebug(TAG, "Preparing current state for sending to server");
        JSONObject currentState = getCurrentState();

        DralatecUtils.LogDebug(TAG, "Overriding state on server and clearing events " +
                currentState);

        sendStateToServer(currentState, onSuccess, onFail);

        mLiveEventsCache.purge();
        setStateSynced(true);
        mSomeoneIsSyncing = false;
    }

    private void sendStateToServer(final JSONObject stateSyncPostJSON) {
        sendStateToServer(stateSyncPostJSON, null, null);
    }

    private void sendNeededToServer(JSONArray needed) {
        sendStateToServer(getNeededToSend(needed));
    }

    /**
     * Posts the given state to the server. Nothing is sent if the state is empty.
     *
     * @param stateSyncPostJSON state whose keys are added to the request data
     * @param onSuccess run when the server accepted the state, may be null
     * @param onFail run when sending failed, may be null
     */
    private void sendStateToServer(final JSONObject stateSyncPostJSON, final Runnable onSuccess, final Runnable onFail) {
        // An empty state sends nothing, so neither onSuccess nor onFail runs, and completion
        // callbacks such as a finished event never fire.
        if (stateSyncPostJSON.length() > 0) {
            HighwayUtils.postCustomServicesRequest(STATE_SYNC_SEND_DATA_URL,
                    new HighwayUtils.ICustomRequestHandler() {
                        @Override
                        public void onSuccess(JSONObject responseJSON) {
                            DralatecUtils.LogDebug(TAG, "Succeeded in sending state to server!");
                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                        }

                        @Override
                        public void onFail(String error, HttpResponse response) {
                            DralatecUtils.LogError(TAG, "Failed to send state to server, " +
                                    "reason: " + error);
                            handleForbidden(response);
                            if (onFail != null) {
                                onFail.run();
                            }
                        }

                        @Override
                        public void addCustomJSONData(JSONObject postData) throws JSONException {
                            Iterator<String> iter = stateSyncPostJSON.keys();

                            String key;
                            while(iter.hasNext()) {
                                key = iter.next();
                                postData.put(key, stateSyncPostJSON.get(key));
                            }
                        }
                    });
        }
    }

    /**
     * Fires a sync finished event reporting all sync components as updated.
     */
    private void fireStateSyncFinishedAllUpdated() {
        List<String> updatedComponents = new ArrayList<String>();
        for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            updatedComponents.add(component.getComponentName());
        }

        fireStateSyncFinished(updatedComponents, new ArrayList<String>());
    }

    private void fireStateSyncFinishedNoneUpdated() {
        fireStateSyncFinished(new ArrayList<String>(), new ArrayList<String>());
    }

    /**
     * Marking the state synced also deletes any offline dump, because the server now matches the
     * local state.
     */
    private void setStateSynced(boolean synced) {
        mStateSynced = synced;
        if (mStateSynced) {
            if (!mSyncedInSession) {
                mSyncedInSession = true;
            }

            removeDump();
        }
    }

    /**
     * Since we need a different reaction to an offline scenario, we can call this method to
     * indicate to StateSync that there is no network connection.
     * Note: This method has to be called as soon as possible after the user's network connection
     * is gone
     */
    public void networkDisconnected() {
        DralatecUtils.LogDebug(TAG, "Network was disconnected");
        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable process network disconnection, since state sync " +
                    "is disabled");
            return;
        }

        // The lock is released and a dump is saved, so the state from before going offline serves
        // as the baseline for the next sync.
        mSyncedInSession = false;

        mSomeoneIsSyncing = false;
        setStateSynced(false);

        saveDump();
    }

    /**
     * This holds the saved UID. SavedUID indicated the UID of the last run of the app.
     */
    private String mSavedUID = null;

    private HighwayUidType mSavedUIDType = null;

    private void loadUID() {
        String uid = KeyValueStorage.getValue(DB_KEY_DRALATEC_UID);
        if (!TextUtils.isEmpty(uid)) {
            mSavedUID = uid;

            String uidType = KeyValueStorage.getValue(DB_KEY_DRALATEC_UID_TYPE);
            if (!TextUtils.isEmpty(uidType)) {
                try {
                    // A stored value that is not a number throws NumberFormatException, which is
                    // an IllegalArgumentException, so the type is left null.
                    mSavedUIDType = HighwayUidType.valueOf(Integer.parseInt(uidType));
                } catch (IllegalArgumentException e) {
                    mSavedUIDType = null;
                    DralatecUtils.LogDebug(TAG, e.getLocalizedMessage());
                }
            }
       }
    }

    private void saveUID() {
        mSavedUID = DralatecHighway.getInstance().getDralatecUID();
        KeyValueStorage.setValue(DB_KEY_DRALATEC_UID, mSavedUID);

        mSavedUIDType = DralatecHighway.getInstance().getUIDType();
        // Throws if the UID type from the highway is null, since getValue is called on it
        // directly.
        KeyValueStorage.setValue(DB_KEY_DRALATEC_UID_TYPE,
                String.valueOf(mSavedUIDType.getValue()));
    }

    private boolean isUidChanged() {
        // False on the very first run, when no UID is saved, so a first sync takes the branch for
        // an unchanged UID.
        return mSavedUID != null && !DralatecHighway.getInstance().getDralatecUID().equals(mSavedUID);
    }

    private boolean mSocialUIDArrived = false;

    private void loadSocialUIDArrived() {
        mSocialUIDArrived = !TextUtils.isEmpty(KeyValueStorage.getValue(
                DB_KEY_SOCIAL_UID_ARRIVED));
    }

    private synchronized void flagSocialUIDArrived() {
        if (!mSocialUIDArrived) {
            mSocialUIDArrived = true;
            KeyValueStorage.setValue(DB_KEY_SOCIAL_UID_ARRIVED, "true");
        }
    }

    public synchronized boolean hasSocialUIDArrived() {
        return mSocialUIDArrived;
    }

    /**
     * Set when state sync was shut down
     */
    private volatile boolean mIsDisabled = false;

    /*
     * Caching synchronization offline events.
     */
    private CacheStorage mLiveEventsCache = null;

    /**
     * This class is used to handle the connection between the Android SDK and the Highway
     * server for a live event. It implements Android's AsyncTask.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncLiveEventSender extends AsyncTask<Object, Object, Object> {
        /**
         * inCache tells whether the event came from the cache. Cached events are removed and the
         * next one is sent only on status 200. Direct sends that fail are cached but not processed
         * again, because putToCache is called with false.
         */
        private void sendLiveEvent(JSONObject event, boolean inCache) {
            try {
                JSONObject postData = event.getJSONObject("postData");

                HttpResponse response = NetUtils.post(postData,
                        HighwayConfig.getInstance().getFullServicesUrl(
                                STATE_SYNC_LIVE_EVENT_URL));

                if (response != null) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode == 200) {
                        DralatecUtils.LogDebug(TAG, "Got a success response for sendEvent!");
                        // after we've successfully sent this cache event, we can remove it from
                        // cache
                        if (inCache)  {
                            // The processing flag is cleared before processCache() is called
                            // again, or that call would see the lock as taken and stop the drain.
                            mLiveEventsCache.removeFromCache(event);

                            // unlocking
                            mIsProcessingCache = false;

                            processCache();
                        }
                    } else {
                        DralatecUtils.LogDebug(TAG, "Something went wrong with sendEvent. Got " +
                                "response: " + response.getStatusLine().getStatusCode() + " " +
                                response.getStatusLine().getReasonPhrase());

                        // On a 403 the state sync shuts down, which purges and disables the cache,
                        // so the event is neither kept nor unlocked here.
                        if (!handleForbidden(response)) {
                            if (inCache) {
                                // unlocking
                                mIsProcessingCache = false;
                            } else {
                                putToCache(event, false);
                            }
                        }
                    }
                } else if (inCache) {
                    // No response: the same rule as for a failed send.
                    mIsProcessingCache = false;
                } else {
                    putToCache(event, false);
                }
            } catch (Exception e) {
                if (inCache) {
                    // unlocking
                    mIsProcessingCache = false;
                } else {
                    putToCache(event, false);
                }

                DralatecUtils.LogError(TAG, e.toString());
            }
        }

        @Override
        protected String doInBackground(Object... params) {
            sendLiveEvent((JSONObject)params[0], (Boolean)params[1]);
            return null;
        }
    }

    private synchronized void processCache() {
        // The cache is drained only once the state is synced, so cached events are never sent
        // against a state the server has not yet reconciled.
        if (mIsProcessingCache || !mStateSynced) {
            DralatecUtils.LogDebug(TAG, "Couldn't get lock to process cache. Someone else is doing " +
                    "it already.");
            return;
        }

        // locking
        mIsProcessingCache = true;

        // processing
        JSONObject eventJSON = mLiveEventsCache.getNextCachedObject();

        if (eventJSON != null) {
            DralatecUtils.LogDebug(TAG, "Processing cached event: " + eventJSON);

            HighwayUtils.changeOldDataOnEvent(eventJSON);

            HighwayUtils.asyncTaskExecute(new AsyncLiveEventSender(), eventJSON, true);
        } else {
            // unlocking
            mIsProcessingCache = false;
        }
    }

    private void putToCache(JSONObject event, boolean shouldProcess) {
        DralatecUtils.LogDebug(TAG, "Putting event to cache");
        if (mLiveEventsCache.isDisabled()) {
            DralatecUtils.LogDebug(TAG, "Live events cache are disabled, dumping event " +
                    event.toString());
            return;
        }

        // if there's nothing in the cache then we need to dump the current state
        if (mLiveEventsCache.isEmpty()) {
            saveDump();
        }

        mLiveEventsCache.putToCache(event);

        if (shouldProcess) {
            processCache();
        }
    }

    /*
     * Generates a formatted (as server specs) and a cached-ready (as client specs) event JSONObject.
    *
    * @param name of the event.
    * @param extra info of the event, may be null.
    * @return the cached event object, or null if it couldn't be built
    */
    private JSONObject buildEventJSON(String name, JSONObject extra) {
        if (extra == null) {
            // a workaround for when there's no extra data to the event
            extra = new JSONObject();
            DralatecUtils.LogDebug(TAG, "No extra info for event: " + name);
        }
        JSONObject eventPostData = null;
        JSONObject eventCachedObject = null;
        try {
            eventPostData = HighwayUtils.generateDefaultHighwayJSON();
            if (eventPostData == null) {
                DralatecUtils.LogError(TAG, "Couldn't build event postData.");
                return null;
            }
            eventPostData.put("name", name);
            eventPostData.put("extra", extra);
            eventCachedObject = mLiveEventsCache.createCachedObject(eventPostData);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't build event postData. error: " + e.getLocalizedMessage());
        }

        return eventCachedObject;
    }

    /**
     * This class is used to handle the connection between the Android SDK and the Highway
     * server for a state sync. It implements Android's AsyncTask.
     * This class performs the actual synchronization.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncStateSyncer extends AsyncTask<Object, Object, Object> {
        /**
         * Returns true when needed is empty or every component reports itself needed, which means
         * the server wants a full upload and no conflict check is needed.
         */
        private boolean allComponentsNeeded(JSONArray needed) {
            for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
                if (!component.isComponentNeeded(needed)) {
                    return false;
                }
            }

            return true;
        }

        private JSONObject createMergeObject(Object remote, Object local) throws JSONException {
            JSONObject mergePoint = new JSONObject();
            mergePoint.put("remote", remote);
            mergePoint.put("local", local);

            return mergePoint;
        }

        /**
         * Elements are compared by index. Trailing elements that exist only locally are ignored,
         * while elements that exist only remotely become merge points with a null local value.
         * Returns null when nothing differs.
         */
        private JSONArray getJSONArrayDiff(JSONArray remoteArray, JSONArray localArray)
                throws JSONException {
            JSONArray diffArray = new JSONArray();
            int length = Math.max(remoteArray.length(), localArray.length());
            for (int i = 0; i < length; i++) {
                Object remoteValue = null;
                if (remoteArray.length() > i) {
                    remoteValue = remoteArray.get(i);
                }

                Object localValue = null;
                if (localArray.length() > i) {
                    localValue = localArray.get(i);
                }

                if (remoteValue != null && localValue != null) {
                    // if both values are not objects or are not the same class we're having
                    // conflict
                    if (remoteValue instanceof JSONObject && localValue instanceof JSONObject) {
                        // both are of the same class and type
                        JSONObject curDiff = getStateDiff((JSONObject)remoteValue,
                                (JSONObject)localValue);
                        if (curDiff != null) {
                            diffArray.put(curDiff);
                        }
                    } else if (remoteValue instanceof JSONArray &&
                            localValue instanceof JSONArray) {
                        JSONArray curDiff = getJSONArrayDiff((JSONArray)remoteValue,
                                (JSONArray)localValue);
                        if (curDiff != null) {
                            diffArray.put(curDiff);
                        }
                    } else if (!remoteValue.equals(localValue)) {
                        // we have a merge point!
                        diffArray.put(createMergeObject(remoteValue, localValue));
                    }
                } else if (localValue == null && remoteValue != null) {
                    // only the remote value has a value here, create a merge point
                    diffArray.put(createMergeObject(remoteValue, null));
                }
            }

            if (diffArray.length() == 0) {
                diffArray = null;
            }

            return diffArray;
        }

        private Collection<String> getKeysJSON(JSONObject obj) {
            List<String> keys = new ArrayList<String>();
            for(Iterator<String> iter = obj.keys(); iter.hasNext();) {
                keys.add(iter.next());
            }

            return keys;
        }

        /**
         * Returns null when nothing differs or when an exception occurs, so callers treat null
         * like "no diff". Keys held only locally add nothing; keys held only remotely become merge
         * points with a null local value.
         */
        private JSONObject getStateDiff(JSONObject remote, JSONObject local) {
            // the variable we use to hold the diff
            JSONObject currentDiff = new JSONObject();

            try {
                // a hash set to hold all the keys
                HashSet<String> keys = new HashSet<String>();
                keys.addAll(getKeysJSON(remote));
                keys.addAll(getKeysJSON(local));

                for (String key : keys) {
                    Object remoteValue = remote.opt(key);
                    Object localValue = local.opt(key);

                    if (remoteValue != null && localValue != null) {
                        // if both values are not objects or are not the same class we're having conflict
                        if (remoteValue instanceof JSONObject && localValue instanceof JSONObject) {
                            // both are of the same class and type
                            JSONObject curDiff = getStateDiff((JSONObject)remoteValue, (JSONObject)localValue);
                            if (curDiff != null) {
                                currentDiff.put(key, curDiff);
                            }
                        } else if (remoteValue instanceof JSONArray && localValue instanceof JSONArray) {
                            JSONArray curDiff = getJSONArrayDiff((JSONArray)remoteValue,
                                    (JSONArray)localValue);
                            if (curDiff != null) {
                                currentDiff.put(key, curDiff);
                            }

                        } else if (remoteValue.getClass() != localValue.getClass()) {
                            // got to handle the case where the remote value is Integer
                            // while types are of different types..
                            boolean convertedSuccessfully = false;
                            try {
                                // first check against double, since if one of them is
                                // double we will use doubles
                                if (remoteValue instanceof Double || localValue instanceof Double) {
                                    Double remoteD = Double.parseDouble(remoteValue.toString());
                                    Double localD  = Double.parseDouble(localValue.toString());
                                    // we're not adding equal values to the diff
                                    if (!remoteD.equals(localD)) {
                                        currentDiff.put(key, createMergeObject(remoteD, localD));
                                    }
                                    convertedSuccessfully = true;
                                } else if (remoteValue instanceof Long || localValue instanceof Long) {
                                    // sadly we're converting locally since we're getting Long
                                    // when the given value is really Integer
                                    Long remoteL = Long.parseLong(remoteValue.toString());
                                    Long localL  = Long.parseLong(localValue.toString());
                                    // we're not adding equal values to the diff
                                    if (!remoteL.equals(localL)) {
                                        currentDiff.put(key, createMergeObject(remoteL, localL));
                                    }
                                    convertedSuccessfully = true;
                                } else if (remoteValue instanceof Float || localValue instanceof Float) {
                                    Float remoteF = Float.parseFloat(remoteValue.toString());
                                    Float localF  = Float.parseFloat(localValue.toString());
                                    // we're not adding equal values to the diff
                                    if (!remoteF.equals(localF)) {
                                        currentDiff.put(key, createMergeObject(remoteF, localF));
                                    }
                                    convertedSuccessfully = true;
                                }
                            } catch (NumberFormatException e) {
                                // we'll take care of this below since convertedSuccessfully
                                // wasn't set to true
                            }

                            // Types that could not be compared as numbers always become a merge
                            // point, even if they are equal in meaning.
                            if (!convertedSuccessfully) {
                                DralatecUtils.LogDebug(TAG, "Unable to handle different types " +
                                        remoteValue + " (" +
                                        remoteValue.getClass().getName() + ") " +
                                        localValue + "(" + localValue.getClass().getName() + ")");
                                currentDiff.put(key, createMergeObject(remoteValue, localValue));
                            }
                        } else if (!remoteValue.equals(localValue)) {
                            // we have a merge point!
                            currentDiff.put(key, createMergeObject(remoteValue, localValue));
                        }
                    } else if (localValue == null && remoteValue != null) {
                        currentDiff.put(key, createMergeObject(remoteValue, null));
                    }

                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "Problem while creating diff state, stopping");
                return null;
            }

            if (currentDiff.length() == 0) {
                currentDiff = null;
            }

            return currentDiff;
        }

        /**
         * Overrides the local state with the given state; every sync component applies its part.
         *
         * @param stateJSON state to apply locally
         */
        private void overrideLocalState(JSONObject stateJSON) {
            DralatecUtils.LogDebug(TAG, "Resetting local state with state " + stateJSON);

            List<String> updatedComponents = new ArrayList<String>();
            List<String> failedComponents = new ArrayList<String>();
            for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
                ISyncComponent.ProcessResult res = component.tryResetState(stateJSON);
                if (res == ISyncComponent.ProcessResult.FAILED) {
                    failedComponents.add(component.getComponentName());
                } else if (res == ISyncComponent.ProcessResult.FINISHED_UPDATED) {
                    updatedComponents.add(component.getComponentName());
                }
            }

            // Reported as a failure only when every component failed; partial failures are still
            // reported as finished, with the failed names listed.
            if (failedComponents.size() == DralatecSync.getInstance().getSyncComponents().size()) {
                fireStateSyncFailed(StateSyncErrorCode.UPDATE_STATE_ERROR, "Unable to update state " +
                        "for: " + failedComponents.toString());
            } else {
                fireStateSyncFinished(updatedComponents, failedComponents);
            }
        }

        private void resolveConflictAgainstCurrentState(final JSONObject clientState,
                                                        final JSONArray needed) {
            DralatecUtils.LogDebug(TAG, "Trying to find conflicts with current state");
            // server state has something different than the client state send it load down for
            // resolve
            final JSONObject currentClientState = getCurrentState();
            // remove needed since we are going to send it after we resolve state with the server
            removeNeeded(currentClientState, needed);
            // Remote is the first argument, so every merge point puts the server value under
            // "remote" and the current client value under "local".
            final JSONObject diffState = getStateDiff(clientState, currentClientState);
            // we have a diff between the states, passing the diff to resolver
            if (diffState != null && diffState.length() > 0) {
                DralatecUtils.LogDebug(TAG, "Remote state is different than the local state, " +
                        "resolving via resolver " + diffState.toString());
                // When a resolver is set, the sync finishes only in its callback; the flags below
                // this branch are skipped through the early return.
                if (DralatecSync.getInstance().StateConflictResolver != null) {
                    DralatecSync.getInstance().StateConflictResolver.resolveConflict(
                        clientState, currentClientState, diffState, new
                        IStateConflictResolver.IStateConflictResolverCallback() {
                            @Override
                            public void onResolve(IStateConflictResolver.ConflictResolveStrategy strategy,
                                                  JSONObject newState) {
                                if (strategy == IStateConflictResolver.ConflictResolveStrategy.REMOTE) {
                                    DralatecUtils.LogDebug(TAG, "Conflict resolved with server state");
                                    // we will push the server state and clear the current cache
                                    sendReceiveState(clientState, needed);
                                    mLiveEventsCache.purge();
                                } else if (strategy == IStateConflictResolver.ConflictResolveStrategy.LOCAL) {
                                    DralatecUtils.LogDebug(TAG, "Conflict resolved with local state");
                                    // we will push the current local state
                                    sendStateToServer(currentClientState);
                                    mLiveEventsCache.purge();
                                    // no updates were made, the state remains the same
                                    fireStateSyncFinishedNoneUpdated();
                                } else {
                                    DralatecUtils.LogDebug(TAG, "Conflict resolved with custom state");
                                    // we will push the resolver state and override local state
                                    sendStateToServer(newState);
                                    mLiveEventsCache.purge();
                                    overrideLocalState(newState);
                                }

                                // since we have been synced with the server
                                setStateSynced(true);
                                mSomeoneIsSyncing = false;
                            }
                        });
                    // the resolver callback finishes the sync
                    return;
                } else {
                    DralatecUtils.LogDebug(TAG, "No resolver was found using server state");
                    // we don't have a resolver, server always wins
                    sendReceiveState(clientState, needed);
                    mLiveEventsCache.purge();
                }
            } else {
                DralatecUtils.LogDebug(TAG, "WOW! the state on the server is exactly the same as " +
                        "the local one");
                // no updates were made, the state remains the same
                sendNeededToServer(needed);
                mLiveEventsCache.purge();
                fireStateSyncFinishedNoneUpdated();
            }

            // since we have been synced with the server
            setStateSynced(true);
            mSomeoneIsSyncing = false;
        }

        private void sendReceiveState(JSONObject clientState, JSONArray needed) {
            sendNeededToServer(needed);

            overrideLocalState(clientState);
        }

        private void handleServerClientConflicts(final JSONObject clientState,
                                                 JSONArray needed) {
            // we want to get the dumped state
            JSONObject dumpedState = removeDump();
            // A null dump means either nothing was stored or the stored text was not valid JSON;
            // both cases fall back to comparing against the live local state.
            if (dumpedState != null) {
                // we could get a dumped state since we are connecting after offline change
                // remove needed state
                JSONObject needFromDump = removeNeeded(dumpedState, needed);
                // try to calculate the diff state between the client and needed
                final JSONObject diffFromDump = getStateDiff(clientState, dumpedState);

                // An unchanged dump means only cached live events differ from the server, so the
                // cache is replayed instead of resolving a conflict.
                if (diffFromDump == null || diffFromDump.length() == 0) {
                    DralatecUtils.LogDebug(TAG, "State has not changed since last live, sending my cache");
                    // there is no sync issue here, we will send the clients
                    setStateSynced(true);

                    // The cache is processed only after the needed values taken from the dump
                    // reach the server; if that send fails the cache is left for a later run.
                    if (needFromDump.length() > 0) {
                        sendStateToServer(needFromDump, new Runnable() {
                            @Override
                            public void run() {
                                processCache();
                            }
                        }, null);
                        // Keys already sent from the dump are dropped from needed so the same
                        // values are not sent twice. For example, needed ["sync.a","sync.b"] with
                        // a dump that sent only "a" becomes ["sync.b"].
                        needed = removeSentFromNeeded(needed, needFromDump);
                    } else {
                        processCache();
                    }

                    sendNeededToServer(needed);

                    fireStateSyncFinishedNoneUpdated();
                    mSomeoneIsSyncing = false;
                } else {
                    DralatecUtils.LogDebug(TAG, "State has changed since last live, will resolve " +
                            "against current state " + diffFromDump.toString());
                    // we should check that the dumped state is the current client state
                    // if it isn't there had been some changes
                    resolveConflictAgainstCurrentState(clientState, needed);
                }
            } else {
                DralatecUtils.LogDebug(TAG, "That's weird no dump but have cached events, will " +
                        "resolve against current state");
                // we can't find out what happen while we've been disconnected..
                resolveConflictAgainstCurrentState(clientState, needed);
            }
        }

        private void syncState() {
            if (!NetworkStateReceiver.isNetworkAvailable()) {
                fireStateSyncFailed(StateSyncErrorCode.SERVER_ERROR,
                        "Unable to perform state sync since network is unavailable");
                mSomeoneIsSyncing = false;
                return;
            }

            // the lock stays taken while conflicts are being resolved
            boolean releaseLock = true;
            try {
                JSONObject postJSONObject = HighwayUtils.generateDefaultHighwayJSON();
                HttpResponse response = NetUtils.post(postJSONObject,
                        HighwayConfig.getInstance().getFullServicesUrl(
                                STATE_SYNC_CONNECT_URL));
                if (response != null &&
                        response.getStatusLine().getStatusCode() == 200) {
                    // The connect response body is read only on status 200; any other status, or
                    // no response at all, is reported as SERVER_ERROR and then checked for 403.
                    String httpEntityData = EntityUtils.toString(response.getEntity());
                    DralatecUtils.LogDebug(TAG, "(AsyncStateSyncer) Got a success response from " +
                            "server with data: " + httpEntityData);
                    JSONObject entityJSON = new JSONObject(httpEntityData);

                    JSONObject clientState = entityJSON.optJSONObject(SYNC_STATE_JSON);
                    JSONArray needed = entityJSON.optJSONArray(SYNC_NEEDED_JSON);

                    // there is a sync issue only if there isn't a full sync for all components and
                    // the client has cached events
                    if (!allComponentsNeeded(needed) && !mLiveEventsCache.isEmpty()) {
                        // there are conflict between local and remote client state, start resolving
                        DralatecUtils.LogDebug(TAG, "There are conflicts between local state and " +
                                "remote state, trying to resolve");
                        handleServerClientConflicts(clientState, needed);
                        // The lock stays taken here because handleServerClientConflicts, the
                        // resolver callback or resolveConflictAgainstCurrentState clears
                        // mSomeoneIsSyncing itself, and the resolver may answer after this method
                        // returns.
                        releaseLock = false;
                    } else {
                        sendReceiveState(clientState, needed);

                        if (!mLiveEventsCache.isEmpty()) {
                            // clearing cache since we synced sucessfully
                            mLiveEventsCache.purge();
                        }

                        setStateSynced(true);
                    }
                } else {
                    int statusCode = response == null ? -1 : response.getStatusLine().getStatusCode();
                    fireStateSyncFailed(StateSyncErrorCode.SERVER_ERROR, "Got a server error or " +
                            "status code different than 200 or no response: " + statusCode);
                    handleForbidden(response);
                }
            } catch (Exception e) {
                fireStateSyncFailed(StateSyncErrorCode.GENERAL_ERROR, "Unable to sync state " +
                        e.getLocalizedMessage());
            } finally {
                // Every other path, including exceptions and non-200 responses, releases the sync
                // lock here so that a later sync() is not blocked forever.
                if (releaseLock) {
                    mSomeoneIsSyncing = false;
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            syncState();
            return null;
        }

    }

    private void refreshState() {
        HighwayUtils.asyncTaskExecute(new AsyncStateSyncer());
    }

    /**
     * This does two things. First, we import the new UID (if it's new)
     * and then we import the current balance cached on the server.
     */
    private synchronized void startSyncStrategy() {
        fireStateSyncStarted();

        if (isUidChanged()) {
            // The previous type is captured before saveUID() overwrites it, so two social UIDs in
            // a row can be detected.
            HighwayUidType savedUIDType = mSavedUIDType;

            saveUID();

            if (DralatecHighway.getInstance().getUIDType() == HighwayUidType.DEVICE_ONLY) {
                DralatecUtils.LogDebug(TAG, "Got a device uid while having a UID already");

                // When a device-only UID replaces a saved one, the local state is pushed as is and
                // not pulled from the server.
                sendCurrentStateToServer(new Runnable() {
                    @Override
                    public void run() {
                        fireStateSyncFinishedNoneUpdated();
                    }
                });
            } else {
                // If the social uid we get is different than the one in the storage we must be
                // logged in to the store with another user
                // since our custom uid is the same we want to clear the current state of the
                // sync components
                if (savedUIDType == HighwayUidType.SOCIAL &&
                    DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL) {
                    clearCurrentState();
                }

                // our uid changed and we want to refresh the state
                refreshState();
            }
        } else {
            // our uid stays the same and we want to refresh the state
            if (TextUtils.isEmpty(mSavedUID)) {
                saveUID();
            }

            // A social login after this session was already synced clears the local state and
            // uploads the empty state, which replaces the server's state.
            if (hasSocialUIDArrived() && mSyncedInSession &&
                    DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL &&
                    DralatecHighway.getInstance().isSocialConnect()) {
                clearCurrentState();
                sendCurrentStateToServer(new Runnable() {
                    @Override
                    public void run() {
                        fireStateSyncFinishedAllUpdated();
                    }
                });
            } else {
                refreshState();
            }
        }

        // Flagged after the strategy runs, so the first social UID still counts as new within this
        // call.
        if (DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL) {
            flagSocialUIDArrived();
        }
    }

    /*
    EVENT LISTENERS
     */

    private void fireStateSyncStarted() {
        DralatecUtils.LogDebug(TAG, "State sync started!");
        BusProvider.getInstance().post(new StateSyncStartedEvent());
        DralatecHighway.getInstance().sendEvent(STATE_SYNC_STARTED, new JSONObject());
    }

    private void fireStateSyncFinished(List<String> updatedComponents, List<String> failedComponents) {
        DralatecUtils.LogDebug(TAG, "State synced successfully!");
        BusProvider.getInstance().post(new StateSyncFinishedEvent(updatedComponents, failedComponents));
        DralatecHighway.getInstance().sendEvent(STATE_SYNC_FINISHED, new JSONObject());
    }

    private void fireStateSyncFailed(StateSyncErrorCode error, String errorMessage) {
        DralatecUtils.LogError(TAG, "State sync failed (" + error + "): " + errorMessage);
        BusProvider.getInstance().post(new StateSyncFailedEvent(error, errorMessage));
        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", error.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + STATE_SYNC_FAILED);
        }
        DralatecHighway.getInstance().sendEvent(STATE_SYNC_FAILED, extra);
    }

    private void fireStateResetStarted() {
        DralatecUtils.LogDebug(TAG, "State reset started!");
        BusProvider.getInstance().post(new StateResetStartedEvent());
        DralatecHighway.getInstance().sendEvent(STATE_RESET_STARTED, new JSONObject());
    }

    private void fireStateResetFinished() {
        DralatecUtils.LogDebug(TAG, "State reset successfully!");
        BusProvider.getInstance().post(new StateResetFinishedEvent());
        DralatecHighway.getInstance().sendEvent(STATE_RESET_FINISHED, new JSONObject());
    }

    private void fireStateResetFailed(StateSyncErrorCode error, String errorMessage) {
        DralatecUtils.LogError(TAG, "State reset failed (" + error + "): " + errorMessage);
        BusProvider.getInstance().post(new StateResetFailedEvent(error, errorMessage));
        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", error.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + STATE_RESET_FAILED);
        }
        DralatecHighway.getInstance().sendEvent(STATE_RESET_FAILED, extra);
    }

    /**
     * Clears every flag and turns off the cache and the dump, so later sendEvent, sync and
     * networkDisconnected calls all return early.
     */
    private void shutdown() {
        DralatecUtils.LogDebug(TAG, "Shutting down State Sync!");
        // releasing lock
        mSomeoneIsSyncing = false;
        mStateSynced = false;
        mSyncedInSession = false;
        mIsProcessingCache = false;
        mIsDisabled = true;
        mLiveEventsCache.purge();
        mLiveEventsCache.disable();
        removeDump();

        DralatecSync.getInstance().onStateSyncShutdown();
    }

    /*
        EXTERNAL USE API METHODS
     */

    /**
     * Call this method on each game event.
     * The event is sent live when the state is synced and nothing is cached, otherwise it is
     * cached and the cache is processed.
     */

    public void sendEvent(final String name, final JSONObject extra) {
        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable to send state sync event, since state sync is disabled");
            return;
        }

        DralatecUtils.LogDebug(TAG, "Trying to send event: " + name +
                " with extra info: " + extra);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject updateStateJSON = buildEventJSON(name, extra);
                if (updateStateJSON == null) {
                    DralatecUtils.LogError(TAG, "(sendEvent) Couldn't build event dictionary. " +
                            "Stopping send!");
                    return;
                }

                // Events go to the cache while earlier events are still queued, so that ordering
                // is kept, and also while the state is unsynced or no UID is known.
                if (!mLiveEventsCache.isEmpty() || !mStateSynced ||
                        TextUtils.isEmpty(DralatecHighway.getInstance().getDralatecUID())) {
                    putToCache(updateStateJSON, true);
                } else {
                    HighwayUtils.asyncTaskExecute(new AsyncLiveEventSender(), updateStateJSON, false);
                }
            }
        }).start();

    }

    /**
     * This method synchronizes the state of the player with the server, if no other sync
     * operation is running and a UID is available.
     */

    public synchronized void sync() {
        DralatecUtils.LogDebug(TAG, "Starting sync of StateSyncer");

        if (!isReady()) {
            return;
        }

        // sync started, tell HL and remove sync indication
        setStateSynced(false);

        // locking and releasing when finished or when error
        mSomeoneIsSyncing = true;

        startSyncStrategy();
    }

    /**
     * This method resets the state with the server.
     * First the state on the server is reset. Then the current local state is cleared. Finally,
     * the cleared state is sent to the server.
     */
    public synchronized void resetState() {
        // The reset goes ahead only when ready and the state is synced.
        if (!isReady() || !mStateSynced) {
            DralatecUtils.LogDebug(TAG, "Unable to reset state, since either not ready or state is " +
                    "not synced");
            return;
        }

        // locking and releasing when finished or when error
        mSomeoneIsSyncing = true;

        fireStateResetStarted();
        HighwayUtils.postCustomServicesRequest(STATE_SYNC_RESET_URL,
                new HighwayUtils.ICustomRequestHandler() {
                    @Override
                    public void onSuccess(JSONObject responseJSON) {
                        clearCurrentState();

                        sendCurrentStateToServer(new Runnable() {
                            @Override
                            public void run() {
                                fireStateResetFinished();
                            }
                        });
                    }

                    @Override
                    public void onFail(String error, HttpResponse response) {
                        fireStateResetFailed(StateSyncErrorCode.SERVER_ERROR, error);

                        handleForbidden(response);

                        // On success the lock is released by sendCurrentStateToServer; on failure
                        // it has to be released here.
                        mSomeoneIsSyncing = false;
                    }

                    @Override
                    public void addCustomJSONData(JSONObject postData) throws JSONException {

                    }
                });
    }

}
