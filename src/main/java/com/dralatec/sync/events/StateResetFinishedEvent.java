/*
 * Empty marker event; its type alone marks a finished state reset.
 */
package com.dralatec.sync.events;

public class StateResetFinishedEvent {
}
