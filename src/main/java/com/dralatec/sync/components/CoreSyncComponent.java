/*
 * Syncs rewards. RewardStorage provides the state under "rewards", and the component's meta-data
 * key is "core". On initialize it becomes ready for both state and meta-data sync at once. Reward
 * given and taken bus events are forwarded as state-sync events carrying the reward id and times
 * given; the given event also carries the last given time.
 */
package com.dralatec.sync.components;

import com.dralatec.DralatecUtils;
import com.dralatec.data.RewardStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreSyncComponent extends AbstractSyncComponent {

    /** Constants **/
    private static final String TAG = "DRALATEC CoreSyncComponent";

    private static final String SYNC_EVENT_REWARD_GIVEN     = "sync_reward_given";
    private static final String SYNC_EVENT_REWARD_TAKEN     = "sync_reward_taken";

    /**
     * Shared fields at the start of both reward event payloads.
     */
    private void populateExtraObj(JSONObject extraObj, String rewardId) throws JSONException {
        extraObj.put("rewardId", rewardId);
        extraObj.put("timesGiven", RewardStorage.getTimesGiven(rewardId));
    }

    @Override
    public String getComponentName() {
        return "core";
    }

    @Override
    protected JSONObject getComponentStateInner() {
        return RewardStorage.getRewardsState();
    }

    @Override
    protected String getStateComponentName() {
        return "rewards";
    }

    /**
     * super registers on the bus first. onComponentReady then lowers DralatecSync's counter, and
     * changeReadyToMetaDataState(true) asks it to finalize meta-data sync.
     */
    @Override
    public void initialize() {
        super.initialize();

        DralatecUtils.LogDebug(TAG, "Core Ready");
        onComponentReady();
        changeReadyToMetaDataState(true);
    }

    @Subscribe
    public void onRewardGivenEvent(RewardGivenEvent event) {
        JSONObject extraPayload = new JSONObject();
        try {
            populateExtraObj(extraPayload, event.RewardId);
            extraPayload.put("lastGivenTime", RewardStorage.getLastGivenTimeMillis(event.RewardId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_REWARD_GIVEN);
        }

        sendEvent(SYNC_EVENT_REWARD_GIVEN, extraPayload);
    }

    @Subscribe
    public void onRewardTakenEvent(RewardTakenEvent event) {
        JSONObject extraPayload = new JSONObject();
        try {
            populateExtraObj(extraPayload, event.RewardId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_REWARD_TAKEN);
        }

        sendEvent(SYNC_EVENT_REWARD_TAKEN, extraPayload);
    }

    @Override
    protected boolean privResetState(JSONObject newState) {
        return RewardStorage.resetRewardsState(newState);
    }

    /**
     * Accepts any model without storing it, so a "core" entry that has both lastUpdate and model
     * always yields FINISHED_UPDATED.
     */
    @Override
    protected boolean tryProcessMetaData(JSONObject model, long lastUpdateTime) {
        return true;
    }
}
