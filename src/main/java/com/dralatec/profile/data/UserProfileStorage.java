package com.dralatec.profile.data;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profiles stored by the profile module: per provider, an object with its "profileId" under
 * "dralatec.profile.userprofile." + the provider's name.
 */
public class UserProfileStorage {

    public static final String KEY_PREFIX = "dralatec.profile.userprofile.";

    /**
     * @return the provider's stored profile, or null when none is stored
     */
    public static UserProfile getUserProfile(IProvider.Provider provider) {
        // The key uses the enum constant's name, for example
        // "dralatec.profile.userprofile.GOOGLE". The provider must not be null.
        String value = KeyValueStorage.getValue(KEY_PREFIX + provider.toString());
        if (value == null) {
            return null;
        }
        try {
            // A stored value that isn't a JSON object, or that lacks a string "profileId", counts
            // as no profile.
            return new UserProfile(provider, new JSONObject(value).getString("profileId"));
        } catch (JSONException e) {
            return null;
        }
    }
}
