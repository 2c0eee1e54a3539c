package com.dralatec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.DralatecDLC;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.query.DralatecQuery;
import com.dralatec.standin.HighwayServer;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.sync.DralatecSync;
import com.dralatec.sync.MetaDataSyncer;
import com.dralatec.sync.StateSyncer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests share: the SDK's singletons made anew (Robolectric keeps them from one test to
 * the next), the Highway stand-in on a copy of stubs/server's data, and the device's part.
 */
public final class TestSdk {

    /**
     * HighwayServer is started with this key. Tests pass it to startHighway to match.
     */
    public static final String GAME_KEY = "test-game-key";

    /**
     * Makes the SDK's singletons anew, starts the stand-in on a copy of stubs/server's data and
     * points the SDK at it, and gives the device an ANDROID_ID and a connected network.
     */
    public static HighwayServer setUp(String deviceId) throws Exception {
        // The reset comes first, so the server URL and device id set below reach singletons made
        // afresh.
        resetSdk();

        // Each test works on its own copy, so what the server writes never changes stubs/server
        // for later tests.
        Path data = Files.createTempDirectory("highway-data");
        Path from = new File("stubs/server").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so each folder exists before its
            // files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Port 0 lets the system pick a free port. server.url() reports the port it chose.
        HighwayServer server = HighwayServer.start(0, data.toFile(), GAME_KEY);
        System.setProperty("dralatec.highway.url", server.url());
        System.setProperty("dralatec.services.url", server.url());

        Context context = RuntimeEnvironment.getApplication();
        // Each test picks its ANDROID_ID, so separate calls can act as separate devices.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return server;
    }

    /** Makes the SDK's singletons anew, as a new run of the app has them. */
    public static void resetSdk() throws Exception {
        // Checked by reflection, so a test that never used Highway doesn't call getInstance only
        // to stop its nagger.
        if (getStatic(DralatecHighway.class, "sInstance") != null) {
            DralatecHighway.getInstance().stopImAliveNagger();
        }
        // Each of these classes keeps its singleton in a static field named sInstance.
        for (Class<?> c : new Class<?>[]{DralatecHighway.class, HighwayConfig.class, DralatecSync.class,
                StateSyncer.class, MetaDataSyncer.class, DralatecQuery.class, DralatecDLC.class}) {
            setStatic(c, "sInstance", null);
        }
        setStatic(HighwayUtils.class, "sDeviceId", null);
        // Clears StoreInfo's cached item list, so the next getItemIds reads the economy stored by
        // this test.
        setStatic(StoreInfo.class, "sItemIds", null);
        // ThreadEnforcer.ANY allows posting and registering from any thread. Otto's default
        // main-thread enforcer would throw anywhere else.
        setStatic(BusProvider.class, "sBus", new Bus(ThreadEnforcer.ANY));
    }

    /** Starts an Activity, which brings the app to the foreground. */
    public static ActivityController<Activity> foreground() {
        // setup() runs create, start and resume in turn.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /** Initializes and starts Highway as a game does, and waits for the uid it gets. */
    public static DralatecHighway startHighway(String gameKey) throws Exception {
        final DralatecHighway highway = DralatecHighway.getInstance();
        highway.initialize(gameKey, "test-env");
        highway.start();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return highway.getDralatecUID() != null;
            }
        });
        // Having a uid doesn't mean the connect is over. A test that connects again before then
        // would be refused.
        awaitConnectOver(highway);
        return highway;
    }

    /** Waits until Highway's connect is over: until then a second connect is refused. */
    public static void awaitConnectOver(DralatecHighway highway) throws Exception {
        awaitFlagCleared(highway, "mSomeoneIsTryingToConnect");
    }

    /** Waits until a boolean field of the instance, a flag that marks work under way, is false. */
    public static void awaitFlagCleared(final Object instance, String name) throws Exception {
        // The field must be declared on the instance's own class, not on a superclass. Otherwise
        // NoSuchFieldException is thrown.
        final Field flag = instance.getClass().getDeclaredField(name);
        flag.setAccessible(true);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !flag.getBoolean(instance);
            }
        });
    }

    /** Sends a broadcast and delivers it. */
    public static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper makes the receivers run before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (broadcasts are delivered there) until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The limit is 15 seconds. Each round idles the main looper and then sleeps 20 ms so other
        // threads can move on.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // This is reached only while the condition is false, so a condition already true
            // returns at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the stand-in has received an event of that name on the path. */
    public static Map<String, Object> awaitReceived(final HighwayServer server, final String path,
                                                    final String name) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return names(server, path).contains(name);
            }
        });
        // Returns the first body received with that name. Null comes only if none is found after
        // the wait.
        for (Map<String, Object> body : server.received(path)) {
            if (name.equals(body.get("name"))) {
                return body;
            }
        }
        return null;
    }

    public static List<String> names(HighwayServer server, String path) {
        List<String> names = new ArrayList<String>();
        for (Map<String, Object> body : server.received(path)) {
            // Each "name" must be a String or absent. Any other type makes the cast throw.
            names.add((String) body.get("name"));
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> extra(Map<String, Object> event) {
        // The cast is unchecked. The result is null when the event has no "extra".
        return (Map<String, Object>) event.get("extra");
    }

    public static int cachedEvents(String prefix) {
        // Counts the non-encrypted stored keys matched by the prefix followed by "*".
        return KeyValueStorage.getCountForNonEncryptedQuery(prefix + "*");
    }

    /** Keeps every event posted on the bus. */
    public static class BusRecorder {
        /**
         * Always read and written under its own lock, since events may arrive on other threads.
         */
        public final List<Object> events = new ArrayList<Object>();

        public BusRecorder() {
            BusProvider.getInstance().register(this);
        }

        /**
         * Otto delivers an event to handlers of its supertypes, so subscribing to Object records
         * every event.
         */
        @Subscribe
        public void onEvent(Object event) {
            synchronized (events) {
                events.add(event);
            }
        }

        /**
         * May return an event posted before this call, because the earliest recorded match wins.
         */
        public <T> T await(final Class<T> type) throws Exception {
            TestSdk.await(new Callable<Boolean>() {
                public Boolean call() {
                    return find(type) != null;
                }
            });
            return find(type);
        }

        public <T> T find(Class<T> type) {
            synchronized (events) {
                for (Object event : events) {
                    // An event of a subclass of type matches too.
                    if (type.isInstance(event)) {
                        return type.cast(event);
                    }
                }
            }
            return null;
        }
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // The field must be static and declared on c itself.
        return field.get(null);
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // The field must not be final, or set throws even with setAccessible.
        field.set(null, value);
    }
}
