/*
 * Carries the id of a world that was assigned a reward.
 */
package com.dralatec.levelup.events;

public class WorldAssignedRewardEvent {
    public final String WorldId;

    public WorldAssignedRewardEvent(String worldId) {
        WorldId = worldId;
    }
}
