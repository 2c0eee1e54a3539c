/*
 * Reads a level's play counters and its slowest and fastest durations. Each getter fetches the
 * level's stored object under WorldStorage.KEY_PREFIX, so a level's values share one object with
 * the world values of the same id. A field that is not stored reads as 0.
 */
package com.dralatec.levelup.data;

import com.dralatec.data.ItemStateStorage;

/**
 * Stored progress of levels, kept with their world's values: "timesStarted", "timesPlayed",
 * "timesCompleted", "slowest" and "fastest" (durations in ms).
 */
public class LevelStorage {

    public static int getTimesStarted(String levelId) {
        return ItemStateStorage.get(WorldStorage.KEY_PREFIX, levelId).optInt("timesStarted", 0);
    }

    public static int getTimesPlayed(String levelId) {
        return ItemStateStorage.get(WorldStorage.KEY_PREFIX, levelId).optInt("timesPlayed", 0);
    }

    public static int getTimesCompleted(String levelId) {
        return ItemStateStorage.get(WorldStorage.KEY_PREFIX, levelId).optInt("timesCompleted", 0);
    }

    /**
     * A stored 0 and a missing duration look the same to callers, because the fallback is also 0.
     */
    public static long getSlowestDurationMillis(String levelId) {
        return ItemStateStorage.get(WorldStorage.KEY_PREFIX, levelId).optLong("slowest", 0);
    }

    public static long getFastestDurationMillis(String levelId) {
        return ItemStateStorage.get(WorldStorage.KEY_PREFIX, levelId).optLong("fastest", 0);
    }
}
