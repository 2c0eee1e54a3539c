/*
 * Carries the provider whose login was cancelled, in the public Provider field.
 */
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

public class LoginCancelledEvent {
    public final IProvider.Provider Provider;

    public LoginCancelledEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
