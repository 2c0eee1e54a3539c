/*
 * Reads and rewrites the stored values of every item StoreInfo lists. Each item's values are one
 * JSON object under KEY_PREFIX plus its id. allItemsBalances turns each object into a map, and
 * resetAllItemsBalances writes maps of the same shape back.
 */
package com.dralatec.store;

import com.dralatec.DralatecUtils;
import com.dralatec.data.ItemStateStorage;
import com.dralatec.store.data.StoreInfo;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored values of the economy's items, by item id, "balance" among them.
 */
public class StoreInventory {

    private static final String TAG = "DRALATEC StoreInventory";

    private static final String KEY_PREFIX = "dralatec.store.items.";

    public static HashMap<String, HashMap<String, Object>> allItemsBalances() {
        HashMap<String, HashMap<String, Object>> balances = new HashMap<String, HashMap<String, Object>>();
        for (String itemId : StoreInfo.getItemIds()) {
            JSONObject stored = ItemStateStorage.get(KEY_PREFIX, itemId);
            HashMap<String, Object> values = new HashMap<String, Object>();
            // This default is seeded before the copy, so an item with nothing stored still reports
            // a balance of 0. A stored "balance" overwrites it.
            values.put("balance", 0);
            Iterator<String> keys = stored.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, stored.opt(key));
            }
            balances.put(itemId, values);
        }
        return balances;
    }

    /**
     * Writes the given values of each of the economy's items; an item the map lacks is cleared.
     *
     * @return true on success
     */
    public static boolean resetAllItemsBalances(HashMap<String, HashMap<String, Object>> balances) {
        try {
            for (String itemId : StoreInfo.getItemIds()) {
                // Only ids that StoreInfo lists are visited, so map entries for other ids are
                // ignored.
                HashMap<String, Object> values = balances.get(itemId);
                JSONObject stored = new JSONObject();
                if (values != null) {
                    for (String key : values.keySet()) {
                        stored.put(key, values.get(key));
                    }
                }
                // Items are written one at a time. A JSONException partway through returns false,
                // but the items already written stay rewritten.
                ItemStateStorage.put(KEY_PREFIX, itemId, stored);
            }
            return true;
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't reset the items' balances: " + e.getMessage());
            return false;
        }
    }
}
