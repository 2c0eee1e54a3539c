package com.dralatec.data;

import org.json.JSONObject;

/**
 * Stored reward counters, one object of values per reward id: timesGiven, lastGiven (ms) and
 * lastSeqIdxGiven.
 */
public class RewardStorage {

    private static final String KEY_PREFIX = "dralatec.reward.";

    public static int getTimesGiven(String rewardId) {
        // 0 both when the reward was never given and when its stored values are unreadable.
        return ItemStateStorage.get(KEY_PREFIX, rewardId).optInt("timesGiven", 0);
    }

    public static long getLastGivenTimeMillis(String rewardId) {
        return ItemStateStorage.get(KEY_PREFIX, rewardId).optLong("lastGiven", 0);
    }

    /**
     * @return the index of the last sequence step given, -1 when none is recorded
     */
    public static int getLastSeqIdxGiven(String rewardId) {
        // -1 keeps "nothing given" apart from the first step, index 0.
        return ItemStateStorage.get(KEY_PREFIX, rewardId).optInt("lastSeqIdxGiven", -1);
    }

    public static JSONObject getRewardsState() {
        return ItemStateStorage.getAll(KEY_PREFIX);
    }

    /**
     * On false, nothing stored for rewards has been changed.
     */
    public static boolean resetRewardsState(JSONObject state) {
        return ItemStateStorage.resetAll(KEY_PREFIX, state);
    }
}
