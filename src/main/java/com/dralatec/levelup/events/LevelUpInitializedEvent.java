/*
 * Empty marker event; its type alone signals that LevelUp initialized.
 */
package com.dralatec.levelup.events;

public class LevelUpInitializedEvent {
}
