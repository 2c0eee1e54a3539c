/*
 * Empty marker event; its type alone signals that the profile module initialized.
 */
package com.dralatec.profile.events;

public class ProfileInitializedEvent {
}
