/*
 * Forwards progression events from the LevelUp library to the sync layer, and exposes LevelUp's
 * state as this component's "progression" state. Each @Subscribe method is an Otto bus callback
 * that builds a small JSONObject payload and hands it to the inherited sendEvent under one of the
 * sync event names below. Several payloads also carry values read back from ScoreStorage,
 * WorldStorage or LevelStorage when the handler runs, rather than values taken from the event.
 * Snapshots come from LevelUp.getLevelUpState and restores go through LevelUp.resetLevelUpState;
 * readiness is signalled once LevelUp reports it has initialized.
 */
package com.dralatec.sync.components;

import com.dralatec.DralatecUtils;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.levelup.data.ScoreStorage;
import com.dralatec.levelup.data.WorldStorage;
import com.dralatec.levelup.events.GateClosedEvent;
import com.dralatec.levelup.events.GateOpenedEvent;
import com.dralatec.levelup.events.LastCompletedInnerWorldChanged;
import com.dralatec.levelup.events.LatestScoreChangedEvent;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.dralatec.levelup.events.MissionCompletedEvent;
import com.dralatec.levelup.events.MissionCompletionRevokedEvent;
import com.dralatec.levelup.events.ScoreRecordChangedEvent;
import com.dralatec.levelup.events.WorldAssignedRewardEvent;
import com.dralatec.levelup.events.WorldCompletedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelUpSyncComponent extends AbstractSyncComponent {

    /**
     * Event names passed to sendEvent, one per handler below; the string, not the constant name,
     * is what the sync layer receives.
     */
    private static final String SYNC_EVENT_GATE_CLOSED = "sync_gate_closed";
    private static final String SYNC_EVENT_GATE_OPENED = "sync_gate_opened";
    private static final String SYNC_EVENT_LAST_COMPLETED_INNER_WORLD_CHANGED = "sync_last_completed_inner_world_changed";
    private static final String SYNC_EVENT_SCORE_LATEST_CHANGED = "sync_score_latest_changed";
    private static final String SYNC_EVENT_MISSION_COMPLETED = "sync_mission_completed";
    private static final String SYNC_EVENT_MISSION_COMPLETION_REVOKED = "sync_mission_completion_revoked";
    private static final String SYNC_EVENT_SCORE_RECORD_CHANGED = "sync_score_record_changed";
    private static final String SYNC_EVENT_LEVEL_ENDED = "sync_level_ended";
    private static final String SYNC_EVENT_WORLD_ASSIGNED_REWARD = "sync_world_assigned_reward";
    private static final String SYNC_EVENT_LEVEL_STARTED = "sync_level_started";
    private static final String SYNC_EVENT_WORLD_COMPLETED = "sync_world_completed";

    private static final String TAG = "DRALATEC LevelUpSyncComponent"; //used for Log messages

    @Override
    public String getComponentName() {
        return "levelup";
    }

    @Override
    protected String getStateComponentName() {
        return "progression";
    }

    @Override
    protected JSONObject getComponentStateInner() {
        return LevelUp.getLevelUpState();
    }

    /**
     * Every handler follows the same pattern: a JSONException is only logged and sendEvent is
     * still called, so the payload may lack any key that would have been put after the failure.
     */
    @Subscribe
    public void onGateClosedEvent(GateClosedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GATE_OPENED);
        }
        sendEvent(SYNC_EVENT_GATE_CLOSED, extraInfo);
    }

    @Subscribe
    public void onGateOpenedEvent(GateOpenedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GATE_OPENED);
        }
        sendEvent(SYNC_EVENT_GATE_OPENED, extraInfo);
    }

    @Subscribe
    public void onLastCompletedInnerWorldChanged(LastCompletedInnerWorldChanged event) {
        // Carries two ids: the outer world under "id" and the inner world under
        // "lastCompletedInnerWorld".
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.WorldId);
            extraInfo.put("lastCompletedInnerWorld", event.InnerWorldId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_LAST_COMPLETED_INNER_WORLD_CHANGED);
        }
        sendEvent(SYNC_EVENT_LAST_COMPLETED_INNER_WORLD_CHANGED, extraInfo);
    }

    @Subscribe
    public void onLatestScoreChangedEvent(LatestScoreChangedEvent event) {
        // The latest score comes from ScoreStorage when this handler runs, not from the event, so
        // it reflects storage at delivery time.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.ScoreId);
            extraInfo.put("latestScore", ScoreStorage.getLatestScore(event.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_SCORE_LATEST_CHANGED);
        }
        sendEvent(SYNC_EVENT_SCORE_LATEST_CHANGED, extraInfo);
    }

    @Subscribe
    public void onLevelEndedEvent(LevelEndedEvent event) {
        // Level start and end payloads hold only the level id under "id"; only the event name
        // tells them apart.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.LevelId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_LEVEL_ENDED);
        }
        sendEvent(SYNC_EVENT_LEVEL_ENDED, extraInfo);
    }

    @Subscribe
    public void onLevelStartedEvent(LevelStartedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.LevelId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_LEVEL_STARTED);
        }
        sendEvent(SYNC_EVENT_LEVEL_STARTED, extraInfo);
    }

    @Subscribe
    public void onLevelUpInitialized(LevelUpInitializedEvent event) {
        DralatecUtils.LogDebug(TAG, "LevelUp Ready");

        onComponentReady();

        changeReadyToMetaDataState(true);
    }

    @Subscribe
    public void onMissionCompletedEvent(MissionCompletedEvent event) {
        // Mission completion and revocation send the same "id" payload under different event
        // names.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.MissionId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_MISSION_COMPLETED);
        }
        sendEvent(SYNC_EVENT_MISSION_COMPLETED, extraInfo);
    }

    @Subscribe
    public void onMissionCompletionRevokedEvent(MissionCompletionRevokedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.MissionId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_MISSION_COMPLETION_REVOKED);
        }
        sendEvent(SYNC_EVENT_MISSION_COMPLETION_REVOKED, extraInfo);
    }

    @Subscribe
    public void onScoreRecordChangedEvent(ScoreRecordChangedEvent event) {
        // The record score is read from ScoreStorage, mirroring the latest-score handler above.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.ScoreId);
            extraInfo.put("recordScore", ScoreStorage.getRecordScore(event.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_SCORE_RECORD_CHANGED);
        }
        sendEvent(SYNC_EVENT_SCORE_RECORD_CHANGED, extraInfo);
    }

    @Subscribe
    public void onWorldAssignedRewardEvent(WorldAssignedRewardEvent event) {
        // Uses the keys "worldId" and "rewardId" instead of "id"; the reward is looked up in
        // WorldStorage rather than taken from the event.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("worldId", event.WorldId);
            extraInfo.put("rewardId", WorldStorage.getAssignedReward(event.WorldId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_WORLD_ASSIGNED_REWARD);
        }
        sendEvent(SYNC_EVENT_WORLD_ASSIGNED_REWARD, extraInfo);
    }

    @Subscribe
    public void onWorldCompletedEvent(WorldCompletedEvent event) {
        // For a level world the payload holds id, isCompleted, isLevel=true, slowest and fastest;
        // for any other world it holds only id and isCompleted, with "isLevel" left out rather
        // than set to false.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.WorldId);
            extraInfo.put("isCompleted", WorldStorage.isCompleted(event.WorldId));
            boolean isLevel = WorldStorage.isLevel(event.WorldId);
            if (isLevel) {
                extraInfo.put("isLevel", isLevel);
                extraInfo.put("slowest", LevelStorage.getSlowestDurationMillis(event.WorldId));
                extraInfo.put("fastest", LevelStorage.getFastestDurationMillis(event.WorldId));
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_WORLD_COMPLETED);
        }
        sendEvent(SYNC_EVENT_WORLD_COMPLETED, extraInfo);
    }

    @Override
    protected boolean privResetState(JSONObject state) {
        return LevelUp.resetLevelUpState(state);
    }

    @Override
    protected boolean tryProcessMetaData(JSONObject serverMetaData, long serverLastUpdate) {
        return true;
    }
}
