/*
 * Carries the id of the mission whose completion was revoked.
 */
package com.dralatec.levelup.events;

public class MissionCompletionRevokedEvent {
    public final String MissionId;

    public MissionCompletionRevokedEvent(String missionId) {
        MissionId = missionId;
    }
}
