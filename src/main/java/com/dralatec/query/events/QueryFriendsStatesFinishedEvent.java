/*
 * Carries the int provider id and the friends' states a finished query returned. The list
 * reference is stored as given, not copied.
 */
package com.dralatec.query.events;

import com.dralatec.query.FriendState;
import java.util.List;

public class QueryFriendsStatesFinishedEvent {
    public final int ProviderId;
    public final List<FriendState> FriendsStates;

    public QueryFriendsStatesFinishedEvent(int providerId, List<FriendState> friendsStates) {
        ProviderId = providerId;
        FriendsStates = friendsStates;
    }
}
