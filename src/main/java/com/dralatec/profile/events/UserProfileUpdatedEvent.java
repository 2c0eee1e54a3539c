/*
 * Carries the updated UserProfile, in a public field named after its type.
 */
package com.dralatec.profile.events;

import com.dralatec.profile.domain.UserProfile;

public class UserProfileUpdatedEvent {
    public final UserProfile UserProfile;

    public UserProfileUpdatedEvent(UserProfile userProfile) {
        UserProfile = userProfile;
    }
}
