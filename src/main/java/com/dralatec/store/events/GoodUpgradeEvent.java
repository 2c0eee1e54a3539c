/*
 * Carries a good's id and its current upgrade. Both are final and read through getters.
 */
package com.dralatec.store.events;

public class GoodUpgradeEvent {
    private final String mGoodItemId;
    private final String mCurrentUpgrade;

    public GoodUpgradeEvent(String goodItemId, String currentUpgrade) {
        mGoodItemId = goodItemId;
        mCurrentUpgrade = currentUpgrade;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }

    public String getCurrentUpgrade() {
        return mCurrentUpgrade;
    }
}
