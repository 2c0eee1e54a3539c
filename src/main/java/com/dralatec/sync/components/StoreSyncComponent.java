/*
 * Mirrors store inventory changes to the sync layer and exposes all item balances as this
 * component's "balances" state. Otto @Subscribe handlers turn currency and good events into JSON
 * payloads sent under the sync event names below. Three market-refresh handlers open and close the
 * metadata gate while mCheckRefreshMarketItems is true; onPostMetaDataSync clears that flag before
 * starting a new refresh. Server metadata is written under the "meta.storeinfo" key and loaded
 * through StoreInfo, and the previous value is restored if loading fails.
 */
package com.dralatec.sync.components;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreSyncComponent extends AbstractSyncComponent {

    /**
     * Event names passed to sendEvent, one per balance, equip or upgrade handler.
     */
    private static final String SYNC_EVENT_CURRENCY_BALANCE_CHANGED = "sync_c_balance_changed";
    private static final String SYNC_EVENT_GOOD_BALANCE_CHANGED = "sync_g_balance_changed";
    private static final String SYNC_EVENT_GOOD_EQUIPPED = "sync_g_equipped";
    private static final String SYNC_EVENT_GOOD_UNEQUIPPED = "sync_g_unequipped";
    private static final String SYNC_EVENT_GOOD_UPGRADE = "sync_g_upgrade";

    private static final String TAG = "DRALATEC StoreSyncComponent"; //used for Log messages

    /**
     * Gates the three market-refresh handlers; it starts true and is only ever cleared, in
     * onPostMetaDataSync.
     */
    private boolean mCheckRefreshMarketItems = true;

    @Override
    public String getComponentName() {
        return "store";
    }

    @Override
    protected JSONObject getComponentStateInner() {
        return HighwayUtils.jsonFromHash(StoreInventory.allItemsBalances());
    }

    @Override
    protected String getStateComponentName() {
        return "balances";
    }

    @Subscribe
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent event) {
        // Payload keys itemId, balance and amountAdded come straight from the event; a
        // JSONException is logged and the partial payload is still sent.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getCurrencyItemId());
            extraInfo.put("balance", event.getBalance());
            extraInfo.put("amountAdded", event.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_CURRENCY_BALANCE_CHANGED);
        }
        sendEvent(SYNC_EVENT_CURRENCY_BALANCE_CHANGED, extraInfo);
    }

    @Subscribe
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent event) {
        // Same keys as the currency handler, taken from the good's event.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getGoodItemId());
            extraInfo.put("balance", event.getBalance());
            extraInfo.put("amountAdded", event.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GOOD_BALANCE_CHANGED);
        }
        sendEvent(SYNC_EVENT_GOOD_BALANCE_CHANGED, extraInfo);
    }

    @Subscribe
    public void onGoodEquippedEvent(GoodEquippedEvent event) {
        // Equip and unequip payloads hold only itemId.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GOOD_EQUIPPED);
        }
        sendEvent(SYNC_EVENT_GOOD_EQUIPPED, extraInfo);
    }

    @Subscribe
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GOOD_UNEQUIPPED);
        }
        sendEvent(SYNC_EVENT_GOOD_UNEQUIPPED, extraInfo);
    }

    @Subscribe
    public void onGoodUpgradeEvent(GoodUpgradeEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getGoodItemId());
            String currentUpgradeId = event.getCurrentUpgrade();
            // TextUtils.isEmpty treats null and "" alike, so either becomes "none"; any other id
            // is passed through unchanged.
            extraInfo.put("currentUpgradeItemId", TextUtils.isEmpty(currentUpgradeId) ? "none" : currentUpgradeId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GOOD_UPGRADE);
        }
        sendEvent(SYNC_EVENT_GOOD_UPGRADE, extraInfo);
    }

    @Subscribe
    public void onMarketItemsRefreshFailed(MarketItemsRefreshFailedEvent event) {
        // Failure reopens the metadata gate just as success does, so a failed refresh does not
        // hold back metadata sync.
        if (mCheckRefreshMarketItems) {
            DralatecUtils.LogDebug(TAG, "Market Items refresh failed, ok to sync meta-data");
            changeReadyToMetaDataState(true);
        }
    }

    @Subscribe
    public void onMarketItemsRefreshFinished(MarketItemsRefreshFinishedEvent event) {
        if (mCheckRefreshMarketItems) {
            DralatecUtils.LogDebug(TAG, "Market Items refresh finished, ok to sync meta-data");
            changeReadyToMetaDataState(true);
        }
    }

    @Subscribe
    public void onMarketItemsRefreshStarted(MarketItemsRefreshStartedEvent event) {
        // Closes the metadata gate until the refresh finishes or fails.
        if (mCheckRefreshMarketItems) {
            DralatecUtils.LogDebug(TAG, "Market Items refresh started, making meta-data sync wait");
            changeReadyToMetaDataState(false);
        }
    }

    @Override
    public void onPostMetaDataSync() {
        // The flag is cleared before the refresh starts, so the events from this refresh no longer
        // change metadata readiness.
        mCheckRefreshMarketItems = false;
        DralatecStore.getInstance().refreshMarketItemsDetails();
    }

    @Subscribe
    public void onDralatecStoreInitialized(DralatecStoreInitializedEvent event) {
        // Unlike the LevelUp component, this handler does not open the metadata gate; that is left
        // to the market-refresh events.
        DralatecUtils.LogDebug(TAG, "Store Ready");
        onComponentReady();
    }

    @Override
    protected boolean privResetState(JSONObject state) {
        // Returns the inventory's own success flag for the balance reset.
        return StoreInventory.resetAllItemsBalances(HighwayUtils.hashFromJSON(state));
    }

    @Override
    protected boolean tryProcessMetaData(JSONObject serverMetaData, long serverLastUpdate) {
        try {
            // Previous stored value, kept to roll back if the server copy cannot be loaded.
            String currStoreInfoStr = KeyValueStorage.getValue("meta.storeinfo");
            KeyValueStorage.setValue("meta.storeinfo", serverMetaData.toString());

            // When loading fails, the previous string is written back and loaded again; the method
            // returns false whether or not that second load works, and the last-update key is left
            // unchanged.
            if (!StoreInfo.loadFromDB()) {
                DralatecUtils.LogError(TAG, "well that's weird, can't initialize from DB after metadata-economy sync. reverting !");
                KeyValueStorage.setValue("meta.storeinfo", currStoreInfoStr);
                if (!StoreInfo.loadFromDB()) {
                    DralatecUtils.LogError(TAG, "couldn't revert metadata-economy. ERROR!");
                } else {
                    DralatecUtils.LogDebug(TAG, "reverting metadata-economy succeeded! (not updating lastUpdate)");
                }
                return false;
            }

            DralatecUtils.LogDebug(TAG, "metadata-economy synced! updating lastUpdate");
            // Stored as a decimal string, and only after StoreInfo has loaded the new metadata.
            KeyValueStorage.setValue(keyMetaDataLastUpdate(), String.valueOf(serverLastUpdate));

            return true;

        } catch (Exception e) {
            // Any exception is logged with the component name and falls through to return false.
            DralatecUtils.LogError(TAG, "Unable to update meta data for: " + getComponentName() + " reason: " + e.getLocalizedMessage());
        }

        return false;
    }

}
