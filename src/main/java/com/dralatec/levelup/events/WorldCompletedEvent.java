/*
 * Carries the id of a completed world, in WorldId.
 */
package com.dralatec.levelup.events;

public class WorldCompletedEvent {
    public final String WorldId;

    public WorldCompletedEvent(String worldId) {
        WorldId = worldId;
    }
}
