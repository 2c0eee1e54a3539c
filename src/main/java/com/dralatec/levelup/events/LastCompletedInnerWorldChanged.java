/*
 * Carries a world's id and the id of the inner world within it that was last completed.
 */
package com.dralatec.levelup.events;

public class LastCompletedInnerWorldChanged {
    public final String WorldId;
    public final String InnerWorldId;

    public LastCompletedInnerWorldChanged(String worldId, String innerWorldId) {
        WorldId = worldId;
        InnerWorldId = innerWorldId;
    }
}
