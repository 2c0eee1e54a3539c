package com.dralatec.levelup;

import com.dralatec.DralatecUtils;
import com.dralatec.data.ItemStateStorage;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.data.MissionStorage;
import com.dralatec.levelup.data.ScoreStorage;
import com.dralatec.levelup.data.WorldStorage;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LevelUp module's model and stored progress.
 *
 * The model, stored under "dralatec.levelup.model", holds the main world under "mainWorld". Each
 * world has "itemId", "className" ("World", or "Level" for a level) and the arrays "worlds" (its
 * inner worlds), "missions" and "scores", whose entries have "itemId" and "className" too.
 */
public class LevelUp {

    private static final String TAG = "DRALATEC LevelUp";

    public static final String DB_KEY_MODEL = "dralatec.levelup.model";

    private static final String STATE_WORLDS = "worlds";
    private static final String STATE_MISSIONS = "missions";
    private static final String STATE_SCORES = "scores";

    /**
     * @return the stored model, or null when none is stored or it is not valid JSON
     */
    public static JSONObject getLevelUpModel() {
        // A missing model and an unreadable one both give null, so callers cannot tell them apart.
        String model = KeyValueStorage.getValue(DB_KEY_MODEL);
        if (model == null) {
            return null;
        }
        try {
            return new JSONObject(model);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't read the stored LevelUp model.");
            return null;
        }
    }

    /**
     * @return every world of the model, levels included, by item id
     */
    public static HashMap<String, JSONObject> getWorlds(JSONObject model) throws JSONException {
        HashMap<String, JSONObject> worlds = new HashMap<String, JSONObject>();
        // getJSONObject throws when "mainWorld" is absent, so such a model makes the call fail
        // instead of returning an empty map.
        collect(model.getJSONObject("mainWorld"), "worlds", worlds);
        return worlds;
    }

    /**
     * @return every mission of the model's worlds, by item id
     */
    public static HashMap<String, JSONObject> getMissions(JSONObject model) throws JSONException {
        HashMap<String, JSONObject> missions = new HashMap<String, JSONObject>();
        collect(model.getJSONObject("mainWorld"), "missions", missions);
        return missions;
    }

    /**
     * Puts the world itself (for "worlds") or its entries of the given kind into found, then
     * does the same for each inner world.
     */
    private static void collect(JSONObject world, String kind, HashMap<String, JSONObject> found)
            throws JSONException {
        // For "worlds" the world itself is added, the main world included; its inner worlds are
        // added through the recursion below.
        if (kind.equals("worlds")) {
            found.put(world.getString("itemId"), world);
        } else {
            JSONArray items = world.optJSONArray(kind);
            // A world without the array contributes nothing of that kind.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // When two entries share an item id, the one found later replaces the earlier one.
                found.put(item.getString("itemId"), item);
            }
        }
        // Every kind follows "worlds" downward. With mainWorld holding w1, which holds mission m1,
        // getWorlds gives mainWorld and w1, and getMissions gives m1.
        JSONArray innerWorlds = world.optJSONArray("worlds");
        for (int i = 0; innerWorlds != null && i < innerWorlds.length(); i++) {
            collect(innerWorlds.getJSONObject(i), kind, found);
        }
    }

    /**
     * @return the stored progress: "worlds" (levels included), "missions" and "scores", each by
     * item id
     */
    public static JSONObject getLevelUpState() {
        JSONObject state = new JSONObject();
        try {
            state.put(STATE_WORLDS, ItemStateStorage.getAll(WorldStorage.KEY_PREFIX));
            state.put(STATE_MISSIONS, ItemStateStorage.getAll(MissionStorage.KEY_PREFIX));
            state.put(STATE_SCORES, ItemStateStorage.getAll(ScoreStorage.KEY_PREFIX));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't build the LevelUp state.");
        }
        return state;
    }

    /**
     * Writes the given progress back in place of the stored one; what the state lacks is cleared.
     *
     * @return true on success
     */
    public static boolean resetLevelUpState(JSONObject state) {
        // && stops at the first part that fails; parts already rewritten stay rewritten.
        return resetPart(state, STATE_WORLDS, WorldStorage.KEY_PREFIX)
                && resetPart(state, STATE_MISSIONS, MissionStorage.KEY_PREFIX)
                && resetPart(state, STATE_SCORES, ScoreStorage.KEY_PREFIX);
    }

    private static boolean resetPart(JSONObject state, String part, String prefix) {
        // A part that is present but not an object fails without clearing anything; a part that is
        // absent clears every item under its prefix.
        if (state.has(part) && state.optJSONObject(part) == null) {
            return false;
        }
        JSONObject values = state.optJSONObject(part);
        // An empty object makes resetAll delete everything under the prefix and write nothing.
        return ItemStateStorage.resetAll(prefix, values != null ? values : new JSONObject());
    }
}
