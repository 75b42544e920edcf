/*
 * Wraps the persistence cache repository and builds composite keys: plain entries use "name#key",
 * and LRU entries use "LRU#name#key" with the value held in a one-element array. Removing an LRU
 * value empties that array slot rather than evicting the entry.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.List;

/**
 * Values cached under a name and dropped when one of the tables they are tied to is written. The
 * LRU caches hold one value per key under a cache name.
 */
public class CacheUtil {

    public static void addToCache(String name, Object value, List tableNames) {
        CacheManager.getCacheRepository().addToCache(name, value, tableNames);
    }

    public static void addToCache(String name, String key, Object value, List tableNames) {
        // For example, name "users" with key "5" is stored under "users#5".
        CacheManager.getCacheRepository().addToCache(name + "#" + key, value, tableNames);
    }

    public static Object getFromCache(String name) {
        return CacheManager.getCacheRepository().getFromCache(name);
    }

    public static Object getFromCache(String name, String key) {
        return CacheManager.getCacheRepository().getFromCache(name + "#" + key);
    }

    public static Object getFromCache(String name, List tableNames, boolean checkTables) {
        return CacheManager.getCacheRepository().getFromCache(name, tableNames, checkTables);
    }

    private static Object[] lruEntry(String name, Object key) {
        return (Object[]) CacheManager.getCacheRepository().getFromCache("LRU#" + name + "#" + key);
    }

    public static void addToLRUCache(String name, String key, Object value, List tableNames) {
        // The one-element array is the slot that removeFromLRUCache empties and getFromLRUCache
        // reads.
        CacheManager.getCacheRepository().addToCache("LRU#" + name + "#" + key, new Object[]{value}, tableNames);
    }

    public static Object getFromLRUCache(String name, Object key) {
        Object[] entry = lruEntry(name, key);
        // Returns null both when no entry exists and after removal, so callers cannot tell the two
        // apart.
        return entry == null ? null : entry[0];
    }

    public static boolean checkLRUCacheContainsKey(String name, String key) {
        // A key whose slot was emptied counts as absent.
        return getFromLRUCache(name, key) != null;
    }

    public static void removeFromLRUCache(String name, Object key) {
        Object[] entry = lruEntry(name, key);
        if (entry != null) {
            // The entry itself stays cached with an empty slot until a later addToLRUCache
            // replaces it.
            entry[0] = null;
        }
    }

    /** Replaces the key's value; a null value drops it. */
    public static void updateToLRUCache(String name, String key, Object value, List tableNames) {
        if (value == null) {
            removeFromLRUCache(name, key);
        } else {
            addToLRUCache(name, key, value, tableNames);
        }
    }

    /**
     * Behaves exactly like updateToLRUCache; there is no separate common store.
     */
    public static void updateToLRUCommonCache(String name, String key, Object value, List tableNames) {
        updateToLRUCache(name, key, value, tableNames);
    }
}
