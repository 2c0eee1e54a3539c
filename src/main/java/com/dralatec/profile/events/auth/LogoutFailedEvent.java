/*
 * Carries the provider whose logout failed, in the public Provider field.
 */
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

public class LogoutFailedEvent {
    public final IProvider.Provider Provider;

    public LogoutFailedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
