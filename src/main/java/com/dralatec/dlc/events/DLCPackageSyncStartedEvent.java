/*
 * Bus event for a DLC package sync that started, naming its package.
 */
package com.dralatec.dlc.events;

public class DLCPackageSyncStartedEvent extends BaseDLCPackageSyncEvent {
    public DLCPackageSyncStartedEvent(String packageId) {
        super(packageId);
    }
}
