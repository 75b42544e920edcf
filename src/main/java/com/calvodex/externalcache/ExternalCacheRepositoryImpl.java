/*
 * Holds one process-wide key-to-object map behind getInstance. Storing a null value removes the
 * key instead, because ConcurrentHashMap rejects null values, so a later get returns null either
 * way.
 */
package com.calvodex.externalcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache shared by the whole server, by key.
 */
public class ExternalCacheRepositoryImpl {

    private static final ExternalCacheRepositoryImpl INSTANCE = new ExternalCacheRepositoryImpl();
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    public static ExternalCacheRepositoryImpl getInstance() {
        return INSTANCE;
    }

    public void addToCache(String key, Object value) {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }

    public Object getFromCache(String key) {
        return cache.get(key);
    }
}
