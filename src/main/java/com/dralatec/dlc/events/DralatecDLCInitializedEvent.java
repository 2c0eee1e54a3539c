/*
 * Bus event without data, marking that the DLC module has initialized.
 */
package com.dralatec.dlc.events;

public class DralatecDLCInitializedEvent {
}
