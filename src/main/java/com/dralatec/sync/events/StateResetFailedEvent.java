/*
 * Carries the error code and message of a failed state reset, as final public fields.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

public class StateResetFailedEvent {
    public final StateSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    public StateResetFailedEvent(StateSyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
