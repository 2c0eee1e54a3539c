/*
 * Drives the SDK end to end inside one Robolectric test method. It fakes a device with an
 * ANDROID_ID, a connected Wi-Fi network and a started Activity, then starts Highway and polls
 * until it hands out a uid. It sends three events and waits until no "event.*" keys remain in
 * storage, then runs sync, DLC and the friends query in turn. Each later phase blocks on a
 * CountDownLatch that one @Subscribe handler counts down when the bus delivers the matching event,
 * so registering on the bus must happen before any module starts. Await results are ignored, so a
 * timeout lets the run go on.
 */
package com.dralatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.dralatec.BusProvider;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.DralatecDLC;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.query.DralatecQuery;
import com.dralatec.query.FriendState;
import com.dralatec.query.events.QueryFriendsStatesFinishedEvent;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.sync.DralatecSync;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A short game using the SDK, run on Robolectric against the Highway stand-in that
 * example/run.sh starts on localhost:8765. It is an example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() throws Exception {
        // The device's part: an ANDROID_ID, a connected network and a running Activity.
        Context context = RuntimeEnvironment.getApplication();
        // Code that reads Settings.Secure.ANDROID_ID, such as DralatecUtils.deviceId, gets this
        // fixed value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        // The shadowed ConnectivityManager reports an active, connected Wi-Fi network, so
        // connectivity checks treat the device as online.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // setup() runs the Activity through create, start and resume, which fires the lifecycle
        // callbacks that DralatecApp.ForegroundService counts.
        Robolectric.buildActivity(Activity.class).setup();

        // The game's part.
        BusProvider.getInstance().register(this);
        DralatecHighway highway = DralatecHighway.getInstance();
        highway.initialize("example-game-key", "example-env");
        highway.start();
        // The uid may still be null when start() returns, so this polls every 100 ms and nothing
        // after it runs until a uid is set.
        while (highway.getDralatecUID() == null) {
            Thread.sleep(100);
        }
        System.out.println("Example: Highway gave uid " + highway.getDralatecUID());

        // Each event is sent on its own thread: a short pause keeps them in order.
        for (Object[] event : new Object[][]{{"game_started", new JSONObject()},
                {"level_won", new JSONObject().put("level", 1).put("stars", 3)},
                {"game_over", new JSONObject().put("score", 1200)}}) {
            // Each entry is a {name, extra info} pair packed in an Object[], so both parts are
            // cast back here.
            highway.sendEvent((String) event[0], (JSONObject) event[1]);
            Thread.sleep(300);
        }
        // Returns only once no stored key matches "event.*".
        waitForCachedEvents();

        // Meta-data and state sync, then the store and LevelUp modules' start as the game does it.
        DralatecSync.getInstance().initialize(true, true);
        // The initialized events are posted straight on the bus; a registered
        // StoreHighwayComponent answers DralatecStoreInitializedEvent with an "st_init" Highway
        // event.
        BusProvider.getInstance().post(new LevelUpInitializedEvent());
        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
        DralatecStore.getInstance().refreshMarketItemsDetails();
        // Released by onStateSynced; after 30 s the run continues even if no
        // StateSyncFinishedEvent came.
        mStateSynced.await(30, TimeUnit.SECONDS);

        // Downloadable content: the stand-in's package "starter".
        DralatecDLC.getInstance().initialize();
        DralatecDLC.getInstance().startSync("starter");
        // Both onDlcSynced and onDlcSyncFailed count this latch down, so success and failure both
        // end the wait.
        mDlcSynced.await(30, TimeUnit.SECONDS);
        // Lists whatever files of "starter" are on disk, whether or not the sync succeeded.
        for (String path : DralatecDLC.getInstance().getListOfFiles("starter")) {
            System.out.println("Example: DLC file " + path);
        }

        // Friends' states: the stand-in knows two of these three.
        DralatecQuery.getInstance().queryFriendsStates(IProvider.Provider.FACEBOOK.getValue(),
                Arrays.asList("fb-friend-1", "fb-friend-2", "fb-friend-9"));
        mFriendsStates.await(10, TimeUnit.SECONDS);
        System.out.println("Example: done");
    }

    /**
     * Each latch starts at 1: the first matching event releases the await in play(), and later
     * deliveries leave it at zero.
     */
    private final CountDownLatch mStateSynced = new CountDownLatch(1);
    private final CountDownLatch mDlcSynced = new CountDownLatch(1);
    private final CountDownLatch mFriendsStates = new CountDownLatch(1);

    @Subscribe
    public void onMetaDataSynced(MetaDataSyncFinishedEvent event) {
        // Only logs; no latch waits on the meta-data sync.
        System.out.println("Example: meta-data synced for " + event.ChangedComponents
                + ", store items " + StoreInfo.getItemIds());
    }

    @Subscribe
    public void onStateSynced(StateSyncFinishedEvent event) {
        System.out.println("Example: state synced, updated " + event.ChangedComponents);
        mStateSynced.countDown();
    }

    @Subscribe
    public void onDlcSynced(DLCPackageSyncFinishedEvent event) {
        mDlcSynced.countDown();
    }

    @Subscribe
    public void onDlcSyncFailed(DLCPackageSyncFailedEvent event) {
        // Failure counts down the same latch as success so play() does not wait out the full 30 s.
        System.out.println("Example: DLC sync failed: " + event.ErrorMessage);
        mDlcSynced.countDown();
    }

    @Subscribe
    public void onFriendsStates(QueryFriendsStatesFinishedEvent event) {
        for (FriendState friend : event.FriendsStates) {
            System.out.println("Example: friend " + friend.ProfileId + ", last completed worlds "
                    + friend.LastCompletedWorlds + ", records " + friend.Records);
        }
        mFriendsStates.countDown();
    }

    /** Waits until Highway has sent every event it cached. */
    private static void waitForCachedEvents() throws InterruptedException {
        // The loop sleeps before its first check, so the count is read only after 500 ms have
        // passed; the GLOB pattern "event.*" matches every key starting with "event.".
        do {
            Thread.sleep(500);
        } while (KeyValueStorage.getCountForNonEncryptedQuery("event.*") > 0);
    }
}
