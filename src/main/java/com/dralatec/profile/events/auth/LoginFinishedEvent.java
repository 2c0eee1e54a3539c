/*
 * Carries the profile that a finished login produced. getProvider reads the provider from that
 * profile, so it throws if the profile is null.
 */
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;

public class LoginFinishedEvent {
    public final UserProfile UserProfile;

    public LoginFinishedEvent(UserProfile userProfile) {
        UserProfile = userProfile;
    }

    public IProvider.Provider getProvider() {
        return UserProfile.getProvider();
    }
}
