package com.dralatec.data;

import com.dralatec.DralatecUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one JSON object of stored values per item on KeyValueStorage, under a key prefix
 * (prefix + item id). Rewards, LevelUp progress and store balances use it.
 */
public class ItemStateStorage {

    private static final String TAG = "DRALATEC ItemStateStorage";

    /**
     * @return the item's stored values, an empty object when none are stored
     */
    public static JSONObject get(String prefix, String itemId) {
        // The key is prefix plus id, e.g. "dralatec.reward." and "r1" give "dralatec.reward.r1".
        String value = KeyValueStorage.getValue(prefix + itemId);
        if (value != null) {
            try {
                return new JSONObject(value);
            } catch (JSONException e) {
                // An unreadable value is logged and then treated as if nothing were stored.
                DralatecUtils.LogError(TAG, "Couldn't read stored values of " + prefix + itemId);
            }
        }
        // A new object on every call; changes to it are kept only once passed to put.
        return new JSONObject();
    }

    public static void put(String prefix, String itemId, JSONObject values) {
        KeyValueStorage.setValue(prefix + itemId, values.toString());
    }

    /**
     * @return every item's stored values under the prefix, by item id
     */
    public static JSONObject getAll(String prefix) {
        JSONObject all = new JSONObject();
        for (Map.Entry<String, String> entry
                : KeyValueStorage.getNonEncryptedQueryValues(prefix + "*").entrySet()) {
            try {
                // The item id is the key minus the prefix; an entry that doesn't parse is logged
                // and left out.
                all.put(entry.getKey().substring(prefix.length()), new JSONObject(entry.getValue()));
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't read stored values of " + entry.getKey());
            }
        }
        return all;
    }

    /**
     * Replaces every item's stored values under the prefix with those of the given state, whose
     * keys are item ids and whose values are objects.
     *
     * @return true on success, false when the state holds a value that is no object
     */
    public static boolean resetAll(String prefix, JSONObject state) {
        // Every value is checked before anything is deleted, so a state that fails leaves the
        // storage as it was.
        Iterator<String> ids = state.keys();
        while (ids.hasNext()) {
            if (state.optJSONObject(ids.next()) == null) {
                return false;
            }
        }
        // Items under the prefix that the new state lacks are removed here and not written back.
        for (String key : KeyValueStorage.getNonEncryptedQueryValues(prefix + "*").keySet()) {
            KeyValueStorage.deleteKeyValue(key);
        }
        ids = state.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            put(prefix, id, state.optJSONObject(id));
        }
        return true;
    }
}
