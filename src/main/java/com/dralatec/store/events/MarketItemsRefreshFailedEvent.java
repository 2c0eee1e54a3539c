/*
 * Carries the error message of a failed market items refresh.
 */
package com.dralatec.store.events;

public class MarketItemsRefreshFailedEvent {
    public final String ErrorMessage;

    public MarketItemsRefreshFailedEvent(String errorMessage) {
        ErrorMessage = errorMessage;
    }
}
