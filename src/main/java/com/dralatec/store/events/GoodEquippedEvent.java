/*
 * Carries the id of an equipped good, read through getGoodItemId.
 */
package com.dralatec.store.events;

public class GoodEquippedEvent {
    private final String mGoodItemId;

    public GoodEquippedEvent(String goodItemId) {
        mGoodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }
}
