/*
 * Listens on the bus for rewards being given or taken and sends a highway event for each one. The
 * event carries the reward id and that reward's stored counters from RewardStorage.
 */
package com.dralatec.highway.components;

import com.dralatec.DralatecUtils;
import com.dralatec.data.RewardStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreHighwayComponent extends AbstractHighwayComponent {
    private static final String EVENT_REWARD_GIVEN = "co_reward_given";
    private static final String EVENT_REWARD_TAKEN = "co_reward_taken";

    private static final String TAG = "DRALATEC/CoreHighwayComponent";

    @Subscribe
    public void onRewardGivenEvent(RewardGivenEvent rewardGivenEvent) {
        JSONObject extraInfo = new JSONObject();

        try {
            // If a put fails, the error is logged and the event is still sent with whatever keys
            // were set before the failure.
            populateExtraObj(extraInfo, rewardGivenEvent.RewardId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_REWARD_GIVEN);
        }

        sendEvent(EVENT_REWARD_GIVEN, extraInfo);
    }

    @Subscribe
    public void onRewardTakenEvent(RewardTakenEvent rewardTakenEvent) {
        JSONObject extraInfo = new JSONObject();

        try {
            populateExtraObj(extraInfo, rewardTakenEvent.RewardId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_REWARD_TAKEN);
        }

        sendEvent(EVENT_REWARD_TAKEN, extraInfo);
    }

    /**
     * Throws on the first put that fails, which leaves the later keys out of the payload.
     */
    private void populateExtraObj(JSONObject extraInfo, String rewardId) throws JSONException {
        extraInfo.put("rewardId", rewardId);
        extraInfo.put("lastGivenTime", RewardStorage.getLastGivenTimeMillis(rewardId));
        extraInfo.put("timesGiven", RewardStorage.getTimesGiven(rewardId));
        // lastSeqIdxGiven is added only when the stored value is 0 or more. A value of -1 or below
        // leaves the key out.
        if (RewardStorage.getLastSeqIdxGiven(rewardId) > -1) {
            extraInfo.put("lastSeqIdxGiven", RewardStorage.getLastSeqIdxGiven(rewardId));
        }
    }
}
