/*
 * Carries the provider and the kind of social action that failed. Both are final public fields
 * named after their types.
 */
package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.SocialActionType;

public class SocialActionFailedEvent {
    public final IProvider.Provider Provider;
    public final SocialActionType SocialActionType;

    public SocialActionFailedEvent(IProvider.Provider provider, SocialActionType socialActionType) {
        Provider = provider;
        SocialActionType = socialActionType;
    }
}
