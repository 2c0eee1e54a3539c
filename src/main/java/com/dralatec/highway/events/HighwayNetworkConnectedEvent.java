/*
 * Bus event without data, marking that Highway's network connection came up.
 */
package com.dralatec.highway.events;

public class HighwayNetworkConnectedEvent {
}
