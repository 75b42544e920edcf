// Stand-in for the platform's cache manager: a cache of values tied to tables; a write to a table drops the values tied to it.
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private static final CacheRepository REPOSITORY = new CacheRepository();

    public static CacheRepository getCacheRepository() {
        return REPOSITORY;
    }

    /** Called by the data layer after a write to the table. */
    public static void tableChanged(String tableName) {
        REPOSITORY.tables.entrySet().removeIf(e -> {
            boolean tied = e.getValue().stream().anyMatch(t -> t.equalsIgnoreCase(tableName));
            if (tied) {
                REPOSITORY.values.remove(e.getKey());
            }
            return tied;
        });
    }

    public static class CacheRepository {
        private final Map<Object, Object> values = new ConcurrentHashMap<>();
        private final Map<Object, List<String>> tables = new ConcurrentHashMap<>();

        public void addToCache(Object key, Object value, List tableNames) {
            if (value == null) {
                return;
            }
            values.put(key, value);
            List<String> names = new ArrayList<>();
            if (tableNames != null) {
                for (Object t : tableNames) {
                    names.add(String.valueOf(t));
                }
            }
            tables.put(key, names);
        }

        /** Drops the values tied to any of the tables. */
        public void removeCachedData(List tableNames) {
            for (Object t : tableNames) {
                tableChanged(String.valueOf(t));
            }
        }

        public Object getFromCache(Object key) {
            return values.get(key);
        }

        /** The cached value; a value tied to other tables than the ones given is not returned when checkTables is set. */
        public Object getFromCache(Object key, List tableNames, boolean checkTables) {
            Object value = values.get(key);
            if (value != null && checkTables && tableNames != null) {
                List<String> tied = tables.get(key);
                for (Object t : tableNames) {
                    if (tied == null || tied.stream().noneMatch(x -> x.equalsIgnoreCase(String.valueOf(t)))) {
                        return null;
                    }
                }
            }
            return value;
        }
    }
}
