/*
 * Reads a mission's stored completion flag and count from its object under KEY_PREFIX. An absent
 * field reads as false or 0.
 */
package com.dralatec.levelup.data;

import com.dralatec.data.ItemStateStorage;

/**
 * Stored progress of missions, by item id: "completed" and "timesCompleted".
 */
public class MissionStorage {

    public static final String KEY_PREFIX = "dralatec.levelup.missions.";

    public static boolean isCompleted(String missionId) {
        return ItemStateStorage.get(KEY_PREFIX, missionId).optBoolean("completed", false);
    }

    public static int getTimesCompleted(String missionId) {
        return ItemStateStorage.get(KEY_PREFIX, missionId).optInt("timesCompleted", 0);
    }
}
