package com.dralatec.store;

import com.dralatec.BusProvider;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;

/**
 * The store module's entry class.
 *
 * Stand-in for billing: market item details come from the app store's billing service, which
 * this build does not hold, so a refresh always ends in MarketItemsRefreshFailedEvent.
 */
public class DralatecStore {

    private static DralatecStore sInstance = null;

    /**
     * Synchronized, so two threads calling this at once still get one instance.
     */
    public static synchronized DralatecStore getInstance() {
        if (sInstance == null) {
            sInstance = new DralatecStore();
        }
        return sInstance;
    }

    public void refreshMarketItemsDetails() {
        // Started is posted before Failed, so listeners always see the refresh begin before it
        // ends. Finished is never posted.
        BusProvider.getInstance().post(new MarketItemsRefreshStartedEvent());
        BusProvider.getInstance().post(new MarketItemsRefreshFailedEvent(
                "No billing service in this build: market items can't be refreshed"));
    }
}
