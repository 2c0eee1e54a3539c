/*
 * Carries the int provider id of a friends-states query that started.
 */
package com.dralatec.query.events;

public class QueryFriendsStatesStartedEvent {
    public final int ProviderId;

    public QueryFriendsStatesStartedEvent(int providerId) {
        ProviderId = providerId;
    }
}
