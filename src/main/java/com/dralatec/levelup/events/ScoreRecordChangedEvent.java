/*
 * Carries the id of the score whose record changed.
 */
package com.dralatec.levelup.events;

public class ScoreRecordChangedEvent {
    public final String ScoreId;

    public ScoreRecordChangedEvent(String scoreId) {
        ScoreId = scoreId;
    }
}
