/*
 * Carries the id of a level that started, in LevelId.
 */
package com.dralatec.levelup.events;

public class LevelStartedEvent {
    public final String LevelId;

    public LevelStartedEvent(String levelId) {
        LevelId = levelId;
    }
}
