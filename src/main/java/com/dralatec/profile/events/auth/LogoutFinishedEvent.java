/*
 * Carries the provider whose logout finished, in the public Provider field.
 */
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

public class LogoutFinishedEvent {
    public final IProvider.Provider Provider;

    public LogoutFinishedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
