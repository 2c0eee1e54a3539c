/*
 * Listens on the event bus for six store events and turns each one into a Highway event, with a
 * short "st_" name and a JSON object of extra info, through the inherited sendEvent. Balance
 * events carry itemId, balance and amountAdded. Equip and unequip events carry only itemId,
 * upgrades carry itemId and currentUpgradeItemId, and initialization sends an empty object. The
 * handlers run only while an instance is registered on the bus. If building the extra info throws,
 * the error is logged and the event is still sent with whatever keys were put before the failure.
 */
package com.dralatec.highway.components;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards the store's initialization, balance, equip and upgrade events to Highway.
 */
public class StoreHighwayComponent extends AbstractHighwayComponent {

    private static final String TAG = "DRALATEC/StoreHighwayComponent";

    private static final String EVENT_STORE_INITIALIZED = "st_init";
    private static final String EVENT_CURRENCY_BALANCE_CHANGED = "st_c_balance_changed";
    private static final String EVENT_GOOD_BALANCE_CHANGED = "st_g_balance_changed";
    private static final String EVENT_GOOD_EQUIPPED = "st_g_equipped";
    private static final String EVENT_GOOD_UNEQUIPPED = "st_g_unequipped";
    private static final String EVENT_GOOD_UPGRADE = "st_g_upgrade";

    @Subscribe
    public void onDralatecStoreInitializedEvent(DralatecStoreInitializedEvent event) {
        // An empty object rather than null, so sendEvent always gets extra info.
        sendEvent(EVENT_STORE_INITIALIZED, new JSONObject());
    }

    @Subscribe
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent event) {
        sendBalanceEvent(EVENT_CURRENCY_BALANCE_CHANGED, event.getCurrencyItemId(),
                event.getBalance(), event.getAmountAdded());
    }

    @Subscribe
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent event) {
        sendBalanceEvent(EVENT_GOOD_BALANCE_CHANGED, event.getGoodItemId(),
                event.getBalance(), event.getAmountAdded());
    }

    @Subscribe
    public void onGoodEquippedEvent(GoodEquippedEvent event) {
        sendItemEvent(EVENT_GOOD_EQUIPPED, event.getGoodItemId());
    }

    @Subscribe
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent event) {
        sendItemEvent(EVENT_GOOD_UNEQUIPPED, event.getGoodItemId());
    }

    @Subscribe
    public void onGoodUpgradeEvent(GoodUpgradeEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getGoodItemId());
            String currentUpgradeId = event.getCurrentUpgrade();
            // An empty or null current upgrade is sent as "none", so Highway always gets a string;
            // an upgrade id such as "u2" is sent as it is.
            extraInfo.put("currentUpgradeItemId", TextUtils.isEmpty(currentUpgradeId) ? "none" : currentUpgradeId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_UPGRADE);
        }
        // Reached even when building the info failed, since the catch only logs.
        sendEvent(EVENT_GOOD_UPGRADE, extraInfo);
    }

    /**
     * Shared by the currency and good balance handlers so both send the same three keys, with the
     * event's numbers passed through unchanged.
     */
    private void sendBalanceEvent(String eventName, String itemId, int balance, int amountAdded) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", itemId);
            extraInfo.put("balance", balance);
            extraInfo.put("amountAdded", amountAdded);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + eventName);
        }
        sendEvent(eventName, extraInfo);
    }

    /**
     * Used by the equip and unequip handlers, whose events only name the good.
     */
    private void sendItemEvent(String eventName, String itemId) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", itemId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + eventName);
        }
        sendEvent(eventName, extraInfo);
    }
}
