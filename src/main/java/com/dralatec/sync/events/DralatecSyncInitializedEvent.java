/*
 * Empty marker event; its type alone signals that sync initialized.
 */
package com.dralatec.sync.events;

public class DralatecSyncInitializedEvent {
}
