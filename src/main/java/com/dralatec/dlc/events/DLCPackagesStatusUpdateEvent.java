/*
 * Bus event with a DLC status check's result: whether anything changed, the package ids to update
 * and those deleted, with both lists kept as given.
 */
package com.dralatec.dlc.events;

import java.util.List;

public class DLCPackagesStatusUpdateEvent {
    public final boolean HasChanges;
    public final List<String> PackagesToUpdate;
    public final List<String> PackagesDeleted;

    public DLCPackagesStatusUpdateEvent(boolean hasChanges, List<String> packagesToUpdate, List<String> packagesDeleted) {
        HasChanges = hasChanges;
        PackagesToUpdate = packagesToUpdate;
        PackagesDeleted = packagesDeleted;
    }
}
