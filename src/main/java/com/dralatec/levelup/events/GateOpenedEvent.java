/*
 * Carries the id of a gate that opened, in the public GateId field.
 */
package com.dralatec.levelup.events;

public class GateOpenedEvent {
    public final String GateId;

    public GateOpenedEvent(String gateId) {
        GateId = gateId;
    }
}
