/*
 * Base for sync components: it keeps two readiness flags and handles the server JSON shared by all
 * components. Subclasses supply the names and the raw state read, write and meta-data handling.
 * The base wraps these: it reads the component's entry under "metadata", writes state under the
 * state name, and reports readiness to DralatecSync. Until onComponentReady runs, state reads
 * return an empty object and outgoing events are dropped. Resetting state writes the new state
 * and, if that fails, writes back the previous one.
 */
package com.dralatec.sync.components;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.sync.DralatecSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSyncComponent implements ISyncComponent {

    private static final String TAG = "DRALATEC SyncComponent"; //used for Log messages

    /**
     * Expected meta-data layout: {"metadata": {"<componentName>": {"lastUpdate": <long>, "model":
     * {...}}}}.
     */
    private static final String METADATA_JSON = "metadata";
    private static final String METADATA_JSON_LAST_UPDATE = "lastUpdate";
    private static final String METADATA_JSON_MODEL = "model";

    /** Constants **/
    private static final String KEY_META_DATA_LAST_UPDATE   = "meta.lastUpdate";


    /**
     * Set only by onComponentReady and never cleared in this class. Gates getComponentState and
     * sendEvent.
     */
    private boolean mReadyToStateSync = false;
    private boolean mReadyToMetaDataSync = false;

    /**
     * Adds "<name>LastUpdate", for example "coreLastUpdate", holding the stored timestamp. If
     * nothing is stored, -1 is written. If the stored text is not a number, the error is logged
     * and no key is added.
     */
    @Override
    public void addMetaDataSyncInfo(JSONObject syncInfo) {
        try {
            String lastUpdateStr = KeyValueStorage.getValue(keyMetaDataLastUpdate());
            long lastUpdateTimestamp = !TextUtils.isEmpty(lastUpdateStr) ? Long.parseLong(lastUpdateStr) : -1;

            syncInfo.put(getComponentName() + "LastUpdate", lastUpdateTimestamp);
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to get last update for component " + getComponentName() + ": " + e.getLocalizedMessage());
        }
    }

    @Override
    public void applyStateToJSON(JSONObject params) {
        JSONObject state = getComponentState();
        // A null state is replaced by an empty object so that the state key is always written.
        if (state == null) {
            state = new JSONObject();
            DralatecUtils.LogError(TAG, "Got null state for component: " + getComponentName());
        }

        try {
            params.put(getStateComponentName(), state);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unable to apply state to JSON " + e.getLocalizedMessage());
        }
    }

    /**
     * Acts only on a real change. Only the change to ready asks DralatecSync to finalize meta-data
     * sync.
     */
    protected void changeReadyToMetaDataState(boolean ready) {
        // Only a real change is acted on, so repeated calls with true finalize only once.
        if (mReadyToMetaDataSync != ready) {
            mReadyToMetaDataSync = ready;

            if (mReadyToMetaDataSync) {
                DralatecSync.getInstance().finalizeMetaDataSync();
            }
        }
    }

    @Override
    public void clearState() {
        // Goes through resetState, so a failed clear writes back the previous state.
        resetState(new JSONObject());
    }

    protected JSONObject getComponentState() {
        if (!mReadyToStateSync) {
            return new JSONObject();
        }

        return getComponentStateInner();
    }

    protected abstract JSONObject getComponentStateInner();

    protected abstract String getStateComponentName();

    /**
     * Returns true only when a "metadata" object exists and has an entry for this component's
     * name. A missing section or malformed JSON gives false.
     */
    @Override
    public boolean hasMetaDataToSync(JSONObject syncObj) {
        try {
            JSONObject metaData;
            if (syncObj.has(METADATA_JSON)) {
                metaData = syncObj.getJSONObject(METADATA_JSON);

                return metaData.has(getComponentName());
            }
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to parse JSON received from server " + syncObj.toString());
        }

        return false;
    }

    @Override
    public void initialize() {
        BusProvider.getInstance().register(this);
    }

    /**
     * Matches entries of the form "sync." + state name, for example "sync.rewards" for core. A
     * null array, no match or a parse error gives false.
     */
    @Override
    public boolean isComponentNeeded(JSONArray neededComponents) {
        try {
            if (neededComponents != null) {
                String componentName = "sync." + getStateComponentName();
                for (int i=0; i<neededComponents.length(); i++) {
                    if (neededComponents.getString(i).equals(componentName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to parse JSON received from server " + neededComponents.toString());
        }

        return false;
    }

    @Override
    public boolean isReadyToMetaDataSync() {
        return mReadyToMetaDataSync;
    }

    /**
     * Example for "core": "dralatec.sync.core.meta.lastUpdate".
     */
    protected String keyMetaDataLastUpdate() {
        return DralatecSync.SYNC_DB_KEY_PREFIX + getComponentName() + "." + KEY_META_DATA_LAST_UPDATE;
    }

    /**
     * Each call lowers DralatecSync's unready counter by one, which addComponent raised once per
     * component.
     */
    protected void onComponentReady() {
        mReadyToStateSync = true;
        DralatecSync.getInstance().checkComponentsReady();
    }

    @Override
    public void onPostMetaDataSync() {
        // default
    }

    /**
     * Writes the given state and returns whether it was stored.
     */
    protected abstract boolean privResetState(JSONObject newState);

    protected boolean resetState(JSONObject newState) {
        // The old state is captured before writing so it can be restored. Before the component is
        // ready, it is an empty object.
        JSONObject oldState = getComponentState();

        boolean success = true;
        if (privResetState(newState)) {
            DralatecUtils.LogDebug(TAG, getComponentName() + " State was updated successfully!");
        } else {
            DralatecUtils.LogDebug(TAG, "Unable to updated state for " + getComponentName() + " reverting to old state!");

            if (privResetState(oldState)) {
                DralatecUtils.LogDebug(TAG, "Reverting state for " + getComponentName() + " was successful!");
            } else {
                DralatecUtils.LogError(TAG, "Unable to revert state for " + getComponentName() + " ERROR!");
            }
            // Reports failure even when the revert succeeds.
            success = false;
        }

        return success;
    }

    /**
     * Events are dropped until the component is ready. After that, DralatecSync forwards them only
     * while state sync is on.
     */
    protected void sendEvent(String eventName, JSONObject extraInfo) {
        if (!mReadyToStateSync) {
            DralatecUtils.LogDebug(TAG, "Tried to send event while not ready for state sync. ignoring the event.");
            return;
        }

        DralatecSync.getInstance().sendStateSyncEvent(eventName, extraInfo);
    }

    @Override
    public void shutdown() {
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void tryApplyNeededToJSON(JSONArray neededComponents, JSONObject toJsonObj) {
        if (isComponentNeeded(neededComponents)) {
            applyStateToJSON(toJsonObj);
        }
    }

    /**
     * Returns FAILED on any exception, such as a missing "lastUpdate" or "model" or a wrong type.
     * Returns FINISHED_NOT_UPDATED when there is no entry for this component or the subclass
     * returns false, and FINISHED_UPDATED when the subclass returns true.
     */
    @Override
    public ProcessResult tryProcessMetaData(JSONObject syncObj) {
        ProcessResult res = ProcessResult.FAILED;

        JSONObject metaData;

        try {
            // Set before parsing so that a payload without this component's entry counts as
            // finished. The catch block resets it to FAILED.
            res = ProcessResult.FINISHED_NOT_UPDATED;

            if (syncObj.has(METADATA_JSON)) {
                metaData = syncObj.getJSONObject(METADATA_JSON);

                if (metaData.has(getComponentName())) {
                    JSONObject myMetaData = metaData.getJSONObject(getComponentName());
                    long lastUpdateTimestamp = myMetaData.getLong(METADATA_JSON_LAST_UPDATE);
                    JSONObject model = myMetaData.getJSONObject(METADATA_JSON_MODEL);

                    DralatecUtils.LogDebug(TAG, "Updating meta-data for: " + getComponentName());

                    if (tryProcessMetaData(model, lastUpdateTimestamp)) {
                        res = ProcessResult.FINISHED_UPDATED;
                    }
                }
            }
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to parse JSON received from server " + syncObj.toString());
            res = ProcessResult.FAILED;
        }

        return res;
    }

    protected abstract boolean tryProcessMetaData(JSONObject model, long lastUpdateTime);

    @Override
    public ProcessResult tryResetState(JSONObject syncObj) {
        ProcessResult res = ProcessResult.FAILED;

        try {
            res = ProcessResult.FINISHED_NOT_UPDATED;
            // State is looked up at the top level under the state name, for example "rewards". It
            // is not under "metadata".
            if (syncObj.has(getStateComponentName())) {
                JSONObject state = syncObj.getJSONObject(getStateComponentName());

                DralatecUtils.LogDebug(TAG, "Updating state for: " + getComponentName() + " with: " + state.toString());

                if (resetState(state)) {
                    res = ProcessResult.FINISHED_UPDATED;
                }
            }
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to parse JSON received from server " + syncObj.toString());
            res = ProcessResult.FAILED;
        }

        return res;
    }
}
