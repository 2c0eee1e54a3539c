/*
 * Carries the error code and message of a failed state sync, as final public fields.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

public class StateSyncFailedEvent {
    public final StateSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    public StateSyncFailedEvent(StateSyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
