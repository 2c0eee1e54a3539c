package com.dralatec.highway;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CacheStorage is responsible to persist and handle event post objects (named after uuid).
 * Objects remain in storage until they are removed or purged.
 */
public class CacheStorage {

    private static final int MAX_CACHE_COUNT    = 10000;

    private boolean mIsDisabled                  = false;
    private String  mCacheName                   = "";
    private String  mCacheKeyPrefix              = "";
    private int     mMaxCacheCount               = 0;
    private boolean mIsEmpty                     = true;

    /**
     * constructor - will set to default max count
     * @param cacheName specified cache name
     * @param cachePrefix specified cache prefix
     */
    public CacheStorage(String cacheName, String cachePrefix) {
        this(cacheName, cachePrefix, MAX_CACHE_COUNT);
    }

    /**
     * constructor
     * @param cacheName specified cache name
     * @param cachePrefix specified cache prefix
     * @param maxCount specified max entries counted
     */
    public CacheStorage(String cacheName, String cachePrefix, int maxCount) {
        mCacheKeyPrefix = cachePrefix;
        mMaxCacheCount  = maxCount;
        mCacheName      = cacheName;

        updateIsEmpty();
    }

    /**
     * return cache's tag
     * @return cache's tag
     */
    private String tag() {
        return "DRALATEC CacheStorage (" + mCacheName + ")";
    }

    /**
     * Check if DB has no events relevant to cache storage.
     */
    private void updateIsEmpty() {
        // The "*" wildcard after the prefix counts every entry of this cache; all caches sharing
        // one prefix are counted together.
        mIsEmpty = (KeyValueStorage.getCountForNonEncryptedQuery(keyObject("*")) <= 0);
    }

    private String keyObject(String key) {
        return mCacheKeyPrefix + key;
    }

    /**
     * Returns cache friendly format of json object, wrapped with a unique uuid
     * @param data specified data which need to be able to be identified
     * @return JSONObject will return non-null value, cant be NULL
     * @throws org.json.JSONException
     */
    public JSONObject createCachedObject(JSONObject data) throws JSONException {
        JSONObject postData = new JSONObject();

        postData.put("uuid", UUID.randomUUID().toString());
        postData.put("postData", data);

        return postData;
    }

    /**
     * disable cache - this will cause any potential new events to be automatically dropped
     */
    public void disable(){
        mIsDisabled = true;
    }

    /**
     * enable cache - this will cause any potential new events to be saved in cache
     */
    public void enable(){
        mIsDisabled = false;
    }

    /**
     * return one event stored in cache. if non exist, method will return null
     * @return one event stored in cache
     */
    public JSONObject getNextCachedObject() {
        JSONObject event = null;

        // Only the first match is returned and nothing is removed, so calling this twice without
        // removeFromCache returns the same entry again.
        String eventString = KeyValueStorage.getOneForNonEncryptedQuery(keyObject("*"));
        // An empty result is the only place besides purge and the constructor where mIsEmpty
        // becomes true again; removeFromCache never updates it.
        if (TextUtils.isEmpty(eventString)) {
            mIsEmpty = true;
            return null;
        }

        try {
            event = new JSONObject(eventString);
        } catch (JSONException e) {
            DralatecUtils.LogError(tag(), "Couldn't create cached event. string value: " + eventString);
            // An unparsable entry stays in storage, so it may be returned and fail again on every
            // later call.
            return null;
        }

        return event;
    }

    /**
     * check if currently cache operations are disabled
     * @return the boolean state of cache operation
     */
    public synchronized boolean isDisabled() {
        return mIsDisabled;
    }

    /**
     * check if cache is currently empty
     * @return boolean state of cache
     */
    public boolean isEmpty() {
        return mIsEmpty;
    }

    /**
     * purge cache - will delete all unique keys relevant for this cachestorage
     */
    public void purge() {
        purge(null);
    }

    /**
     * purge cache entries whose post data matches the given predicate (all entries when null)
     */
    public void purge(Predicate<JSONObject> pred) {
        HashMap<String, String> toDelete = KeyValueStorage.getNonEncryptedQueryValues(keyObject("*"));
        for (String key : toDelete.keySet()) {
            // With no predicate, or when an entry cannot be parsed, the entry is deleted.
            boolean shouldDelete = true;

            if (pred != null) {
                String eventObjectStr = toDelete.get(key);
                try {
                    JSONObject eventObject = new JSONObject(toDelete.get(key));
                    // The predicate gets only the inner "postData" object, which is null when that
                    // field is missing or not an object.
                    shouldDelete = pred.apply(eventObject.optJSONObject("postData"));
                } catch (JSONException e) {
                    DralatecUtils.LogDebug(tag(), "Unable to parse event from cache: "
                            + eventObjectStr + " reason: " + e.getLocalizedMessage());
                }
            }

            if (shouldDelete) {
                KeyValueStorage.deleteNonEncryptedKeyValue(key);
            }
        }

        // The flag is recomputed from storage rather than assumed, since a predicate may keep some
        // entries.
        updateIsEmpty();
    }

    /**
     * put one event object in cache
     * @param event the event (JSONObject) need to be cached
     */
    public void putToCache(JSONObject event) {
        if (!isDisabled()) {
            // The cache holds at most mMaxCacheCount entries; a full cache drops new events
            // silently.
            if (KeyValueStorage.getCountForNonEncryptedQuery(keyObject("*")) < mMaxCacheCount) {
                String eventString = event.toString();
                DralatecUtils.LogDebug(tag(), "Caching event: " + eventString);

                // The key comes from the "uuid" field that createCachedObject adds, so events not
                // wrapped by it are rejected here.
                String storageKey = getStorageKeyForEvent(event);
                if (TextUtils.isEmpty(storageKey)){
                    DralatecUtils.LogError(tag(), "This is bad! Can't get storage key for event");
                    return;
                }

                // Putting an event with a uuid already stored replaces the earlier entry under the
                // same key.
                KeyValueStorage.setNonEncryptedKeyValue(storageKey, eventString);

                mIsEmpty = false;
            }
        }
    }

    /**
     * cache entry will be deleted from persist data
     * @param event the event (JSONObject) which need to be deleted
     */
    public void removeFromCache(JSONObject event) {
        // A null key from getStorageKeyForEvent is passed on unchanged, and mIsEmpty is not
        // refreshed after removal.
        KeyValueStorage.deleteNonEncryptedKeyValue(getStorageKeyForEvent(event));
    }

    private String getStorageKeyForEvent(JSONObject event) {

        String storageKey = null;

        try {
            storageKey = keyObject(event.getString("uuid"));
        } catch (JSONException e) {
            DralatecUtils.LogError(tag(), "Couldn't get storage key for event!");
        }
        return storageKey;
    }

}
