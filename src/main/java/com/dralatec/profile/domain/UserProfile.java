/*
 * Holds a social provider and the player's profile id on it. Both fields are final, are set once
 * by the constructor and are only read after that.
 */
package com.dralatec.profile.domain;

/**
 * A player's profile on a social provider.
 */
public class UserProfile {

    private final IProvider.Provider mProvider;
    private final String mProfileId;

    public UserProfile(IProvider.Provider provider, String profileId) {
        mProvider = provider;
        mProfileId = profileId;
    }

    public IProvider.Provider getProvider() {
        return mProvider;
    }

    public String getProfileId() {
        return mProfileId;
    }
}
