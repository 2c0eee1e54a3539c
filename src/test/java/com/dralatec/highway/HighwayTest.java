/*
 * Runs DralatecHighway against a local HighwayServer and covers the first connect and uid storage,
 * offline caching and ordered resend, foreground and background timers, custom requests, a connect
 * retry and shutdown on a 401. The server records each request body by path and logs one line per
 * request; the tests read these with received, log and the TestSdk helpers. Connectivity changes
 * are driven by broadcasting Android intents, and lifecycle changes by Robolectric activity
 * controllers. Because requests do not arrive in step with the test, most checks poll with await
 * instead of asserting at once.
 */
package com.dralatec.highway;

import static com.dralatec.TestSdk.GAME_KEY;
import static com.dralatec.TestSdk.await;
import static com.dralatec.TestSdk.awaitReceived;
import static com.dralatec.TestSdk.cachedEvents;
import static com.dralatec.TestSdk.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dralatec.TestSdk;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.standin.HighwayServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * DralatecHighway against the Highway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HighwayTest {

    private HighwayServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startConnectsKeepsTheUidAndSendsTheCachedInit() throws Exception {
        server = TestSdk.setUp("device-h1");
        TestSdk.BusRecorder bus = new TestSdk.BusRecorder();
        DralatecHighway highway = TestSdk.startHighway(GAME_KEY);

        // The uid the server assigns at connect is kept in memory with type DEVICE_ONLY and stored
        // under "dralatec.highway.uid".
        assertEquals("device-1", highway.getDralatecUID());
        assertEquals(HighwayUidType.DEVICE_ONLY, highway.getUIDType());
        assertEquals("device-1", KeyValueStorage.getValue("dralatec.highway.uid"));
        bus.await(HighwayUidChangedEvent.class);

        Map<String, Object> init = awaitReceived(server, "/fastlane", "hw_init");
        assertEquals("device-1", init.get("uid"));
        assertEquals("device-h1", init.get("deviceId"));
        assertEquals("test-env", init.get("envKey"));
        // hw_init passes through the cache under the "event." prefix and leaves it once it has
        // been sent.
        await(() -> cachedEvents("event.") == 0);
    }

    @Test
    public void eventsSentOfflineAreCachedAndSentInOrderAfterTheNetworkIsBack() throws Exception {
        server = TestSdk.setUp("device-h2");
        TestSdk.foreground();
        DralatecHighway highway = TestSdk.startHighway(GAME_KEY);
        awaitReceived(server, "/fastlane", "hw_init");
        highway.sendEvent("live", new JSONObject().put("level", 1));
        // JSON integers come back from the server's parsed body as Long.
        assertEquals(1L, TestSdk.extra(awaitReceived(server, "/fastlane", "live")).get("level"));
        // A null extra reaches the server as an empty extra.
        highway.sendEvent("no_extra", null);
        assertTrue(TestSdk.extra(awaitReceived(server, "/fastlane", "no_extra")).isEmpty());

        // The no-connectivity extra makes Highway treat the network as gone. Each later event is
        // cached instead of sent, and the count grows by one per send.
        TestSdk.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        for (int i = 1; i <= 3; i++) {
            highway.sendEvent("offline_" + i, new JSONObject());
            // The lambda needs an effectively final copy of i.
            final int cached = i;
            await(() -> cachedEvents("event.") == cached);
        }
        assertFalse(names(server, "/fastlane").contains("offline_1"));

        // A broadcast without the extra brings the network back. Highway reconnects with the
        // stored uid and then sends the cached events in the order they were sent.
        TestSdk.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitReceived(server, "/fastlane", "offline_3");
        List<String> names = names(server, "/fastlane");
        // Only the last three names are compared, because hw_init and the live events came
        // earlier.
        assertEquals(Arrays.asList("offline_1", "offline_2", "offline_3"), names.subList(names.size() - 3, names.size()));
        assertEquals(2, server.received("/connect").size());
        assertEquals("device-1", server.received("/connect").get(1).get("uid"));
        await(() -> cachedEvents("event.") == 0);
    }

    @Test
    public void foregroundReconnectsAndTouchesAndBackgroundSendsStopDuration() throws Exception {
        server = TestSdk.setUp("device-h5");
        TestSdk.startHighway(GAME_KEY);
        // In the background the first tick of the alive touches stops them and sends a stop-duration.
        await(() -> server.received("/stopDuration").size() == 1);
        assertTrue(server.received("/aliveTouch").isEmpty());

        ActivityController<Activity> activity = TestSdk.foreground();
        // Coming to the foreground sends a second /connect and then alive touches carrying the
        // stored uid.
        await(() -> server.received("/connect").size() == 2);
        await(() -> !server.received("/aliveTouch").isEmpty());
        assertEquals("device-1", server.received("/aliveTouch").get(0).get("uid"));

        activity.pause().stop();
        await(() -> server.received("/stopDuration").size() == 2);

        // Each later return to the foreground touches again from the same pool of threads.
        Set<String> pools = livePools();
        // Runs the third and fourth foreground cycles. touches is read before foregrounding, so
        // the await waits for a new touch.
        for (int i = 3; i <= 4; i++) {
            final int n = i, touches = server.received("/aliveTouch").size();
            activity = TestSdk.foreground();
            await(() -> server.received("/aliveTouch").size() > touches);
            activity.pause().stop();
            await(() -> server.received("/stopDuration").size() == n);
        }
        // The repeated cycles must not leave any new thread pool behind.
        assertEquals(pools, livePools());
    }

    /** The thread pools that have live threads, named as their threads' names give them. */
    private static Set<String> livePools() {
        Set<String> pools = new HashSet<String>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches the default names of Executors' threads, "pool-N-thread-M". Removing the
            // thread part leaves "pool-N", so each pool is counted once.
            if (thread.getName().matches("pool-\\d+-thread-\\d+")) {
                pools.add(thread.getName().replaceFirst("-thread-\\d+", ""));
            }
        }
        return pools;
    }

    @Test
    public void customRequestsGetTheAnswerOrTheFailureWithItsStatus() throws Exception {
        server = TestSdk.setUp("device-h6");
        DralatecHighway highway = TestSdk.startHighway(GAME_KEY);
        final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        HighwayUtils.ICustomRequestHandler handler = new HighwayUtils.ICustomRequestHandler() {
            // Called to add fields to the request body before it is posted.
            public void addCustomJSONData(JSONObject json) throws org.json.JSONException {
                json.put("extraInfo", new JSONObject());
            }

            public void onSuccess(JSONObject response) {
                answers.add("uid " + response.optString("uid"));
            }

            public void onFail(String message, HttpResponse response) {
                answers.add("status " + response.getStatusLine().getStatusCode());
            }
        };

        // A "connect" request answers with a body whose uid matches Highway's own uid.
        HighwayUtils.postCustomHighwayRequest("connect", handler);
        await(() -> answers.size() == 1);
        assertEquals("uid " + highway.getDralatecUID(), answers.get(0));

        // An unknown services path ends in onFail, which receives the HTTP response with its 404.
        HighwayUtils.postCustomServicesRequest("no/such/path", handler);
        await(() -> answers.size() == 2);
        assertEquals("status 404", answers.get(1));
    }

    @Test
    public void aFailedConnectIsTriedAgain() throws Exception {
        server = TestSdk.setUp("device-h7");
        // Only the first /connect fails, with a 503. The checks right after startHighway show that
        // a second /connect then gives the uid.
        server.failNext("/connect", 503);
        DralatecHighway highway = TestSdk.startHighway(GAME_KEY);

        assertEquals("device-1", highway.getDralatecUID());
        assertEquals(2, server.received("/connect").size());
        assertTrue(server.log().contains("POST /connect uid=- status=503"));
    }

    @Test
    public void unauthorizedShutsHighwayDown() throws Exception {
        server = TestSdk.setUp("device-h7");
        DralatecHighway highway = DralatecHighway.getInstance();
        // The wrong key makes the server answer 401.
        highway.initialize("not-the-game-key", "test-env");
        highway.start();
        await(() -> server.log().contains("POST /connect uid=- status=401"));
        // After the 401, one event stays in the cache.
        await(() -> cachedEvents("event.") == 1);

        // Shut down: no reconnect is scheduled and the cache drops new events.
        Thread.sleep(2500);
        // Even after 2.5 s, no second /connect was sent, so no reconnect was scheduled.
        assertEquals(1, server.received("/connect").size());
        // The connect never succeeded, so no uid is set.
        assertNull(highway.getDralatecUID());
        highway.sendEvent("dropped", new JSONObject());
        Thread.sleep(300);
        // The count stays at 1: an event sent after shutdown is not cached.
        assertEquals(1, cachedEvents("event."));
    }
}
