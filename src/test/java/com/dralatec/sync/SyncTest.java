package com.dralatec.sync;

import static com.dralatec.TestSdk.GAME_KEY;
import static com.dralatec.TestSdk.await;
import static com.dralatec.TestSdk.cachedEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dralatec.BusProvider;
import com.dralatec.TestSdk;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.data.RewardStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.WorldStorage;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.dralatec.standin.HighwayServer;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.sync.IStateConflictResolver.ConflictResolveStrategy;
import com.dralatec.sync.events.MetaDataSyncFailedEvent;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.MetaDataSyncStartedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DralatecSync against the Highway stand-in, run as a game runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private HighwayServer server;
    private TestSdk.BusRecorder bus;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Highway, then DralatecSync, then the LevelUp and store modules' own start. */
    private void startGame() throws Exception {
        startHighwayAndSync();
        BusProvider.getInstance().post(new LevelUpInitializedEvent());
        startStore();
    }

    private void startHighwayAndSync() throws Exception {
        bus = new TestSdk.BusRecorder();
        TestSdk.foreground();
        TestSdk.startHighway(GAME_KEY);
        DralatecSync.getInstance().initialize(true, true);
    }

    private static void startStore() {
        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
        DralatecStore.getInstance().refreshMarketItemsDetails();
    }

    private void startGameAndAwaitStateSync() throws Exception {
        startGame();
        awaitStateSync();
    }

    private void awaitStateSync() throws Exception {
        bus.await(StateSyncFinishedEvent.class);
        await(() -> server.received("/hotlanes/state/send").size() == 1);
        awaitStateSyncIdle();
    }

    private static void awaitStateSyncIdle() throws Exception {
        TestSdk.awaitFlagCleared(StateSyncer.getInstance(), "mSomeoneIsSyncing");
    }

    private long count(Class<?> type) {
        synchronized (bus.events) {
            return bus.events.stream().filter(type::isInstance).count();
        }
    }

    /** The device's part anew (singletons, database), the stand-in kept. */
    private void freshDevice() throws Exception {
        TestSdk.resetSdk();
        for (String key : KeyValueStorage.getNonEncryptedQueryValues("*").keySet()) {
            KeyValueStorage.deleteKeyValue(key);
        }
    }

    /** Another device of the same player changes the server's state. */
    private void serverGets(String parts) throws Exception {
        JSONObject body = new JSONObject(parts).put("gameKey", GAME_KEY).put("uid", "device-1");
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/hotlanes/state/send").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    private void network(boolean up) {
        TestSdk.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }

    private static void giveReward(int timesGiven) throws Exception {
        RewardStorage.resetRewardsState(new JSONObject("{r1: {timesGiven: " + timesGiven + "}}"));
        BusProvider.getInstance().post(new RewardGivenEvent("r1"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> lastSent(String part) {
        List<Map<String, Object>> sent = server.received("/hotlanes/state/send");
        return (Map<String, Object>) sent.get(sent.size() - 1).get(part);
    }

    private int balance(String itemId) {
        return (Integer) StoreInventory.allItemsBalances().get(itemId).get("balance");
    }

    @Test
    public void economyIsAppliedWithItsLastUpdateThenStateSyncs() throws Exception {
        server = TestSdk.setUp("device-s1");
        startHighwayAndSync();
        BusProvider.getInstance().post(new LevelUpInitializedEvent());
        assertNull(bus.find(MetaDataSyncStartedEvent.class));
        startStore();

        MetaDataSyncFinishedEvent meta = bus.await(MetaDataSyncFinishedEvent.class);
        assertEquals(Arrays.asList("store"), meta.ChangedComponents);
        assertEquals(-1L, server.received("/hotlanes/meta").get(0).get("storeLastUpdate"));
        assertEquals(Arrays.asList("coin", "sword", "shield"), StoreInfo.getItemIds());
        assertTrue(KeyValueStorage.getValue(StoreInfo.DB_KEY_STORE_INFO).contains("sword"));
        // The refresh started after the meta-data fails (no billing) and state sync still runs.
        bus.await(StateSyncFinishedEvent.class);
        await(() -> count(MarketItemsRefreshFailedEvent.class) == 2);
        assertEquals("device-1", server.received("/hotlanes/state/connect").get(0).get("uid"));

        // The lastUpdate kept goes with the next meta-data sync, and the server has nothing newer.
        String lastUpdate = KeyValueStorage.getValue("dralatec.sync.store.meta.lastUpdate");
        MetaDataSyncer.getInstance().start();
        await(() -> server.received("/hotlanes/meta").size() == 2);
        assertEquals(Long.valueOf(lastUpdate), server.received("/hotlanes/meta").get(1).get("storeLastUpdate"));
        await(() -> count(MetaDataSyncFinishedEvent.class) == 2);
        assertEquals(2, count(MarketItemsRefreshFailedEvent.class));
    }

    @Test
    public void forbiddenMetaDataAndStateSyncShutTheirPartDown() throws Exception {
        server = TestSdk.setUp("device-s2");
        server.failNext("/hotlanes/meta", 403);
        server.failNext("/hotlanes/state/connect", 403);
        startGame();

        bus.await(MetaDataSyncFailedEvent.class);
        // State sync goes on without the meta-data, and its own 403 shuts it down.
        bus.await(StateSyncFailedEvent.class);
        await(() -> !DralatecSync.getInstance().isStateSyncAvailable());
        assertTrue(server.log().contains("POST /hotlanes/state/connect uid=device-1 status=403"));
        assertNull(KeyValueStorage.getValue(StoreInfo.DB_KEY_STORE_INFO));

        MetaDataSyncer.getInstance().start();
        giveReward(1);
        Thread.sleep(500);
        assertEquals(1, server.received("/hotlanes/meta").size());
        assertEquals(0, cachedEvents("sync.event."));
        assertTrue(server.received("/hotlanes/state/live").isEmpty());
    }

    @Test
    public void stateSentFirstComesBackToAFreshDevice() throws Exception {
        server = TestSdk.setUp("device-s3");
        RewardStorage.resetRewardsState(new JSONObject("{r1: {timesGiven: 2}}"));
        LevelUp.resetLevelUpState(new JSONObject("{worlds: {w1: {completed: true}}}"));
        KeyValueStorage.setValue(StoreInfo.DB_KEY_STORE_INFO,
                new String(Files.readAllBytes(Paths.get("stubs/server/meta/store.json")), "UTF-8"));
        StoreInventory.resetAllItemsBalances(HighwayUtils.hashFromJSON(new JSONObject("{coin: {balance: 50}}")));
        startGameAndAwaitStateSync();
        assertEquals(2L, ((Map<?, ?>) lastSent("rewards").get("r1")).get("timesGiven"));
        assertEquals(50L, ((Map<?, ?>) lastSent("balances").get("coin")).get("balance"));

        freshDevice();
        startGame();
        StateSyncFinishedEvent synced = bus.await(StateSyncFinishedEvent.class);
        assertEquals(new HashSet<>(Arrays.asList("core", "store", "levelup")), new HashSet<>(synced.ChangedComponents));
        assertEquals(2, RewardStorage.getTimesGiven("r1"));
        assertEquals(50, balance("coin"));
        assertTrue(WorldStorage.isCompleted("w1"));
        assertEquals(1, server.received("/hotlanes/state/send").size());
    }

    @Test
    public void aStatePartThatCannotBeAppliedIsListedAsFailed() throws Exception {
        server = TestSdk.setUp("device-s3");
        serverGets("{rewards: 'not a state', balances: {coin: {balance: 5}}, progression: {}}");
        startGame();

        StateSyncFinishedEvent synced = bus.await(StateSyncFinishedEvent.class);
        assertEquals(Arrays.asList("core"), synced.FailedComponents);
        assertEquals(new HashSet<>(Arrays.asList("store", "levelup")), new HashSet<>(synced.ChangedComponents));
        assertEquals(5, balance("coin"));
    }

    @Test
    public void offlineChangesAgainstAChangedServerStateGoToTheResolver() throws Exception {
        server = TestSdk.setUp("device-s3");
        startGameAndAwaitStateSync();
        Object[][] cases = {
                {ConflictResolveStrategy.REMOTE, 7, 7, 3},
                {ConflictResolveStrategy.LOCAL, 9, 4, 4},
                {ConflictResolveStrategy.RESOLVED, 11, 20, 20}};
        final JSONObject resolved = new JSONObject("{rewards: {r1: {timesGiven: 20}}}");
        for (final Object[] c : cases) {
            final JSONObject[] asked = new JSONObject[2];
            DralatecSync.getInstance().StateConflictResolver = (remote, current, diff, callback) -> {
                asked[0] = current;
                asked[1] = diff;
                callback.onResolve((ConflictResolveStrategy) c[0], resolved);
            };
            serverGets("{rewards: {r1: {timesGiven: " + c[1] + "}}}");
            int sends = server.received("/hotlanes/state/send").size();
            int syncs = server.received("/hotlanes/state/connect").size();
            network(false);
            giveReward((Integer) c[3]);
            await(() -> cachedEvents("sync.event.") == 1);
            network(true);
            await(() -> asked[1] != null && RewardStorage.getTimesGiven("r1") == (Integer) c[2]);

            assertEquals(syncs + 1, server.received("/hotlanes/state/connect").size());
            assertEquals(c[1], asked[1].getJSONObject("rewards").getJSONObject("r1")
                    .getJSONObject("timesGiven").get("remote"));
            assertEquals(c[3], asked[0].getJSONObject("rewards").getJSONObject("r1").get("timesGiven"));
            if (c[0] != ConflictResolveStrategy.REMOTE) {
                await(() -> server.received("/hotlanes/state/send").size() == sends + 1);
                assertEquals(Long.valueOf((Integer) c[2]), ((Map<?, ?>) lastSent("rewards").get("r1")).get("timesGiven"));
            }
            await(() -> cachedEvents("sync.event.") == 0);
            awaitStateSyncIdle();
        }
    }

    @Test
    public void liveEventsWaitInTheCacheWhileOfflineAndGoOutAfterTheSync() throws Exception {
        server = TestSdk.setUp("device-s4");
        startGameAndAwaitStateSync();

        network(false);
        giveReward(1);
        await(() -> cachedEvents("sync.event.") == 1);
        Thread.sleep(200);
        assertTrue(server.received("/hotlanes/state/live").isEmpty());

        network(true);
        Map<String, Object> live = TestSdk.awaitReceived(server, "/hotlanes/state/live", "sync_reward_given");
        assertEquals("r1", TestSdk.extra(live).get("rewardId"));
        assertEquals(1L, TestSdk.extra(live).get("timesGiven"));
        await(() -> cachedEvents("sync.event.") == 0);

        giveReward(2);
        await(() -> server.received("/hotlanes/state/live").size() == 2);
        assertEquals(2L, TestSdk.extra(server.received("/hotlanes/state/live").get(1)).get("timesGiven"));
    }

    @Test
    public void resetStateClearsTheServerAndTheDeviceThenSendsTheClearedState() throws Exception {
        server = TestSdk.setUp("device-s5");
        // Before the state is synced a reset is refused.
        startHighwayAndSync();
        DralatecSync.getInstance().resetState();
        assertNull(bus.find(StateResetStartedEvent.class));
        BusProvider.getInstance().post(new LevelUpInitializedEvent());
        startStore();
        awaitStateSync();
        RewardStorage.resetRewardsState(new JSONObject("{r1: {timesGiven: 2}}"));
        StoreInventory.resetAllItemsBalances(HighwayUtils.hashFromJSON(new JSONObject("{coin: {balance: 50}}")));

        DralatecSync.getInstance().resetState();
        bus.await(StateResetFinishedEvent.class);
        assertEquals(1, server.received("/hotlanes/state/reset").size());
        assertEquals(0, RewardStorage.getRewardsState().length());
        assertEquals(0, balance("coin"));
        assertTrue(lastSent("rewards").isEmpty());
        assertEquals(0L, ((Map<?, ?>) lastSent("balances").get("coin")).get("balance"));
    }
}
