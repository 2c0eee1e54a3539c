/*
 * Carries the provider for which fetching contacts finished, in the public Provider field.
 */
package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;

public class GetContactsFinishedEvent {
    public final IProvider.Provider Provider;

    public GetContactsFinishedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
