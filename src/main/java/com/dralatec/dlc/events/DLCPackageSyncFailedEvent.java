/*
 * Bus event for a DLC package sync that failed, carrying the package id, one DLCSyncErrorCodes
 * value and a message text.
 */
package com.dralatec.dlc.events;

import com.dralatec.dlc.DLCSyncErrorCodes;

public class DLCPackageSyncFailedEvent extends BaseDLCPackageSyncEvent {
    public final DLCSyncErrorCodes ErrorCode;
    public final String ErrorMessage;

    public DLCPackageSyncFailedEvent(String packageId, DLCSyncErrorCodes errorCode, String errorMessage) {
        super(packageId);
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
