/*
 * Carries the provider for which fetching contacts started, in the public Provider field.
 */
package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;

public class GetContactsStartedEvent {
    public final IProvider.Provider Provider;

    public GetContactsStartedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
