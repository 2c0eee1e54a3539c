/*
 * Carries the provider and the kind of social action that finished. Both are final public fields
 * named after their types.
 */
package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.SocialActionType;

public class SocialActionFinishedEvent {
    public final IProvider.Provider Provider;
    public final SocialActionType SocialActionType;

    public SocialActionFinishedEvent(IProvider.Provider provider, SocialActionType socialActionType) {
        Provider = provider;
        SocialActionType = socialActionType;
    }
}
