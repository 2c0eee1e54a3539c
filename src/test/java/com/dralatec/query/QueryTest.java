package com.dralatec.query;

import static com.dralatec.TestSdk.GAME_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralatec.TestSdk;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.query.events.QueryFriendsStatesFailedEvent;
import com.dralatec.query.events.QueryFriendsStatesFinishedEvent;
import com.dralatec.query.events.QueryFriendsStatesStartedEvent;
import com.dralatec.standin.HighwayServer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DralatecQuery against the Highway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {

    private static final int FACEBOOK = IProvider.Provider.FACEBOOK.getValue();
    private static final List<String> FRIENDS = Arrays.asList("fb-friend-1", "nobody", "fb-friend-2");

    private HighwayServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void friendsStatesComeBackForTheFriendsTheServerKnows() throws Exception {
        server = TestSdk.setUp("device-q1");
        TestSdk.startHighway(GAME_KEY);
        TestSdk.BusRecorder bus = new TestSdk.BusRecorder();

        assertTrue(DralatecQuery.getInstance().queryFriendsStates(FACEBOOK, FRIENDS));
        assertEquals(FACEBOOK, bus.await(QueryFriendsStatesStartedEvent.class).ProviderId);
        QueryFriendsStatesFinishedEvent finished = bus.await(QueryFriendsStatesFinishedEvent.class);

        assertEquals(FRIENDS, server.received("/query/friendsState").get(0).get("friendsIds"));
        assertEquals(FACEBOOK, finished.ProviderId);
        assertEquals(2, finished.FriendsStates.size());
        FriendState second = finished.FriendsStates.get(1);
        assertEquals("fb-friend-2", second.ProfileId);
        assertEquals("world-2", second.LastCompletedWorlds.get("game-2"));
        assertEquals(450.0, second.Records.get("game-1"), 0);
        assertEquals("fb-friend-1", finished.FriendsStates.get(0).ProfileId);
    }

    @Test
    public void anInvalidProviderIsRefusedAndForbiddenDisablesQuery() throws Exception {
        server = TestSdk.setUp("device-q2");
        DralatecHighway.getInstance().initialize("not-the-game-key", "test-env");
        TestSdk.BusRecorder bus = new TestSdk.BusRecorder();

        assertFalse(DralatecQuery.getInstance().queryFriendsStates(-1, FRIENDS));
        assertNull(bus.find(QueryFriendsStatesStartedEvent.class));

        assertTrue(DralatecQuery.getInstance().queryFriendsStates(FACEBOOK, FRIENDS));
        QueryFriendsStatesFailedEvent failed = bus.await(QueryFriendsStatesFailedEvent.class);
        assertTrue(failed.ErrorMessage, failed.ErrorMessage.endsWith("403"));
        assertNull(bus.find(QueryFriendsStatesFinishedEvent.class));

        assertFalse(DralatecQuery.getInstance().queryFriendsStates(FACEBOOK, FRIENDS));
        assertEquals(1, server.received("/query/friendsState").size());
    }

    @Test
    public void aFriendStateReadsOddValuesAsItSays() throws Exception {
        FriendState state = new FriendState(new JSONObject(
                "{\"lastCompletedWorlds\": \"none\", \"records\": {\"game-1\": \"high\", \"game-2\": 12.5}}"));

        assertEquals("", state.ProfileId);
        assertTrue(state.LastCompletedWorlds.isEmpty());
        assertEquals(0.0, state.Records.get("game-1"), 0);
        assertEquals(12.5, state.Records.get("game-2"), 0);
    }
}
