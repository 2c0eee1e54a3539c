/*
 * Kinds of meta-data sync failure, each paired with a fixed int returned by getValue.
 */
package com.dralatec.sync;

public enum MetaDataSyncErrorCode {
    GENERAL_ERROR(0),
    SERVER_ERROR(1),
    UPDATE_MODEL_ERROR(2);

    private final int mValue;

    MetaDataSyncErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
