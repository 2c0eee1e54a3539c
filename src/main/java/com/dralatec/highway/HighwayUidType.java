package com.dralatec.highway;

/**
 * Whether Highway's uid belongs to the device only or to a social profile.
 */
public enum HighwayUidType {
    DEVICE_ONLY(0),
    SOCIAL(1);

    private final int mValue;

    HighwayUidType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Overloads Enum.valueOf(String) with a lookup by number; an unknown number throws instead of
     * returning null.
     */
    public static HighwayUidType valueOf(int value) {
        for (HighwayUidType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown Highway uid type: " + value);
    }
}
