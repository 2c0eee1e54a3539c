package com.dralatec.sync;

import org.json.JSONObject;

/**
 * Decides which state wins when the server's state and the state changed offline differ.
 */
public interface IStateConflictResolver {

    enum ConflictResolveStrategy {
        REMOTE,
        LOCAL,
        /** The resolver's own state, given to onResolve */
        RESOLVED
    }

    interface IStateConflictResolverCallback {
        void onResolve(ConflictResolveStrategy strategy, JSONObject newState);
    }

    /**
     * The decision is given through the callback, together with the state to keep.
     */
    void resolveConflict(JSONObject remoteState, JSONObject currentState, JSONObject stateDiff,
                         IStateConflictResolverCallback callback);

    /**
     * Always takes the server's state.
     */
    IStateConflictResolver ResolveWithRemote = new IStateConflictResolver() {
        @Override
        public void resolveConflict(JSONObject remoteState, JSONObject currentState,
                                    JSONObject stateDiff, IStateConflictResolverCallback callback) {
            // The callback is called before resolveConflict returns. currentState and stateDiff
            // are not used.
            callback.onResolve(ConflictResolveStrategy.REMOTE, remoteState);
        }
    };
}
