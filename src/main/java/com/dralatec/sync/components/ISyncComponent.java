package com.dralatec.sync.components;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A part of the player's state and of the game's meta-data that DralatecSync keeps in step with
 * the server.
 */
public interface ISyncComponent {

    /**
     * The outcome of processing meta-data or resetting state: failed, or finished with or without
     * a change.
     */
    enum ProcessResult {
        FAILED,
        FINISHED_UPDATED,
        FINISHED_NOT_UPDATED
    }

    String getComponentName();

    void addMetaDataSyncInfo(JSONObject syncInfo);

    void applyStateToJSON(JSONObject params);

    void clearState();

    boolean hasMetaDataToSync(JSONObject syncObj);

    void initialize();

    boolean isComponentNeeded(JSONArray neededComponents);

    boolean isReadyToMetaDataSync();

    void onPostMetaDataSync();

    void shutdown();

    void tryApplyNeededToJSON(JSONArray neededComponents, JSONObject toJsonObj);

    /**
     * Reports through ProcessResult whether the meta-data changed anything.
     */
    ProcessResult tryProcessMetaData(JSONObject syncObj);

    ProcessResult tryResetState(JSONObject syncObj);
}
