/*
 * Tests CacheStorage's queue rules. Wrapped entries come back from getNextCachedObject oldest
 * first, the head stays until removeFromCache, and purge deletes the entries whose postData its
 * predicate accepts. event() only builds a wrapped entry; putToCache must follow before
 * getNextCachedObject can return it. nextName reads the name back from the entry's postData.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.internal.util.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The events cache, used the way DralatecHighway uses it, on KeyValueStorage's SQLite table.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheStorageTest {

    private static JSONObject event(CacheStorage cache, String name) throws Exception {
        // createCachedObject does not store anything; the given object ends up under "postData",
        // where nextName reads it.
        return cache.createCachedObject(new JSONObject().put("name", name));
    }

    private static String nextName(CacheStorage cache) throws Exception {
        return cache.getNextCachedObject().getJSONObject("postData").getString("name");
    }

    @Test
    public void eventsComeBackOneAtATimeInOrderUntilRemoved() throws Exception {
        CacheStorage cache = new CacheStorage("HWEvents", "event.");
        assertTrue(cache.isEmpty());

        JSONObject first = event(cache, "first");
        JSONObject second = event(cache, "second");
        cache.putToCache(first);
        cache.putToCache(second);
        assertFalse(cache.isEmpty());

        assertEquals("first", nextName(cache));
        // Reading the next entry does not remove it; the same head comes back until it is removed.
        assertEquals("first", nextName(cache));
        cache.removeFromCache(first);
        assertEquals("second", nextName(cache));
        cache.removeFromCache(second);

        // An empty cache returns null instead of throwing.
        assertNull(cache.getNextCachedObject());
        assertTrue(cache.isEmpty());
        // A cache of another prefix is a separate set of entries.
        assertTrue(new CacheStorage("SYNCLiveEvents", "sync.event.").isEmpty());
    }

    @Test
    public void purgeDeletesWhatThePredicateAcceptsAndDisabledCacheDropsEvents() throws Exception {
        CacheStorage cache = new CacheStorage("HWEvents", "event.");
        cache.putToCache(event(cache, "keep"));
        cache.putToCache(event(cache, "drop"));

        // apply returns true for the entries to delete; here that deletes "drop" and leaves
        // "keep".
        cache.purge(new Predicate<JSONObject>() {
            @Override
            public boolean apply(JSONObject postData) {
                return postData.optString("name").equals("drop");
            }
        });
        assertFalse(cache.isEmpty());
        assertEquals("keep", nextName(cache));

        // A put while the cache is disabled is dropped. After enable, "keep" is the only entry, so
        // purging it empties the cache.
        cache.disable();
        cache.putToCache(event(cache, "dropped"));
        cache.enable();
        cache.purge(new Predicate<JSONObject>() {
            @Override
            public boolean apply(JSONObject postData) {
                return postData.optString("name").equals("keep");
            }
        });
        assertTrue(cache.isEmpty());
        assertNull(cache.getNextCachedObject());
    }
}
