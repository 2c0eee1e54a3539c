/*
 * Bus event naming the id of a reward that was given.
 */
package com.dralatec.events;

public class RewardGivenEvent {
    public final String RewardId;

    public RewardGivenEvent(String rewardId) {
        RewardId = rewardId;
    }
}
