/*
 * A lazily created singleton that asks the server for friends' states on a social provider and
 * reports progress as bus events. Construction checks that the profile component is present and
 * disables Query if it is not. A 403 reply later disables it as well, and nothing clears the flag
 * once it is set. queryFriendsStates validates the provider id, posts a started event, and then
 * sends the request on a new thread through HighwayUtils.postCustomServicesRequest. Its callbacks
 * either post a failed event or parse the reply into FriendState objects and post a finished
 * event.
 */
package com.dralatec.query;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.query.events.QueryFriendsStatesFailedEvent;
import com.dralatec.query.events.QueryFriendsStatesFinishedEvent;
import com.dralatec.query.events.QueryFriendsStatesStartedEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DralatecQuery {

    private static final String TAG = "DRALATEC DralatecQuery";

    private static final String QUERY_REL_URL = "query";
    /**
     * A relative path handed to postCustomServicesRequest, which resolves to "query/friendsState".
     */
    private static final String FRIENDS_STATE_URL = QUERY_REL_URL + "/friendsState";

    /**
     * Stays null when dependencies are missing. queryFriendsStates dereferences it only after
     * isReady, and isReady is false in that case because shutdown has already run.
     */
    private QueryDependencyHelper mQueryDependencyHelper = null;
    private volatile boolean mIsDisabled = false;
    private static DralatecQuery sInstance = null;

    public DralatecQuery() {
        DralatecUtils.LogDebug(TAG, "Dralatec Query is initializing...");

        if (!checkDependencies()) {
            shutdown();
        }
    }

    /**
     * Only the profile component is checked. On success, the helper used for provider validation
     * is created here.
     */
    private boolean checkDependencies() {
        boolean wellConfigured = true;

        DralatecUtils.LogDebug(TAG, "Checking Query dependencies...");
        if (!HighwayUtils.isProfileComponentAvailable()) {
            DralatecUtils.LogError(TAG, "Unable to find all dependencies for Query," +
                    " Query will be disabled!");
            wellConfigured = false;
        } else {
            DralatecUtils.LogDebug(TAG, "All dependencies have been located, Query will be " +
                    "initialized");
            mQueryDependencyHelper = new QueryDependencyHelper();
        }

        return wellConfigured;
    }

    private void fireQueryFriendsStatesFailed(int providerId, String message) {
        DralatecUtils.LogDebug(TAG, "Query friends states failed for " + providerId + ": " +
                message);
        BusProvider.getInstance().post(new QueryFriendsStatesFailedEvent(providerId, message));
    }

    /**
     * An entry that fails to parse is logged and skipped, so the event can carry fewer states than
     * the server sent. A missing "friendsStates" array (null) yields an empty list.
     */
    private void fireQueryFriendsStatesFinished(int providerId, JSONArray friendsStatesJson) {

        DralatecUtils.LogDebug(TAG, "Query friends states finished for " + providerId);

        List<FriendState> friendsStates = new ArrayList<FriendState>();
        for (int i=0; friendsStatesJson != null && i<friendsStatesJson.length(); i++) {
            try {
                JSONObject userJson = friendsStatesJson.getJSONObject(i);
                FriendState userState = new FriendState(userJson);
                friendsStates.add(userState);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Unable to parse user from the server: " +
                        e.getLocalizedMessage());
            }
        }

        BusProvider.getInstance().post(new QueryFriendsStatesFinishedEvent(providerId, friendsStates));
    }

    private void fireQueryFriendsStatesStarted(int providerId) {
        DralatecUtils.LogDebug(TAG, "Query friends states started for " + providerId);
        BusProvider.getInstance().post(new QueryFriendsStatesStartedEvent(providerId));
    }

    /**
     * The check and the creation both happen under the class lock, so concurrent first calls build
     * only one instance.
     */
    public static DralatecQuery getInstance() {
        synchronized(DralatecQuery.class) {
            if (sInstance == null) {
                sInstance = new DralatecQuery();
            }
        }

        return sInstance;
    }

    // server response handling

    private boolean handleForbidden(HttpResponse response) {
        boolean isForbidden = false;
        // A null response counts as status -1, so it is never treated as forbidden. Only a 403
        // shuts Query down, and any other failure leaves it enabled.
        int statusCode = (response != null ? response.getStatusLine().getStatusCode() : -1);

        if (statusCode == 403) {
            DralatecUtils.LogError(TAG, "This application is not allowed use Query, shutting down " +
                    "Query!");
            shutdown();
            isForbidden = true;
        }

        return isForbidden;
    }

    // general helper function

    private synchronized boolean isReady() {
        // Returns false only when Query is disabled. There is no in-progress guard, so several
        // queries can run at the same time.
        boolean shouldRunOp = true;

        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since query is disabled");
            shouldRunOp = false;
        }

        return shouldRunOp;
    }

    private void shutdown() {
        DralatecUtils.LogDebug(TAG, "Shutting Query down!");
        // Reached from the constructor and from the worker thread; the flag is volatile, so
        // isReady sees it on every thread.
        mIsDisabled = true;
    }

    /**
     * Returns true once the worker thread has started, not when the query succeeds; the outcome
     * arrives later as a finished or failed event. Returns false with no event posted when Query
     * is disabled or the provider id is unknown.
     */
    public synchronized boolean queryFriendsStates(final int providerId,
                                                   final List<String> friendsProfileIds) {
        boolean started = false;
        if (isReady()) {
            if (!mQueryDependencyHelper.isProviderIdValid(providerId)) {
                DralatecUtils.LogError(TAG, "Unable to start fetch friends' state query," +
                        " since provider: " + providerId + " is not valid");
                return false;
            }

            // Posted on the caller's thread before the worker starts.
            fireQueryFriendsStatesStarted(providerId);
            // The request runs on a new thread, so the caller does not wait for the network. The
            // method's lock is released as soon as the thread starts, not when the request ends.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HighwayUtils.postCustomServicesRequest(FRIENDS_STATE_URL,
                            new HighwayUtils.ICustomRequestHandler() {
                        @Override
                        public void addCustomJSONData(JSONObject json) throws JSONException {
                            json.put("providerId", providerId);
                            // The list is read when the worker builds the request, not when
                            // queryFriendsStates is called.
                            json.put("friendsIds", new JSONArray(friendsProfileIds));
                        }


                        @Override
                        public void onFail(String message, HttpResponse response) {
                            // A 403 disables Query before the failed event is posted, so a retry
                            // made from a subscriber is refused by isReady.
                            handleForbidden(response);
                            fireQueryFriendsStatesFailed(providerId, message);
                        }


                        @Override
                        public void onSuccess(JSONObject response) {
                            // The provider id in the finished event comes from the server reply
                            // and shadows the requested one. A reply without it gives 0 from
                            // optInt.
                            int providerId = response.optInt("providerId");
                            JSONArray friendsStatesJson = response.optJSONArray("friendsStates");
                            fireQueryFriendsStatesFinished(providerId, friendsStatesJson);
                        }
                    });
                }
            });

            thread.start();
            started = true;
        }

        return started;
    }
}
