/*
 * Carries a good's id, its balance after the change and the amount added. All three are final and
 * read through getters.
 */
package com.dralatec.store.events;

public class GoodBalanceChangedEvent {
    private final String mGoodItemId;
    private final int mBalance;
    private final int mAmountAdded;

    public GoodBalanceChangedEvent(String goodItemId, int balance, int amountAdded) {
        mGoodItemId = goodItemId;
        mBalance = balance;
        mAmountAdded = amountAdded;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }

    public int getBalance() {
        return mBalance;
    }

    public int getAmountAdded() {
        return mAmountAdded;
    }
}
