/*
 * Bus event without data that DralatecApp.ForegroundService posts when the last started activity
 * stops.
 */
package com.dralatec.events;

public class AppToBackgroundEvent {
}
