/*
 * Bus event without data that DralatecApp.ForegroundService posts when the first activity starts.
 */
package com.dralatec.events;

public class AppToForegroundEvent {
}
