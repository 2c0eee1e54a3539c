/*
 * Carries the provider whose logout started, in the public Provider field.
 */
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

public class LogoutStartedEvent {
    public final IProvider.Provider Provider;

    public LogoutStartedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
