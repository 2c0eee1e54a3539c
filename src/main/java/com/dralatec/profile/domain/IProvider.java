package com.dralatec.profile.domain;

/**
 * A social provider that the profile module signs in with.
 */
public interface IProvider {

    /**
     * Each provider's number comes from getValue and stays fixed whatever the declaration order.
     */
    enum Provider {
        FACEBOOK(0),
        GOOGLE(1);

        private final int mValue;

        Provider(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
