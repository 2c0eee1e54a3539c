/*
 * Carries two lists from a finished state sync: the components that changed and the components
 * that failed.
 */
package com.dralatec.sync.events;

import java.util.List;

public class StateSyncFinishedEvent {
    public final List<String> ChangedComponents;
    public final List<String> FailedComponents;

    public StateSyncFinishedEvent(List<String> changedComponents, List<String> failedComponents) {
        ChangedComponents = changedComponents;
        FailedComponents = failedComponents;
    }
}
