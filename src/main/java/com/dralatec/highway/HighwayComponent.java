package com.dralatec.highway;

import java.util.List;

import org.json.JSONObject;

/**
 * A part of the SDK that reports its module's events to Highway and may supply meta-data or
 * extra connect info.
 */
public interface HighwayComponent {

    boolean shouldPreventEvents();

    void checkNeeded(List<String> needed);

    /**
     * Adds the component's own entries to the JSON sent when connecting.
     */
    void addExtraInfoToHWJSON(JSONObject hwJson);

    void onStart();

    void shutdown();

    boolean trySendNeededMeta();
}
