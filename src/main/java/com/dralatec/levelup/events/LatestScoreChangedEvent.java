/*
 * Carries the id of the score whose latest value changed.
 */
package com.dralatec.levelup.events;

public class LatestScoreChangedEvent {
    public final String ScoreId;

    public LatestScoreChangedEvent(String scoreId) {
        ScoreId = scoreId;
    }
}
