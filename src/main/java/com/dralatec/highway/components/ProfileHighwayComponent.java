/*
 * Forwards profile events from an Otto event bus to the highway channel. Each @Subscribe handler
 * maps one profile event type to a fixed short event name, builds a JSON args object from the
 * event's fields, and passes both to the inherited sendEvent. addExtraInfoToHWJSON adds the stored
 * profile id of each logged-in provider to a JSON object that the caller supplies. checkNeeded and
 * the two conversion flags decide whether the login-finished and user-rating events carry a
 * conversionStats entry; each entry is attached at most once per instance. A JSONException while
 * building args is logged, and the event is still sent with whatever keys were added before the
 * failure.
 */
package com.dralatec.highway.components;

import com.dralatec.DralatecUtils;
import com.dralatec.profile.data.UserProfileStorage;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.ProfileInitializedEvent;
import com.dralatec.profile.events.UserProfileUpdatedEvent;
import com.dralatec.profile.events.UserRatingEvent;
import com.dralatec.profile.events.auth.LoginCancelledEvent;
import com.dralatec.profile.events.auth.LoginFailedEvent;
import com.dralatec.profile.events.auth.LoginFinishedEvent;
import com.dralatec.profile.events.auth.LoginStartedEvent;
import com.dralatec.profile.events.auth.LogoutFailedEvent;
import com.dralatec.profile.events.auth.LogoutFinishedEvent;
import com.dralatec.profile.events.auth.LogoutStartedEvent;
import com.dralatec.profile.events.social.GetContactsFailedEvent;
import com.dralatec.profile.events.social.GetContactsFinishedEvent;
import com.dralatec.profile.events.social.GetContactsStartedEvent;
import com.dralatec.profile.events.social.SocialActionCancelledEvent;
import com.dralatec.profile.events.social.SocialActionFailedEvent;
import com.dralatec.profile.events.social.SocialActionFinishedEvent;
import com.dralatec.profile.events.social.SocialActionStartedEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHighwayComponent extends AbstractHighwayComponent {

    private static final String TAG = "DRALATEC/ProfileHighwayComponent";

    /**
     * These strings are the event names that sendEvent sends, so renaming one changes what the
     * receiving side sees rather than just the Java identifier.
     */
    private static final String EVENT_PROFILE_INITIALIZED               = "pr_init";

    private static final String EVENT_PROFILE_GET_CONTACTS_FAILED       = "pr_get_contacts_failed";
    private static final String EVENT_PROFILE_GET_CONTACTS_FINISHED     = "pr_get_contacts_finished";
    private static final String EVENT_PROFILE_GET_CONTACTS_STARTED      = "pr_get_contacts_started";

    private static final String EVENT_PROFILE_LOGIN_CANCELLED           = "pr_login_cancelled";
    private static final String EVENT_PROFILE_LOGIN_FAILED              = "pr_login_failed";
    private static final String EVENT_PROFILE_LOGIN_FINISHED            = "pr_login_finished";
    private static final String EVENT_PROFILE_LOGIN_STARTED             = "pr_login_started";

    private static final String EVENT_PROFILE_LOGOUT_FAILED             = "pr_logout_failed";
    private static final String EVENT_PROFILE_LOGOUT_FINISHED           = "pr_logout_finished";
    private static final String EVENT_PROFILE_LOGOUT_STARTED            = "pr_logout_started";

    private static final String EVENT_PROFILE_SOCIAL_ACTION_CANCELLED   = "pr_social_action_cancelled";
    private static final String EVENT_PROFILE_SOCIAL_ACTION_FAILED      = "pr_social_action_failed";
    private static final String EVENT_PROFILE_SOCIAL_ACTION_FINISHED    = "pr_social_action_finished";
    private static final String EVENT_PROFILE_SOCIAL_ACTION_STARTED     = "pr_social_action_started";

    private static final String EVENT_PROFILE_USER_PROFILE_UPDATED      = "pr_user_profile_updated";
    private static final String EVENT_PROFILE_USER_RATING                = "pr_user_rating";

    /**
     * Both flags start true and are only ever set to false, either by checkNeeded or by the first
     * event that attaches stats. Nothing resets them, so each kind of conversionStats goes out at
     * most once for the life of this object.
     */
    private boolean mNeedsConversionSocialStats = true;
    private boolean mNeedsConversionRatingStats = true;

    @Override
    public void addExtraInfoToHWJSON(JSONObject json) {
        try {
            JSONObject profiles = new JSONObject();
            for (IProvider.Provider provider : IProvider.Provider.values()) {
                UserProfile userProfile = UserProfileStorage.getUserProfile(provider);
                if (userProfile != null) {
                    profiles.put(provider.toString(), userProfile.getProfileId());
                }
            }
            // This put comes after the whole loop, so an exception thrown inside the loop skips it
            // and leaves json without a socialProfiles key.
            json.put("socialProfiles", profiles);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't add to extra info for Highway JSON.");
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to get Profile information needed for HW, was Profile initialized?");
        }
    }

    @Override
    public void checkNeeded(List<String> needed) {
        // Each conversion flag starts true and can only be cleared here, never set back to true.
        // If "conversion.social.state" is not in the session's needed list, login events won't
        // carry conversion stats for the rest of this component's life.
        if (!needed.contains("conversion.social.state")) {
            mNeedsConversionSocialStats = false;
        }
        if (!needed.contains("conversion.rating.state")) {
            mNeedsConversionRatingStats = false;
        }
    }


    @Subscribe
    public void onGetContactsFailedEvent(GetContactsFailedEvent ev) {
        // A new args object is built for each event. If the put fails, the exception is logged and
        // the event is still sent, possibly without the provider key. The same pattern repeats in
        // every handler below.
        JSONObject args = new JSONObject();
        try {
            // The provider is sent as getValue(), whereas addExtraInfoToHWJSON keys profiles by
            // toString().
            args.put("provider", ev.Provider.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_GET_CONTACTS_FAILED);
        }
        sendEvent(EVENT_PROFILE_GET_CONTACTS_FAILED, args);
    }


    @Subscribe
    public void onGetContactsFinishedEvent(GetContactsFinishedEvent ev) {
        JSONObject args = new JSONObject();
        try {
            args.put("provider", ev.Provider.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_GET_CONTACTS_FINISHED);
        }
        sendEvent(EVENT_PROFILE_GET_CONTACTS_FINISHED, args);
    }

    @Subscribe
    public void onGetContactsStartedEvent(GetContactsStartedEvent ev) {
        // The started event carries the same provider-only payload as the failed and finished
        // contact events.
        JSONObject args = new JSONObject();
        try {
            args.put("provider", ev.Provider.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_GET_CONTACTS_STARTED);
        }
        sendEvent(EVENT_PROFILE_GET_CONTACTS_STARTED, args);
    }

    @Subscribe
    public void onLoginCancelledEvent(LoginCancelledEvent ev) {
        JSONObject args = new JSONObject();
        try {
            args.put("provider", ev.Provider.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_LOGIN_CANCELLED);
        }
        sendEvent(EVENT_PROFILE_LOGIN_CANCELLED, args);
    }

    @Subscribe
    public void onLoginFailedEvent(LoginFailedEvent ev) {
        JSONObject args = new JSONObject();
        try {
            args.put("provider", ev.Provider.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_LOGIN_FAILED);
        }
        sendEvent(EVENT_PROFILE_LOGIN_FAILED, args);
    }

    @Subscribe
    public void onLoginFinishedEvent(LoginFinishedEvent ev) {
        // Keys are added in order. If the provider or profileId put throws, execution jumps to the
        // catch before the flag check, so the flag stays true and a later login can still carry
        // the stats.
        JSONObject args = new JSONObject();
        try {
            // The provider is read through getProvider() here, while the other handlers read the
            // public Provider field.
            args.put("provider", ev.getProvider().getValue());
            args.put("profileId", ev.UserProfile.getProfileId());
            if (mNeedsConversionSocialStats) {
                // The flag is cleared before generateConversionStats runs. If that put throws, the
                // stats are not retried on later logins, which keeps them to at most one attempt.
                mNeedsConversionSocialStats = false;
                args.put("conversionStats", generateConversionStats());
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_LOGIN_FINISHED);
        }
        sendEvent(EVENT_PROFILE_LOGIN_FINISHED, args);
    }

    @Subscribe
    public void onLoginStartedEvent(LoginStartedEvent ev) {
        JSONObject args = new JSONObject();
        try {
            args.put("provider", ev.Provider.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_LOGIN_STARTED);
        }
        sendEvent(EVENT_PROFILE_LOGIN_STARTED, args);
    }

    @Subscribe
    public void onLogoutFailedEvent(LogoutFailedEvent ev) {
        JSONObject args = new JSONObject();
        try {
            args.put("provider", ev.Provider.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_LOGOUT_FAILED);
        }
        sendEvent(EVENT_PROFILE_LOGOUT_FAILED, args);
    }

    @Subscribe
    public void onLogoutFinishedEvent(LogoutFinishedEvent ev) {
        JSONObject args = new JSONObject();
        try {
            args.put("provider", ev.Provider.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_LOGOUT_FINISHED);
        }
        sendEvent(EVENT_PROFILE_LOGOUT_FINISHED, args);
    }

    @Subscribe
    public void onLogoutStartedEvent(LogoutStartedEvent ev) {
        JSONObject args = new JSONObject();
        try {
            args.put("provider", ev.Provider.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_LOGOUT_STARTED);
        }
        sendEvent(EVENT_PROFILE_LOGOUT_STARTED, args);
    }

    @Subscribe
    public void onProfileInitializedEvent(ProfileInitializedEvent ev) {
        // This event has no fields to report, so it is sent with an empty object and needs no JSON
        // error handling.
        JSONObject args = new JSONObject();
        sendEvent(EVENT_PROFILE_INITIALIZED, args);
    }

    @Subscribe
    public void onSocialActionCancelledEvent(SocialActionCancelledEvent ev) {
        JSONObject args = new JSONObject();
        // If the provider put throws, actionType is never added, so a failure leaves args with
        // neither key rather than with only one.
        try {
            args.put("provider", ev.Provider.getValue());
            args.put("actionType", ev.SocialActionType.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_SOCIAL_ACTION_CANCELLED);
        }
        sendEvent(EVENT_PROFILE_SOCIAL_ACTION_CANCELLED, args);
    }

    @Subscribe
    public void onSocialActionFailedEvent(SocialActionFailedEvent ev) {
        JSONObject args = new JSONObject();
        try {
            args.put("provider", ev.Provider.getValue());
            args.put("actionType", ev.SocialActionType.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_SOCIAL_ACTION_FAILED);
        }
        sendEvent(EVENT_PROFILE_SOCIAL_ACTION_FAILED, args);
    }

    @Subscribe
    public void onSocialActionFinishedEvent(SocialActionFinishedEvent ev) {
        // All four social-action handlers send the same provider and actionType pair and differ
        // only in the event name.
        JSONObject args = new JSONObject();
        try {
            args.put("provider", ev.Provider.getValue());
            args.put("actionType", ev.SocialActionType.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_SOCIAL_ACTION_FINISHED);
        }
        sendEvent(EVENT_PROFILE_SOCIAL_ACTION_FINISHED, args);
    }

    @Subscribe
    public void onSocialActionStartedEvent(SocialActionStartedEvent ev) {
        JSONObject args = new JSONObject();
        try {
            args.put("provider", ev.Provider.getValue());
            args.put("actionType", ev.SocialActionType.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_SOCIAL_ACTION_STARTED);
        }
        sendEvent(EVENT_PROFILE_SOCIAL_ACTION_STARTED, args);
    }

    @Subscribe
    public void onUserProfileUpdatedEvent(UserProfileUpdatedEvent ev) {
        JSONObject args = new JSONObject();
        try {
            // The provider comes from the updated profile itself, not from a field on the event,
            // so it always matches the profileId sent next to it.
            args.put("provider", ev.UserProfile.getProvider().getValue());
            args.put("profileId", ev.UserProfile.getProfileId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_USER_PROFILE_UPDATED);
        }
        sendEvent(EVENT_PROFILE_USER_PROFILE_UPDATED, args);
    }

    @Subscribe
    public void onUserRatingEvent(UserRatingEvent ev) {
        JSONObject args = new JSONObject();
        try {
            // Only the first rating event after construction, and only if checkNeeded did not
            // clear the flag, carries conversionStats. Every later rating event is sent with an
            // empty args object.
            if (mNeedsConversionRatingStats) {
                // As in the login handler, the flag is cleared before the stats are generated, so
                // a JSONException still counts as the single attempt.
                mNeedsConversionRatingStats = false;
                args.put("conversionStats", generateConversionStats());
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_PROFILE_USER_RATING);
        }
        sendEvent(EVENT_PROFILE_USER_RATING, args);
    }

}
