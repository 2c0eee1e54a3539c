package com.dralatec.query;

import com.dralatec.DralatecUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A friend's state as returned by the server: profile ID, last completed world per game, and best
 * record per game.
 */
public class FriendState {

    private static final String TAG = "DRALATEC FriendState";

    /**
     * Constructor. Initializes the user's state.
     *
     * @param jsonObject a JSON object representation of the user's state.
     */
    public FriendState(JSONObject jsonObject) {

        // A missing profileId becomes an empty string, not null.
        ProfileId = jsonObject.optString("profileId");

        JSONObject obj = jsonObject.optJSONObject("lastCompletedWorlds");
        // A missing or non-object "lastCompletedWorlds" leaves the map empty.
        if (obj != null) {
            Iterator<String> iterator = obj.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                // A non-string value is converted to its string form; a null value becomes an
                // empty string.
                String worldId = obj.optString(key);

                LastCompletedWorlds.put(key, worldId);
            }
        }

        obj = jsonObject.optJSONObject("records");
        if (obj != null) {
            Iterator<String> iterator = obj.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                // A value that is not a number is stored as 0 rather than skipped.
                Double recordScore = obj.optDouble(key, 0);

                Records.put(key, recordScore);
            }
        }
    }

    /**
     * The user's profile ID.
     *
     * @return the user's profile ID
     */
    public String ProfileId;

    /**
     * The last completed worlds per game. Maps gameId(string) to worldId(string).
     *
     * @return the last completed worlds.
     */
    public Map<String, String> LastCompletedWorlds = new HashMap<String, String>();

    /**
     * The best records per game. Maps gameId(string) to record(Double).
     * @return the best records per game.
     */
    public Map<String, Double> Records = new HashMap<String, Double>();


    /**
     * Returns a JSON representation of the user's state in this class.
     *
     * @return JSON representation of the user's state.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            // A null ProfileId removes the key, so the field is omitted from the output.
            obj.put("profileId", ProfileId);

            JSONObject lastWorldsObj = new JSONObject(LastCompletedWorlds);
            obj.put("lastCompletedWorlds", lastWorldsObj);

            JSONObject recordsObj = new JSONObject(Records);
            obj.put("records", recordsObj);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unable to generate JSON from user's state: " + e.getLocalizedMessage());
            // Callers get null instead of a partial object when building fails.
            obj = null;
        }

        return obj;
    }
}
