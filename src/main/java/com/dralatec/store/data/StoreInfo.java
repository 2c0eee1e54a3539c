package com.dralatec.store.data;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's economy, stored under "meta.storeinfo" as {"currencies": [...], "goods": [...]},
 * each item an object with its "itemId" (and a "name").
 */
public class StoreInfo {

    private static final String TAG = "DRALATEC StoreInfo";

    public static final String DB_KEY_STORE_INFO = "meta.storeinfo";

    private static List<String> sItemIds = null;

    /**
     * Reads the stored economy into the item list.
     *
     * @return false when none is stored or it is not valid; the item list is then left as it was
     */
    public static synchronized boolean loadFromDB() {
        // A missing value leaves sItemIds as it was. While it is still null, each getItemIds call
        // tries the load again.
        String value = KeyValueStorage.getValue(DB_KEY_STORE_INFO);
        if (value == null) {
            return false;
        }
        try {
            JSONObject storeInfo = new JSONObject(value);
            // Currencies come first, then goods. Both arrays must be present, or nothing is
            // loaded.
            List<String> itemIds = new ArrayList<String>();
            for (String kind : new String[]{"currencies", "goods"}) {
                JSONArray items = storeInfo.getJSONArray(kind);
                for (int i = 0; i < items.length(); i++) {
                    itemIds.add(items.getJSONObject(i).getString("itemId"));
                }
            }
            // The list is replaced only after every item has been read, so a bad entry never
            // leaves half a list.
            sItemIds = itemIds;
            return true;
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "The stored store info is not valid: " + e.getMessage());
            return false;
        }
    }

    /**
     * @return the ids of the economy's currencies and goods, loading the economy on first use
     */
    public static synchronized List<String> getItemIds() {
        // When nothing can be loaded the result is empty, and the next call tries again.
        if (sItemIds == null && !loadFromDB()) {
            return new ArrayList<String>();
        }
        // The cache is handed out as a copy, so callers can't change it.
        return new ArrayList<String>(sItemIds);
    }
}
