/*
 * Bus event without data, marking that Highway's network connection went down.
 */
package com.dralatec.highway.events;

public class HighwayNetworkDisconnectedEvent {
}
