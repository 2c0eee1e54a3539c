/*
 * Carries the provider for which fetching contacts failed, in the public Provider field.
 */
package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;

public class GetContactsFailedEvent {
    public final IProvider.Provider Provider;

    public GetContactsFailedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
