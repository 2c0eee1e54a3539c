/*
 * Carries the error code and message of a failed meta-data sync, as final public fields.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.MetaDataSyncErrorCode;

public class MetaDataSyncFailedEvent {
    public final MetaDataSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    public MetaDataSyncFailedEvent(MetaDataSyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
