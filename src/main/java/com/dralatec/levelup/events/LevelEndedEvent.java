/*
 * Carries the id of a level that ended, in LevelId.
 */
package com.dralatec.levelup.events;

public class LevelEndedEvent {
    public final String LevelId;

    public LevelEndedEvent(String levelId) {
        LevelId = levelId;
    }
}
