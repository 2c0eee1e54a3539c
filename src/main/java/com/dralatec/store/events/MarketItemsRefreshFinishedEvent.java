/*
 * Empty marker event; its type alone marks a finished market refresh.
 */
package com.dralatec.store.events;

public class MarketItemsRefreshFinishedEvent {
}
