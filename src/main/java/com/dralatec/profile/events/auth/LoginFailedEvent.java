/*
 * Carries the provider whose login failed, in the public Provider field.
 */
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

public class LoginFailedEvent {
    public final IProvider.Provider Provider;

    public LoginFailedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
