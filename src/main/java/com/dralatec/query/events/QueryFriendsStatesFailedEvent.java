/*
 * Carries the int provider id and the error message of a failed friends-states query.
 */
package com.dralatec.query.events;

public class QueryFriendsStatesFailedEvent {
    public final int ProviderId;
    public final String ErrorMessage;

    public QueryFriendsStatesFailedEvent(int providerId, String errorMessage) {
        ProviderId = providerId;
        ErrorMessage = errorMessage;
    }
}
