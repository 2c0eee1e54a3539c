/*
 * Reads a world's stored completion flag and assigned reward. It also looks the world up in the
 * loaded LevelUp model to tell whether it is a Level.
 */
package com.dralatec.levelup.data;

import com.dralatec.DralatecUtils;
import com.dralatec.data.ItemStateStorage;
import com.dralatec.levelup.LevelUp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored progress of worlds and levels, by item id: "completed" and "assignedReward".
 */
public class WorldStorage {

    private static final String TAG = "DRALATEC WorldStorage";

    public static final String KEY_PREFIX = "dralatec.levelup.worlds.";

    public static boolean isCompleted(String worldId) {
        return ItemStateStorage.get(KEY_PREFIX, worldId).optBoolean("completed", false);
    }

    public static String getAssignedReward(String worldId) {
        // The null fallback makes a world with no stored reward return null, not an empty string.
        return ItemStateStorage.get(KEY_PREFIX, worldId).optString("assignedReward", null);
    }

    /**
     * @return whether the model names this world a Level
     */
    public static boolean isLevel(String worldId) {
        JSONObject model = LevelUp.getLevelUpModel();
        // Without a loaded model, no world can be named a Level.
        if (model == null) {
            return false;
        }
        try {
            JSONObject world = LevelUp.getWorlds(model).get(worldId);
            // An id that is absent from the worlds map gives false, as does a world whose
            // className is anything but "Level".
            return world != null && "Level".equals(world.optString("className"));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't read the LevelUp model.");
            return false;
        }
    }
}
