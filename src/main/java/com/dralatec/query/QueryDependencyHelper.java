/*
 * Checks a numeric provider id against the value of each IProvider.Provider constant, and returns
 * true on the first match. DralatecQuery uses it to reject unknown ids.
 */
package com.dralatec.query;

import com.dralatec.profile.domain.IProvider;

public class QueryDependencyHelper {

    public boolean isProviderIdValid(int providerId) {
        boolean result = false;

        for (IProvider.Provider provider : IProvider.Provider.values()) {
            if (provider.getValue() == providerId) {
                result = true;
                break;
            }
        }
        return result;
    }
}
