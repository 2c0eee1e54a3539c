/*
 * Base of the DLC package sync events; holds the id of the package concerned.
 */
package com.dralatec.dlc.events;

public class BaseDLCPackageSyncEvent {
    public final String PackageId;

    public BaseDLCPackageSyncEvent(String packageId) {
        PackageId = packageId;
    }
}
