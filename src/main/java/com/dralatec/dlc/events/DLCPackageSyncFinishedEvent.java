/*
 * Bus event for a DLC package sync that finished, naming its package.
 */
package com.dralatec.dlc.events;

public class DLCPackageSyncFinishedEvent extends BaseDLCPackageSyncEvent {
    public DLCPackageSyncFinishedEvent(String packageId) {
        super(packageId);
    }
}
