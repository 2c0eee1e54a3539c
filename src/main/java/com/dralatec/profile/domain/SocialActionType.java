package com.dralatec.profile.domain;

/**
 * The social actions that the profile module performs on a provider.
 */
public enum SocialActionType {
    /**
     * Each action's number is given explicitly, so it doesn't follow the declaration order.
     */
    UPDATE_STATUS(0),
    UPDATE_STORY(1),
    UPLOAD_IMAGE(2),
    GET_CONTACTS(3),
    GET_FEED(4);

    private final int mValue;

    SocialActionType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
