/*
 * Carries the provider whose login started, in the public Provider field.
 */
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

public class LoginStartedEvent {
    public final IProvider.Provider Provider;

    public LoginStartedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
