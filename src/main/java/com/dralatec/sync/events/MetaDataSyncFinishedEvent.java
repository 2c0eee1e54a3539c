/*
 * Carries the list of components that a finished meta-data sync reports as changed.
 */
package com.dralatec.sync.events;

import java.util.List;

public class MetaDataSyncFinishedEvent {
    public final List<String> ChangedComponents;

    public MetaDataSyncFinishedEvent(List<String> changedComponents) {
        ChangedComponents = changedComponents;
    }
}
