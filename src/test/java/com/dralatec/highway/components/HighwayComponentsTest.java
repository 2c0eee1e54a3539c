/*
 * Seeds the SDK's stored state, starts Highway and posts module events on BusProvider's bus. It
 * then checks the /fastlane events and the /connect and /metaAndState bodies the HighwayServer
 * receives. Stored state is written before startHighway or before the event, so the values Highway
 * reads when it builds each request are known. Rewards, LevelUp progress and the model, stored
 * social profiles and a preference flag are each seeded this way. extra waits for one event by
 * name and returns its extra, while all collects every event of a name received so far without
 * waiting. Nested JSON objects arrive as maps and integers as Long, which is why map casts and the
 * long literals are needed.
 */
package com.dralatec.highway.components;

import static com.dralatec.TestSdk.GAME_KEY;
import static com.dralatec.TestSdk.await;
import static com.dralatec.TestSdk.awaitReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dralatec.BusProvider;
import com.dralatec.TestSdk;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.data.RewardStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayUidType;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.events.LastCompletedInnerWorldChanged;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.levelup.events.MissionCompletedEvent;
import com.dralatec.levelup.events.ScoreRecordChangedEvent;
import com.dralatec.levelup.events.WorldAssignedRewardEvent;
import com.dralatec.profile.data.UserProfileStorage;
import com.dralatec.profile.domain.IProvider.Provider;
import com.dralatec.profile.domain.SocialActionType;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.UserProfileUpdatedEvent;
import com.dralatec.profile.events.UserRatingEvent;
import com.dralatec.profile.events.auth.LoginFinishedEvent;
import com.dralatec.profile.events.auth.LoginStartedEvent;
import com.dralatec.profile.events.auth.LogoutFinishedEvent;
import com.dralatec.profile.events.social.SocialActionFinishedEvent;
import com.dralatec.standin.HighwayServer;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Module events posted on the bus reach the Highway stand-in through the components
 * that DralatecHighway sets up; the LevelUp model and the conversion statistics go out when the
 * server needs them, and a login or logout reconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class HighwayComponentsTest {

    /**
     * Single-quoted JSON, which org.json accepts. The main world holds world w1 (mission m1,
     * levels l1 and l2), level l3 and mission m2, so the model has three levels.
     */
    private static final String MODEL = "{'mainWorld': {'itemId': 'main', 'className': 'World', 'worlds': ["
            + "{'itemId': 'w1', 'className': 'World', 'missions': [{'itemId': 'm1', 'className': 'Mission'}],"
            + " 'worlds': [{'itemId': 'l1', 'className': 'Level'}, {'itemId': 'l2', 'className': 'Level'}]},"
            + "{'itemId': 'l3', 'className': 'Level'}],"
            + " 'missions': [{'itemId': 'm2', 'className': 'Mission'}], 'scores': []}}";

    private HighwayServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Posts the events one by one, in argument order.
     */
    private static void post(Object... events) {
        for (Object event : events) {
            BusProvider.getInstance().post(event);
        }
    }

    /**
     * Waits for the first /fastlane event with this name and returns its extra.
     */
    private Map<String, Object> extra(String name) throws Exception {
        return TestSdk.extra(awaitReceived(server, "/fastlane", name));
    }

    /**
     * Does not wait; returns the extras of every event with this name so far, in arrival order.
     */
    private List<Map<String, Object>> all(String name) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> body : server.received("/fastlane")) {
            if (name.equals(body.get("name"))) {
                found.add(TestSdk.extra(body));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    private static void storeProfile(Provider provider, String profileId) throws Exception {
        // Stores the profile as a JSON object holding profileId, under the prefix plus the
        // provider's name. A /connect then reports it under that name in socialProfiles.
        KeyValueStorage.setValue(UserProfileStorage.KEY_PREFIX + provider.toString(),
                new JSONObject().put("profileId", profileId).toString());
    }

    @Test
    public void rewardEventsCarryTheStoredRewardCounters() throws Exception {
        server = TestSdk.setUp("device-c1");
        // daily has a lastSeqIdxGiven and badge has none, so only the taken event lacks that key.
        RewardStorage.resetRewardsState(new JSONObject(
                "{'daily': {'timesGiven': 3, 'lastGiven': 1700000000000, 'lastSeqIdxGiven': 2},"
                        + " 'badge': {'timesGiven': 1, 'lastGiven': 1600000000000}}"));
        TestSdk.startHighway(GAME_KEY);
        post(new RewardGivenEvent("daily"), new RewardTakenEvent("badge"));

        Map<String, Object> given = extra("co_reward_given");
        assertEquals("daily", given.get("rewardId"));
        assertEquals(3L, given.get("timesGiven"));
        // The stored lastGiven goes out as lastGivenTime.
        assertEquals(1700000000000L, given.get("lastGivenTime"));
        assertEquals(2L, given.get("lastSeqIdxGiven"));
        Map<String, Object> taken = extra("co_reward_taken");
        assertEquals("badge", taken.get("rewardId"));
        assertEquals(1L, taken.get("timesGiven"));
        assertFalse(taken.containsKey("lastSeqIdxGiven"));
    }

    @Test
    public void levelUpEventsCarryTheStoredProgress() throws Exception {
        server = TestSdk.setUp("device-c2");
        // Progress is keyed by item id. The level's fastest and slowest go out as fastestDuration
        // and slowestDuration.
        LevelUp.resetLevelUpState(new JSONObject("{'worlds': {"
                + "'l1': {'completed': true, 'timesStarted': 4, 'timesPlayed': 3, 'fastest': 1500, 'slowest': 9000},"
                + "'w1': {'assignedReward': 'badge'}},"
                + " 'missions': {'m1': {'completed': true, 'timesCompleted': 2}},"
                + " 'scores': {'s1': {'latest': 7.5, 'record': 12.5}}}"));
        TestSdk.startHighway(GAME_KEY);
        post(new LevelStartedEvent("l1"), new LevelEndedEvent("l1"), new MissionCompletedEvent("m1"),
                new ScoreRecordChangedEvent("s1"), new WorldAssignedRewardEvent("w1"),
                new LastCompletedInnerWorldChanged("w1", "l1"));

        Map<String, Object> started = extra("lu_level_started");
        assertEquals("l1", started.get("id"));
        assertEquals(4L, started.get("timesStarted"));
        assertEquals(3L, started.get("timesPlayed"));
        assertEquals(1500L, started.get("fastestDuration"));
        assertEquals(9000L, started.get("slowestDuration"));
        assertEquals(true, extra("lu_level_ended").get("isCompleted"));
        assertEquals(2L, extra("lu_mission_completed").get("timesCompleted"));
        // The event carries the record, 12.5, not the latest score, 7.5.
        assertEquals(12.5, extra("lu_score_record_changed").get("recordScore"));
        assertEquals("badge", extra("lu_world_assigned_reward").get("rewardId"));
        assertEquals("l1", extra("lu_last_completed_inner_world").get("lastCompletedInnerWorld"));
    }

    @Test
    public void profileEventsAndAStoredProfileAtConnect() throws Exception {
        server = TestSdk.setUp("device-c3");
        storeProfile(Provider.GOOGLE, "g-7");
        DralatecHighway highway = TestSdk.startHighway(GAME_KEY);

        // The profile stored before start goes with the first /connect under
        // socialProfiles.GOOGLE. The server then answers with uid "social-1" of type SOCIAL.
        Map<String, Object> profiles = map(map(server.received("/connect").get(0).get("extraInfo")).get("socialProfiles"));
        assertEquals("g-7", profiles.get("GOOGLE"));
        assertEquals("social-1", highway.getDralatecUID());
        assertEquals(HighwayUidType.SOCIAL, highway.getUIDType());

        post(new LoginStartedEvent(Provider.GOOGLE),
                new SocialActionFinishedEvent(Provider.FACEBOOK, SocialActionType.UPLOAD_IMAGE),
                new UserProfileUpdatedEvent(new UserProfile(Provider.GOOGLE, "g-7")));
        // GOOGLE goes out as 1 and FACEBOOK as 0; UPLOAD_IMAGE goes out as actionType 2.
        assertEquals(1L, extra("pr_login_started").get("provider"));
        Map<String, Object> action = extra("pr_social_action_finished");
        assertEquals(0L, action.get("provider"));
        assertEquals(2L, action.get("actionType"));
        Map<String, Object> updated = extra("pr_user_profile_updated");
        assertEquals(1L, updated.get("provider"));
        assertEquals("g-7", updated.get("profileId"));
    }

    @Test
    public void storeEventsBecomeStoreHighwayEvents() throws Exception {
        server = TestSdk.setUp("device-c4");
        TestSdk.startHighway(GAME_KEY);
        post(new DralatecStoreInitializedEvent(), new CurrencyBalanceChangedEvent("coins", 120, 20),
                new GoodBalanceChangedEvent("potion", 2, -1), new GoodEquippedEvent("sword"),
                new GoodUnEquippedEvent("shield"), new GoodUpgradeEvent("sword", "sword_2"),
                new GoodUpgradeEvent("bow", null));

        // The store's initialized event goes out as st_init.
        awaitReceived(server, "/fastlane", "st_init");
        Map<String, Object> currency = extra("st_c_balance_changed");
        assertEquals("coins", currency.get("itemId"));
        assertEquals(120L, currency.get("balance"));
        assertEquals(20L, currency.get("amountAdded"));
        Map<String, Object> good = extra("st_g_balance_changed");
        assertEquals("potion", good.get("itemId"));
        assertEquals(2L, good.get("balance"));
        assertEquals(-1L, good.get("amountAdded"));
        assertEquals("sword", extra("st_g_equipped").get("itemId"));
        assertEquals("shield", extra("st_g_unequipped").get("itemId"));
        // The two upgrade events may arrive in either order, so each is checked by its itemId. A
        // null upgrade id goes out as "none".
        await(() -> all("st_g_upgrade").size() == 2);
        for (Map<String, Object> upgrade : all("st_g_upgrade")) {
            assertEquals("sword".equals(upgrade.get("itemId")) ? "sword_2" : "none",
                    upgrade.get("currentUpgradeItemId"));
        }
    }

    @Test
    public void theModelGoesToMetaAndStateWhenNeededBeforeTheCache() throws Exception {
        server = TestSdk.setUp("device-model");
        // The model is saved and the preference flag set before start, so the first connect sends
        // /metaAndState.
        KeyValueStorage.setValue(LevelUp.DB_KEY_MODEL, new JSONObject(MODEL).toString());
        RuntimeEnvironment.getApplication().getSharedPreferences("store.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("com.dralatec.HWMetaLevelUp", true).commit();
        TestSdk.startHighway(GAME_KEY);

        // The cache waits for the model: when hw_init arrives the model is there already.
        awaitReceived(server, "/fastlane", "hw_init");
        // Exactly one /metaAndState arrives, and it comes before hw_init.
        assertEquals(1, server.received("/metaAndState").size());
        Map<String, Object> model = map(server.received("/metaAndState").get(0).get("levelupModel"));
        assertEquals("main", map(model.get("mainWorld")).get("itemId"));

        // Once the server has the model it no longer needs it: a model saved again is not sent.
        RuntimeEnvironment.getApplication().getSharedPreferences("store.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("com.dralatec.HWMetaLevelUp", true).commit();
        // Coming to the foreground forces a second /connect even though the flag was set again.
        TestSdk.foreground();
        await(() -> server.received("/connect").size() == 2);
        post(new LevelStartedEvent("l1"));
        awaitReceived(server, "/fastlane", "lu_level_started");
        // The 300 ms pause gives a late /metaAndState time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(1, server.received("/metaAndState").size());
    }

    @Test
    public void conversionStatsFromTheModelGoWithTheFirstLoginAndRating() throws Exception {
        server = TestSdk.setUp("device-conv");
        KeyValueStorage.setValue(LevelUp.DB_KEY_MODEL, new JSONObject(MODEL).toString());
        // Worked stats for this state. w1 and l1 are completed worlds (2), and l1 is the only
        // completed level (1). l1 and l2 have plays (2), and only m1 is marked completed (1), even
        // though m2 has timesCompleted. Level completions total 2 from l1 alone. Plays total 3 + 1
        // + 0 = 4, and l3 is listed with 0.
        LevelUp.resetLevelUpState(new JSONObject("{'worlds': {'w1': {'completed': true},"
                + " 'l1': {'completed': true, 'timesCompleted': 2, 'timesPlayed': 3}, 'l2': {'timesPlayed': 1}},"
                + " 'missions': {'m1': {'completed': true}, 'm2': {'timesCompleted': 1}}}"));
        TestSdk.startHighway(GAME_KEY);
        // The profile is stored after start, so it is absent from the first /connect.
        storeProfile(Provider.FACEBOOK, "fb-1");
        post(new LoginFinishedEvent(new UserProfile(Provider.FACEBOOK, "fb-1")), new UserRatingEvent());

        Map<String, Object> stats = map(extra("pr_login_finished").get("conversionStats"));
        assertEquals(2L, stats.get("completedWorlds"));
        assertEquals(1L, stats.get("completedLevels"));
        assertEquals(2L, stats.get("playedLevels"));
        assertEquals(1L, stats.get("completedMissions"));
        assertEquals(2L, map(stats.get("timesCompletedLevels")).get("total"));
        assertEquals(Map.of("l1", 2L), map(stats.get("timesCompletedLevels")).get("levels"));
        assertEquals(4L, map(stats.get("timesPlayedLevels")).get("total"));
        assertEquals(Map.of("l1", 3L, "l2", 1L, "l3", 0L), map(stats.get("timesPlayedLevels")).get("levels"));
        assertTrue(stats.containsKey("convertedAt"));
        // The first rating carries stats with the same keys as the login's.
        assertEquals(stats.keySet(), map(extra("pr_user_rating").get("conversionStats")).keySet());

        post(new UserRatingEvent());
        await(() -> all("pr_user_rating").size() == 2);
        // The second rating carries no conversionStats.
        assertFalse(all("pr_user_rating").get(1).containsKey("conversionStats"));
    }

    @Test
    public void loginReconnectsAsASocialUidAndLogoutReconnects() throws Exception {
        server = TestSdk.setUp("device-login");
        final DralatecHighway highway = TestSdk.startHighway(GAME_KEY);
        assertEquals(HighwayUidType.DEVICE_ONLY, highway.getUIDType());

        // The profile module stores the profile, then posts the login.
        storeProfile(Provider.FACEBOOK, "fb-1");
        // FACEBOOK goes out as provider 0, with the stored profile's id.
        post(new LoginFinishedEvent(new UserProfile(Provider.FACEBOOK, "fb-1")));
        Map<String, Object> login = extra("pr_login_finished");
        assertEquals(0L, login.get("provider"));
        assertEquals("fb-1", login.get("profileId"));
        await(() -> "social-1".equals(highway.getDralatecUID()));
        // The uid type is set after the uid, and the logout's reconnect needs this one to be over.
        TestSdk.awaitConnectOver(highway);
        // After the login's reconnect finishes, the uid type is SOCIAL.
        assertEquals(HighwayUidType.SOCIAL, highway.getUIDType());
        // Index 1 is the reconnect caused by the login, which carries the FACEBOOK profile.
        Map<String, Object> reconnect = server.received("/connect").get(1);
        assertEquals("fb-1", map(map(reconnect.get("extraInfo")).get("socialProfiles")).get("FACEBOOK"));

        // The profile is removed before the logout is posted, as the profile module would remove
        // it. The logout then causes a third /connect.
        KeyValueStorage.deleteKeyValue(UserProfileStorage.KEY_PREFIX + Provider.FACEBOOK.toString());
        post(new LogoutFinishedEvent(Provider.FACEBOOK));
        assertEquals(0L, extra("pr_logout_finished").get("provider"));
        await(() -> server.received("/connect").size() == 3);
    }
}
