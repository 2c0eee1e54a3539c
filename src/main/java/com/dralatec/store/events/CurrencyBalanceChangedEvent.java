/*
 * Carries a currency's id, its balance after the change and the amount added. All three are final
 * and read through getters.
 */
package com.dralatec.store.events;

public class CurrencyBalanceChangedEvent {
    private final String mCurrencyItemId;
    private final int mBalance;
    private final int mAmountAdded;

    public CurrencyBalanceChangedEvent(String currencyItemId, int balance, int amountAdded) {
        mCurrencyItemId = currencyItemId;
        mBalance = balance;
        mAmountAdded = amountAdded;
    }

    public String getCurrencyItemId() {
        return mCurrencyItemId;
    }

    public int getBalance() {
        return mBalance;
    }

    public int getAmountAdded() {
        return mAmountAdded;
    }
}
