/*
 * Reads a score's latest and record values as doubles from the score's object under KEY_PREFIX. A
 * missing field reads as 0.
 */
package com.dralatec.levelup.data;

import com.dralatec.data.ItemStateStorage;

/**
 * Stored scores, by item id: "latest" and "record".
 */
public class ScoreStorage {

    public static final String KEY_PREFIX = "dralatec.levelup.scores.";

    public static double getLatestScore(String scoreId) {
        return ItemStateStorage.get(KEY_PREFIX, scoreId).optDouble("latest", 0);
    }

    public static double getRecordScore(String scoreId) {
        return ItemStateStorage.get(KEY_PREFIX, scoreId).optDouble("record", 0);
    }
}
