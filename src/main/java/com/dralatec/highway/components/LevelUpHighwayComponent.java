/*
 * Turns level-up bus events into highway events and supplies level-up data to the highway. Each
 * handler builds a JSON payload from ids taken from the event plus counters read from score,
 * level, mission and world storage, then calls sendEvent. checkNeeded raises mIHaveNeeds when the
 * needs list asks for the model. After that, retrieveComponentMeta hands the stored model over
 * once, gated by a preferences flag. getCurrentComponentState summarises progress across the whole
 * model for the merged conversion stats.
 */
package com.dralatec.highway.components;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.levelup.data.MissionStorage;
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

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelUpHighwayComponent extends AbstractHighwayComponent {

    private static final String TAG = "DRALATEC/LevelUpHighwayComponent";

    private static final String EVENT_SCORE_RECORD_CHANGED = "lu_score_record_changed";
    private static final String EVENT_SCORE_LATEST_CHANGED = "lu_score_latest_changed";
    private static final String EVENT_LEVEL_STARTED = "lu_level_started";
    private static final String EVENT_LEVEL_ENDED = "lu_level_ended";
    private static final String EVENT_GATE_OPENED = "lu_gate_opened";
    private static final String EVENT_GATE_CLOSED = "lu_gate_closed";
    private static final String EVENT_MISSION_COMPLETION_REVOKED = "lu_mission_completion_revoked";
    private static final String EVENT_MISSION_COMPLETED = "lu_mission_completed";
    private static final String EVENT_WORLD_COMPLETED = "lu_world_completed";
    private static final String EVENT_WORLD_ASSIGNED_REWARD = "lu_world_assigned_reward";
    private static final String EVENT_LAST_COMPLETED_INNER_WORLD = "lu_last_completed_inner_world";
    private static final String EVENT_LEVEL_UP_INITIALIZED = "lu_init";

    /**
     * Preference key of the flag that must be true before the model is handed over.
     * retrieveComponentMeta resets it to false.
     */
    private static final String META_LEVELUP_INITIALIZED = "com.dralatec.HWMetaLevelUp";
    /**
     * The name looked for in the needs list, and also the key under which the model is sent.
     */
    private static final String META_LEVELUP_MODEL = "levelupModel";

    @Subscribe
    public void onScoreRecordChangedEvent(ScoreRecordChangedEvent scoreRecordChangedEvent) {
        JSONObject extraInfo = new JSONObject();

        // A failed put is logged and the event is still sent with the keys set so far. Every
        // handler below follows this pattern.
        try {
            extraInfo.put("id", scoreRecordChangedEvent.ScoreId);
            // The record score is read from storage when this handler runs. Only the score id is
            // taken from the event.
            extraInfo.put("recordScore", ScoreStorage.getRecordScore(scoreRecordChangedEvent.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_SCORE_RECORD_CHANGED );
        }

        sendEvent(EVENT_SCORE_RECORD_CHANGED, extraInfo);
    }

    @Subscribe
    public void onLatestScoreChangedEvent(LatestScoreChangedEvent latestScoreChangedEvent) {
        JSONObject extraInfo = new JSONObject();

        try {
            extraInfo.put("id", latestScoreChangedEvent.ScoreId);
            // The latest score is likewise read from ScoreStorage at handling time.
            extraInfo.put("latestScore", ScoreStorage.getLatestScore(latestScoreChangedEvent.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_SCORE_LATEST_CHANGED );
        }

        sendEvent(EVENT_SCORE_LATEST_CHANGED, extraInfo);
    }

    @Subscribe
    public void onLevelStartedEvent(LevelStartedEvent levelStartedEvent) {
        JSONObject extraInfo = new JSONObject();

        try {
            extraInfo.put("id", levelStartedEvent.LevelId);
            // The four counters come from LevelStorage, so they reflect whatever storage holds
            // when this handler runs.
            extraInfo.put("timesPlayed", LevelStorage.getTimesPlayed(levelStartedEvent.LevelId));
            extraInfo.put("timesStarted", LevelStorage.getTimesStarted(levelStartedEvent.LevelId));
            extraInfo.put("fastestDuration", LevelStorage.getFastestDurationMillis(levelStartedEvent.LevelId));
            extraInfo.put("slowestDuration", LevelStorage.getSlowestDurationMillis(levelStartedEvent.LevelId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LEVEL_STARTED);
        }

        sendEvent(EVENT_LEVEL_STARTED, extraInfo);
    }

    @Subscribe
    public void onLevelEndedEvent(LevelEndedEvent levelEndedEvent) {
        JSONObject extraInfo = new JSONObject();

        try {
            extraInfo.put("id", levelEndedEvent.LevelId);
            // A level's completion is looked up through WorldStorage with the level id, the same
            // way getCurrentComponentState checks levels.
            extraInfo.put("isCompleted", WorldStorage.isCompleted(levelEndedEvent.LevelId));
            extraInfo.put("timesPlayed", LevelStorage.getTimesPlayed(levelEndedEvent.LevelId));
            extraInfo.put("timesStarted", LevelStorage.getTimesStarted(levelEndedEvent.LevelId));
            extraInfo.put("fastestDuration", LevelStorage.getFastestDurationMillis(levelEndedEvent.LevelId));
            extraInfo.put("slowestDuration", LevelStorage.getSlowestDurationMillis(levelEndedEvent.LevelId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LEVEL_ENDED);
        }

        sendEvent(EVENT_LEVEL_ENDED, extraInfo);
    }

    @Subscribe
    public void onGateOpenedEvent(GateOpenedEvent gateOpenedEvent) {
        JSONObject extraInfo = new JSONObject();

        try {
            // Gate payloads carry only the gate id.
            extraInfo.put("id", gateOpenedEvent.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GATE_OPENED);
        }

        sendEvent(EVENT_GATE_OPENED, extraInfo);
    }

    @Subscribe
    public void onGateClosedEvent(GateClosedEvent gateClosedEvent) {
        JSONObject extraInfo = new JSONObject();

        try {
            extraInfo.put("id", gateClosedEvent.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GATE_OPENED);
        }

        sendEvent(EVENT_GATE_CLOSED, extraInfo);
    }

    @Subscribe
    public void onMissionCompletionRevokedEvent(MissionCompletionRevokedEvent missionCompletionRevokedEvent) {
        JSONObject extraInfo = new JSONObject();

        try {
            extraInfo.put("id", missionCompletionRevokedEvent.MissionId);
            // Completion state and count are read from MissionStorage at handling time. Only the
            // mission id is taken from the event.
            extraInfo.put("isCompleted", MissionStorage.isCompleted(missionCompletionRevokedEvent.MissionId));
            extraInfo.put("timesCompleted", MissionStorage.getTimesCompleted(missionCompletionRevokedEvent.MissionId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MISSION_COMPLETION_REVOKED);
        }

        sendEvent(EVENT_MISSION_COMPLETION_REVOKED, extraInfo);
    }

    @Subscribe
    public void onMissionCompletedEvent(MissionCompletedEvent missionCompletedEvent) {
        JSONObject extraInfo = new JSONObject();

        try {
            extraInfo.put("id", missionCompletedEvent.MissionId);
            extraInfo.put("isCompleted", MissionStorage.isCompleted(missionCompletedEvent.MissionId));
            extraInfo.put("timesCompleted", MissionStorage.getTimesCompleted(missionCompletedEvent.MissionId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MISSION_COMPLETED);
        }

        sendEvent(EVENT_MISSION_COMPLETED, extraInfo);
    }

    @Subscribe
    public void onWorldCompletedEvent(WorldCompletedEvent worldCompletedEvent) {
        JSONObject extraInfo = new JSONObject();

        try {
            extraInfo.put("id", worldCompletedEvent.WorldId);
            extraInfo.put("isCompleted", WorldStorage.isCompleted(worldCompletedEvent.WorldId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_WORLD_COMPLETED);
        }

        sendEvent(EVENT_WORLD_COMPLETED, extraInfo);
    }

    @Subscribe
    public void onWorldAssignedRewardEvent(WorldAssignedRewardEvent worldAssignedRewardEvent) {
        JSONObject extraInfo = new JSONObject();

        try {
            // This payload uses the key worldId rather than id. The reward id comes from
            // WorldStorage, not from the event.
            extraInfo.put("worldId", worldAssignedRewardEvent.WorldId);
            extraInfo.put("rewardId", WorldStorage.getAssignedReward(worldAssignedRewardEvent.WorldId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_WORLD_ASSIGNED_REWARD);
        }

        sendEvent(EVENT_WORLD_ASSIGNED_REWARD, extraInfo);
    }

    @Subscribe
    public void onLastCompletedInnerWorldChanged(LastCompletedInnerWorldChanged lastCompletedInnerWorldChanged) {
        JSONObject extraInfo = new JSONObject();

        try {
            extraInfo.put("id", lastCompletedInnerWorldChanged.WorldId);
            // Both ids come from the event itself, and no storage is read.
            extraInfo.put("lastCompletedInnerWorld", lastCompletedInnerWorldChanged.InnerWorldId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LAST_COMPLETED_INNER_WORLD);
        }

        sendEvent(EVENT_LAST_COMPLETED_INNER_WORLD, extraInfo);
    }

    @Subscribe
    public void onLevelUpInitializedEvent(LevelUpInitializedEvent levelUpInitializedEvent) {
        JSONObject extraInfo = new JSONObject();
        // Sent with an empty payload.
        sendEvent(EVENT_LEVEL_UP_INITIALIZED, extraInfo);
    }

    @Override
    public void checkNeeded(List<String> needed) {
        // The flag is recomputed on every call, so a needs list without levelupModel clears a need
        // raised earlier.
        if (needed.contains(META_LEVELUP_MODEL)) {
            mIHaveNeeds = true;
        } else {
            mIHaveNeeds = false;
        }
    }

    @Override
    protected JSONObject getCurrentComponentState() {
        JSONObject convStats = null;
        // Without a model there is nothing to summarise. Returning null tells
        // generateConversionStats to skip this component.
        JSONObject modelJSON = LevelUp.getLevelUpModel();

        if (modelJSON == null) {
            return null; // Return early
        }

        try {
            // The worlds map also holds levels, which are told apart by className "Level".
            HashMap<String, JSONObject> worlds = LevelUp.getWorlds(modelJSON);

            int completedWorlds = 0;
            int completedLevels = 0;
            int completedMissions = 0;
            int playedLevels = 0;
            int timesCompletedLevelsTotal = 0;
            int timesPlayedLevelsTotal = 0;

            JSONObject timesCompletedLevels = new JSONObject();
            JSONObject timesPlayedLevels = new JSONObject();

            for (JSONObject currWorld : worlds.values()) {
                DralatecUtils.LogError(TAG, "world: " + currWorld.getString("itemId"));
                // Levels count toward completedWorlds as well as completedLevels. Example: a
                // completed world W, a completed level L with 3 completions and 5 plays, and an
                // unfinished level M with 0 plays. These give completedWorlds 2 and
                // completedLevels 1. They also give timesCompletedLevels {total 3, levels {L:3}},
                // playedLevels 1, and timesPlayedLevels {total 5, levels {L:5, M:0}}.
                if (WorldStorage.isCompleted(currWorld.getString("itemId"))) {
                    ++completedWorlds;
                    // getString throws when itemId or className is missing. That sends control to
                    // the catch below and abandons the whole summary.
                    if (currWorld.getString("className").equals("Level")) {
                        ++completedLevels;
                        int currTimesCompleted = LevelStorage.getTimesCompleted(currWorld.getString("itemId"));
                        timesCompletedLevelsTotal += currTimesCompleted;
                        timesCompletedLevels.put(currWorld.getString("itemId"), currTimesCompleted);
                    }
                }
                if (currWorld.getString("className").equals("Level")) {
                    int currTimesPlayed = LevelStorage.getTimesPlayed(currWorld.getString("itemId"));
                    // Every level gets an entry in timesPlayedLevels, zero included. Only levels
                    // played at least once count toward playedLevels.
                    if (currTimesPlayed > 0) {
                        ++playedLevels;
                    }
                    timesPlayedLevelsTotal += currTimesPlayed;
                    timesPlayedLevels.put(currWorld.getString("itemId"), currTimesPlayed);
                }
            }

            HashMap<String, JSONObject> missions = LevelUp.getMissions(modelJSON);
            for (JSONObject currMission : missions.values()) {
                // Only a count of completed missions is kept, with no per-mission breakdown.
                if (MissionStorage.isCompleted(currMission.getString("itemId"))) {
                    ++completedMissions;
                }
            }

            // The result object is built only after both loops finish, so a failure anywhere
            // yields null instead of partial stats.
            convStats = new JSONObject();
            JSONObject timesCompletedLevelsObj = new JSONObject();
            timesCompletedLevelsObj.put("total", timesCompletedLevelsTotal);
            timesCompletedLevelsObj.put("levels", timesCompletedLevels);
            JSONObject timesPlayedLevelsObj = new JSONObject();
            timesPlayedLevelsObj.put("total", timesPlayedLevelsTotal);
            timesPlayedLevelsObj.put("levels", timesPlayedLevels);
            // These keys land at the top level of the merged conversion stats, beside the keys of
            // other components.
            convStats.put("completedWorlds", completedWorlds);
            convStats.put("completedLevels", completedLevels);
            convStats.put("playedLevels", playedLevels);
            convStats.put("timesCompletedLevels", timesCompletedLevelsObj);
            convStats.put("timesPlayedLevels", timesPlayedLevelsObj);
            convStats.put("completedMissions", completedMissions);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "couldn't parse model JSON. error: " + e.getLocalizedMessage());
            // Returning null makes generateConversionStats skip this component, while keys from
            // other components are still merged.
            return null; // Return early
        }

        return convStats;
    }

    @Override
    protected JSONObject retrieveComponentMeta() {
        JSONObject metaData = null;

        // The model is the stored JSON string. Null means nothing has been stored under this key.
        String model = KeyValueStorage.getValue("dralatec.levelup.model");

        SharedPreferences prefs;
        try {
            // Any exception while reaching the preferences, such as a missing application context,
            // is logged and yields null.
            prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
            // Both the flag and a stored model are required. Otherwise null is returned, which
            // makes trySendNeededMeta return false.
            if (!prefs.getBoolean(META_LEVELUP_INITIALIZED, false) || model == null) {
                return metaData; // Return early
            }
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Something happen when tried to get levelup initialization status for HW. error: " + e.getMessage());
            return metaData; // Return early
        }

        // Clear the flag so the model is only handed over once
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the flag is already cleared before the send. A later
        // call, including the retry after a failed send, finds it false and returns null unless
        // the flag has been set again.
        editor.putBoolean(META_LEVELUP_INITIALIZED, false);
        editor.commit();

        // We got a model, let's send it to HW.
        metaData = new JSONObject();
        try {
            // If the string doesn't parse, the error is logged and an empty object is returned,
            // which trySendNeededMeta still sends.
            metaData.put(META_LEVELUP_MODEL, new JSONObject(model));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unexpected error while trying to put meta-data into json object.");
        }

        return metaData;
    }
}
