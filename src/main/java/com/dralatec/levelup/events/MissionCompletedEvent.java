/*
 * Carries the id of a completed mission, in MissionId.
 */
package com.dralatec.levelup.events;

public class MissionCompletedEvent {
    public final String MissionId;

    public MissionCompletedEvent(String missionId) {
        MissionId = missionId;
    }
}
