/*
 * Carries the id of an unequipped good, read through getGoodItemId.
 */
package com.dralatec.store.events;

public class GoodUnEquippedEvent {
    private final String mGoodItemId;

    public GoodUnEquippedEvent(String goodItemId) {
        mGoodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }
}
